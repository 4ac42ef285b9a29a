// Stand-in for App Inventor's runtime: the screen, an Activity that is its own container.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public class Form extends Activity implements ComponentContainer {

    public Activity $context() {
        return this;
    }

    public Form $form() {
        return this;
    }

    // Runs the screen's handler for an event that one of its components raised; a screen overrides it.
    public void dispatchEvent(AndroidNonvisibleComponent component, String eventName) {
    }
}
