/*
 * Exposes package, shortcut, install and task queries on the device as App Inventor blocks, all
 * going through the one Context taken from the container. Most methods catch any exception, print
 * it and fall back to a default such as 0, false, an empty string, an empty list or the
 * exception's text, so the blocks rarely fail outright. getBitmap turns an app's icon into a
 * Bitmap and is shared by CreateShortcut, Icon and SetIcon. The current-app properties call the
 * per-package methods with PackageName(), and several actions first check a package with
 * IsAppInstalled or IsSystemApp.
 */
package com.talmevan.PkgUtils;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The permission names are joined into one comma-separated string; INSTALL_SHORTCUT goes with the
 * broadcast CreateShortcut sends below API 26, and the install and delete package permissions go
 * with InstallApp and UninstallApp.
 */
@DesignerComponent(version = 5, description = "An extension to work with Packages <br> " +
        "Developed by Alex Rivera", category = ComponentCategory.EXTENSION, nonVisible = true, iconName = "https://icons.example/extension-icon.png", helpUrl = "https://help.example/pkgutils")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.WRITE_EXTERNAL_STORAGE," +
        "android.permission.REQUEST_DELETE_PACKAGES," +
        "android.permission.REQUEST_INSTALL_PACKAGES," +
        "com.android.launcher.permission.INSTALL_SHORTCUT")
public class PkgUtils extends AndroidNonvisibleComponent {

    /**
     * Set once in the constructor and used by every method for package manager and system service
     * access.
     */
    public Context context;

    public PkgUtils(ComponentContainer container) {
        super(container.$form());
        this.context = container.$context();
    }

    @SimpleFunction(description = "Returns app name from package")
    public String AppName(String package_name) {
        // On failure the result is the exception's text, not an empty string, so a caller sees an
        // error message in place of a label.
        String name = "";
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(package_name,
                    PackageManager.GET_META_DATA);
            // getApplicationLabel returns a CharSequence; if the cast fails, the catch below turns
            // that into the returned error text.
            name = (String) pm.getApplicationLabel(ai);
        } catch (Exception e) {
            e.printStackTrace();
            name = String.valueOf(e);
        }
        return name;
    }

    @SimpleFunction(description = "Returns a list of permissions requested by a package")
    public List<String> AppPermissionsList(String package_name) {
        List<String> myList = new ArrayList<String>();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(package_name,
                    PackageManager.GET_PERMISSIONS);
            String[] permissions  = packageInfo.requestedPermissions;
            // When the package requests no permissions, requestedPermissions is null,
            // Arrays.asList throws, and the empty list created above is returned instead.
            myList = Arrays.asList(permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myList;
    }

    @SimpleFunction(description = "Returns version code of given package")
    public int AppVersionCode(String package_name) {
        int version_code = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    package_name, 0);
            // Stays 0 when the package is not found.
            version_code = info.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version_code;
    }

    @SimpleFunction(description = "Returns version name of given package")
    public String AppVersionName(String package_name) {
        String version_name = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    package_name, 0);
            version_name = info.versionName;

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an unknown package, gives the fixed text "Not Found".
            version_name = "Not Found";
        }
        return version_name;
    }

    @SimpleProperty(description = "Returns name of current app")
    public String ApplicationName() {
        // A failed lookup of the current package would surface here as AppName's error text.
        return AppName(PackageName());
    }

    @SimpleFunction(description = "Checks that specific permission is granted or not to current app")
    public boolean CheckSelfPermission(String permission) {
        boolean has = false;
        try {
            // Grants if either the process making the current call or this app holds the
            // permission.
            if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                has = true;
            }
        } catch (Exception e) {

        }
        // The catch above does not print anything, so any failure quietly yields false.
        return has;
    }

    @SimpleFunction(description = "Creates a home-screen shortcut of given app")
    public void CreateShortcut(String package_name) {
        try {
            // This is null when the package is not found. See getBitmap.
            Bitmap bitmap = getBitmap(package_name);
            // Null when the package is missing or has no launcher activity; the method then does
            // nothing.
            Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(package_name);
            if (shortcutIntent != null) {
                // Below API 26 the legacy launcher broadcast is used; the extras carry the launch
                // intent, the app label and the icon bitmap.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, AppName(package_name));
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,bitmap);
                    // Asks the launcher not to add a second copy of an existing shortcut.
                    addIntent.putExtra("duplicate", false);
                    context.sendBroadcast(addIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);

                    // If the launcher does not support pinning, no request is made and nothing is
                    // reported.
                    if (shortcutManager.isRequestPinShortcutSupported()) {
                        // The app label serves as both the shortcut ID and its short label, so two
                        // calls for the same app use the same ID.
                        ShortcutInfo pinShortcutInfo =
                                new ShortcutInfo.Builder(context, AppName(package_name)).
                                        setShortLabel(AppName(package_name)).
                                        setIcon(Icon.createWithBitmap(bitmap)).
                                        setIntent(shortcutIntent)
                                        .build();

                        // The system sends this intent back once the user has accepted the pinned
                        // shortcut.
                        Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);

                        // Request code 0 and FLAG_IMMUTABLE; the PendingIntent only supplies the
                        // IntentSender passed to requestPinShortcut.
                        PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
                                pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);

                        // Opens the system's confirmation dialog; the shortcut is added only if
                        // the user accepts.
                        shortcutManager.requestPinShortcut(pinShortcutInfo,
                                successCallback.getIntentSender());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SimpleFunction(description = "Returns first install time of app")
    public long FirstInstallTime(String package_name) {
        long time = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(package_name,
                    0);
            // Milliseconds since the epoch; stays 0 when the lookup fails.
            time = packageInfo.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    @SimpleFunction(description = "Return the UID associated with the given package name")
    public int GetPackageUID(String package_name) {
        int uid = 0;
        try {
            // Stays 0 when the lookup fails.
            uid = context.getPackageManager().getPackageUid(package_name, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uid;
    }

    @SimpleFunction(description = "Checks whether given package has specific permission")
    public boolean HasPermission(String permission, String packageName) {
        boolean has = false;
        try {
            // The permission name comes first and the package second, matching checkPermission's
            // parameter order.
            if (context.getPackageManager().checkPermission(permission, packageName)
                    == PackageManager.PERMISSION_GRANTED) {
                has = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return has;
    }

    @SimpleFunction(description = "Checks whether system has particular feature")
    public boolean HasSystemFeature(String feature) {
        // No try block, so any exception from the package manager reaches the caller.
        return context.getPackageManager().hasSystemFeature(feature);
    }

    @SimpleFunction(description = "Returns path to icon of given package")
    public String Icon(String package_name) {
        try {
            // The file is named after the app label in the app's external files directory, e.g.
            // label "Notes" gives Notes.png there; a later call for an app with the same label
            // overwrites it.
            File file = new File(context.getExternalFilesDir(null), AppName(package_name) + ".png");
            // The stream is created before the bitmap is fetched, so the file exists even if the
            // write fails; try-with-resources closes it either way.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect; a null bitmap from
                // getBitmap throws here and the catch returns the exception text.
                getBitmap(package_name).compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            // Returns the file's path as text.
            return String.valueOf(file);
        } catch (Exception e) {
            e.printStackTrace();
            return String.valueOf(e);
        }

    }

    @SimpleFunction(description = "Tries to install app from apk file.<br>Note: Use absolute file path.")
    public void InstallApp(String apk_path) {
        final File file = new File(apk_path);
        // A path that does not exist does nothing and reports nothing.
        if (file.exists()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 on the installer gets a content URI from FileProvider; the
                    // authority is this app's package name plus ".provider", and if no provider is
                    // declared with that authority, getUriForFile throws and the catch handles it.
                    Uri apkURI = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".provider", file);
                    intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                // setFlags replaces any earlier flags; the read grant lets the installer open the
                // content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SimpleFunction(description = "Returns a list of all packages installed on system")
    public List<String> InstalledApps(boolean includeSystemApps) {
        PackageManager packageManager = context.getPackageManager();
        List<String> app_list = new ArrayList<String>();
        // Flag 0 asks for the basic ApplicationInfo of each installed package visible to this app.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : packages) {
            if (includeSystemApps) {
                app_list.add(applicationInfo.packageName);
            } else if (!IsSystemApp(applicationInfo.packageName)) {
                app_list.add(applicationInfo.packageName);
            }
        }
        return app_list;
    }

    @SimpleFunction(description = "Retrieve the package name of the application that installed given package")
    public String InstallerPackageName(String package_name) {
        String p_name = "";
        try {
            p_name = context.getPackageManager().getInstallerPackageName(package_name);
            // A null installer, and any exception such as an unknown package, both end as an empty
            // string.
            if (p_name == null) {
                p_name = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p_name;
    }

    @SimpleFunction(description = "Returns true if app is installed")
    public boolean IsAppInstalled(String package_name) {
        boolean installed = false;
        try {

            PackageManager pm = context.getPackageManager();
            // The returned info is ignored; only whether the lookup throws decides the result.
            pm.getApplicationInfo(package_name, 0);
            installed = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return installed;
    }

    @SimpleFunction(description = "Checks whether app is running in foreground or background")
    public boolean IsRunningForeground(String package_name) {
        boolean foreground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // No try block: an empty task list or a null top activity throws to the caller.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        if (componentInfo.getPackageName().equals(package_name)) {
            foreground = true;
        }
        return foreground;
    }

    @SimpleFunction(description = "Checks whether system is booted in safe mode or not")
    public boolean IsSafeMode() {
        return context.getPackageManager().isSafeMode();
    }

    @SimpleFunction(description = "Returns true if app is system app")
    public boolean IsSystemApp(String package_name) {
        boolean system_app = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(package_name,
                    PackageManager.GET_META_DATA);
            // Tests the FLAG_SYSTEM bit; an unknown package makes the lookup throw, so the result
            // stays false.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                system_app = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return system_app;
    }

    @SimpleFunction(description = "Returns last update time of app")
    public long LastUpdateTime(String package_name) {
        long time = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(package_name,
                    0);
            time = packageInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    @SimpleFunction(description = "Launches the app from package name")
    public void LaunchApp(String package_name) {
        try {
            // The launch intent is null for an installed app with no launcher activity, and then
            // nothing starts.
            if (IsAppInstalled(package_name)) {
                Intent app = context.getPackageManager().getLaunchIntentForPackage(package_name);
                if (app != null) {
                    context.startActivity(app);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SimpleProperty(description = "Returns package name of current app")
    public String PackageName() {
        String name = "";
        try {
            // Stays empty only if getPackageName throws.
            name = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    @SimpleFunction(description = "Tries to get icon of given package and sets to given image's picture")
    public void SetIcon(final Image image, String package_name) {
        // getBitmap returns null for a package that is not found, which clears the picture.
        ((ImageView) image.getView()).setImageBitmap(getBitmap(package_name));
    }

    @SimpleFunction(description = "Returns list of available features of system")
    public List<String> SystemAvailableFeatures() {
        PackageManager pm = context.getPackageManager();
        List<String> feature_list = new ArrayList<String>();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        for (FeatureInfo featureInfo : features) {
            // Entries that describe the OpenGL ES version have a null name, so the list can
            // contain null.
            feature_list.add(featureInfo.name);
        }
        return feature_list;
    }

    @SimpleFunction(description = "Returns target sdk of given package")
    public int TargetSDK(String package_name) {
        int target_sdk = 0;
        try {
            // Stays 0 when the package is not found.
            target_sdk = context.getPackageManager().getApplicationInfo(package_name, 0).targetSdkVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return target_sdk;
    }

    @SimpleFunction(description = "Tries to uninstall app from device")
    public void UninstallApp(String package_name) {
        // Only system apps are skipped; an unknown package is not a system app by IsSystemApp, so
        // the delete request is still sent for it.
        if (!IsSystemApp(package_name)) {
            try {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                // e.g. package a.b gives the URI package:a.b, which the system uninstall screen
                // reads.
                Uri data = Uri.parse("package:" + package_name);
                intent.setData(data);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SimpleProperty(description = "Returns version code of current app")
    public int VersionCode() {
        // Returns 0 if the current package cannot be looked up.
        return AppVersionCode(PackageName());
    }

    @SimpleProperty(description = "Returns version name of current app")
    public String VersionName() {
        // Returns "Not Found" if the current package cannot be looked up.
        return AppVersionName(PackageName());
    }

    /**
     * Returns the package's icon as a Bitmap, or null when the package cannot be found or the icon
     * cannot be drawn.
     */
    public Bitmap getBitmap(String packageName) {
        Bitmap bitmap = null;
        try {
            PackageManager manager = context.getPackageManager();
            // Any other drawable type, such as an adaptive icon, is drawn into a bitmap of its size.
            Drawable icon = manager.getApplicationInfo(packageName, 0).loadIcon(context.getPackageManager());
            if (icon instanceof BitmapDrawable) {
                // A BitmapDrawable already wraps a bitmap, which is returned directly.
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else {
                // ARGB_8888 keeps the icon's transparency; a drawable with no intrinsic size
                // reports -1, createBitmap throws, and null is returned.
                bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bounds must cover the whole canvas, or the drawable would be drawn with zero
                // size and the bitmap would stay blank.
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
