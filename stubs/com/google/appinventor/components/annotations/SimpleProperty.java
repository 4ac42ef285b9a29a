// Stand-in for App Inventor's runtime: marks a property block.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
    String description();
}
