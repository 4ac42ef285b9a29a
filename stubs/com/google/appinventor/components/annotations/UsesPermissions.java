// Stand-in for App Inventor's runtime: the permissions a component needs in the app's manifest.
package com.google.appinventor.components.annotations;

public @interface UsesPermissions {
    String permissionNames();
}
