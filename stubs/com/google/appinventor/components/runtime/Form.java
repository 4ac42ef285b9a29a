// Stand-in for App Inventor's runtime: the screen, an Activity that is its own container.
package com.google.appinventor.components.runtime;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Form extends Activity implements ComponentContainer {

    private final List<OnDestroyListener> onDestroyListeners = new ArrayList<OnDestroyListener>();

    public Activity $context() {
        return this;
    }

    public Form $form() {
        return this;
    }

    // Runs the screen's handler for an event that one of its components raised; a screen overrides it.
    public void dispatchEvent(AndroidNonvisibleComponent component, String eventName) {
    }

    public void registerForOnDestroy(OnDestroyListener component) {
        onDestroyListeners.add(component);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (OnDestroyListener component : onDestroyListeners) {
            component.onDestroy();
        }
    }
}
