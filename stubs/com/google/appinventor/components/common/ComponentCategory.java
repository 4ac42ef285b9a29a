// Stand-in for App Inventor's runtime: the designer's palette categories.
package com.google.appinventor.components.common;

public enum ComponentCategory {
    EXTENSION
}
