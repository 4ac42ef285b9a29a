// Stand-in for App Inventor's runtime: the Image component, an ImageView on the screen.
package com.google.appinventor.components.runtime;

import android.view.View;
import android.widget.ImageView;

public class Image {

    private final ImageView view;

    public Image(ComponentContainer container) {
        view = new ImageView(container.$context());
    }

    public View getView() {
        return view;
    }
}
