// Stand-in for App Inventor's runtime: marks a component class.
package com.google.appinventor.components.annotations;

public @interface SimpleObject {
    boolean external();
}
