// Stand-in for App Inventor's runtime: marks a method that is a block.
package com.google.appinventor.components.annotations;

public @interface SimpleFunction {
    String description();
}
