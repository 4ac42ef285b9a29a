// Stand-in for App Inventor's runtime: a component with no view, kept by its screen.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent {

    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
