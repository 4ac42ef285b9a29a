/*
 * Builds one Net, one PkgUtils and one Image when the screen starts and makes the Image the whole
 * content view. It then prints each block's result as "block: value" on standard output. Events
 * from Net1 that reach dispatchEvent are printed too.
 */
package com.talmevan.example;

import android.os.Bundle;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.Image;
import com.talmevan.Net.Net;
import com.talmevan.PkgUtils.PkgUtils;

// An App Inventor screen with Net1, PkgUtils1 and Image1; it shows what its blocks return by printing them.
public class Screen1 extends Form {

    public Net Net1;
    public PkgUtils PkgUtils1;
    public Image Image1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each component is given this screen as its form, and the form is where EventDispatcher
        // calls dispatchEvent.
        Net1 = new Net(this);
        PkgUtils1 = new PkgUtils(this);
        Image1 = new Image(this);
        setContentView(Image1.getView());

        show("Net1.IsConnected", Net1.IsConnected());
        show("PkgUtils1.PackageName", PkgUtils1.PackageName());
        show("PkgUtils1.ApplicationName", PkgUtils1.ApplicationName());
        show("PkgUtils1.VersionName", PkgUtils1.VersionName());
        show("PkgUtils1.VersionCode", PkgUtils1.VersionCode());
        show("PkgUtils1.InstalledApps", PkgUtils1.InstalledApps(true));
        // Both calls use this app's own package name, so Icon returns a path for this app's icon
        // and SetIcon puts that icon on Image1.
        show("PkgUtils1.Icon", PkgUtils1.Icon(PkgUtils1.PackageName()));
        PkgUtils1.SetIcon(Image1, PkgUtils1.PackageName());
    }

    @Override
    public void dispatchEvent(AndroidNonvisibleComponent component, String eventName) {
        // Only Net1's events are printed; an event from any other component is ignored.
        if (component == Net1) {
            show("Net1." + eventName, "raised");
        }
    }

    private void show(String block, Object value) {
        // An event prints as, for example, "Net1.OnConnect: raised".
        System.out.println(block + ": " + value);
    }
}
