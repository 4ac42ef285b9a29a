/*
 * Exercises PkgUtils against Robolectric's package manager, activity, shortcut and activity
 * manager shadows. setUp starts a plain Form and keeps the ShadowPackageManager. The helpers
 * install and addLauncher register fake packages and launcher activities, which each test then
 * queries through PkgUtils. The tests cover facts of a known and an unknown package, this app's
 * own facts, listing and filtering installed apps, permissions, features and safe mode, and icons
 * saved as PNG. They also cover pinned shortcuts, launching, installing and uninstalling apps, and
 * the foreground check.
 */
package com.talmevan.PkgUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PkgUtilsTest {

    private Form screen;
    private PkgUtils pkgUtils;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(Form.class).setup().get();
        pkgUtils = new PkgUtils(screen);
        packages = shadowOf(screen.getPackageManager());
    }

    /**
     * Registers a package labelled "Label of " plus its name, with the given ApplicationInfo
     * flags. The returned PackageInfo can be changed and installed again, as factsOfAGivenPackage
     * and permissionsOfThisAppAndOfAGivenPackage do.
     */
    private PackageInfo install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // A nonLocalizedLabel is used as the label without any resource lookup, so
        // AppName("org.other") gives "Label of org.other".
        info.applicationInfo.nonLocalizedLabel = "Label of " + name;
        info.applicationInfo.flags = flags;
        packages.installPackage(info);
        return info;
    }

    private ComponentName addLauncher(String name) {
        // The launcher activity is named after the package plus ".Main", for example
        // org.user.Main. It gets a MAIN filter with the LAUNCHER category so it can be found as
        // that package's launchable activity.
        ComponentName launcher = new ComponentName(name, name + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    @Test
    public void factsOfAGivenPackage() {
        PackageInfo info = install("org.other", 0);
        info.versionCode = 7;
        info.versionName = "7.1";
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        info.requestedPermissions = new String[] {"android.permission.CAMERA"};
        info.applicationInfo.targetSdkVersion = 30;
        info.applicationInfo.uid = 10123;
        // Installing the same PackageInfo again, after its fields are set, makes the queries below
        // see the version, times, permissions, target SDK and uid.
        packages.installPackage(info);
        screen.getPackageManager().setInstallerPackageName("org.other", "com.android.vending");

        assertEquals("Label of org.other", pkgUtils.AppName("org.other"));
        assertEquals(7, pkgUtils.AppVersionCode("org.other"));
        assertEquals("7.1", pkgUtils.AppVersionName("org.other"));
        assertEquals(1000L, pkgUtils.FirstInstallTime("org.other"));
        assertEquals(2000L, pkgUtils.LastUpdateTime("org.other"));
        assertEquals(30, pkgUtils.TargetSDK("org.other"));
        assertEquals(10123, pkgUtils.GetPackageUID("org.other"));
        assertEquals("com.android.vending", pkgUtils.InstallerPackageName("org.other"));
        assertEquals(List.of("android.permission.CAMERA"), pkgUtils.AppPermissionsList("org.other"));
    }

    @Test
    public void factsOfAnUnknownPackage() {
        // None of these calls throws for an unknown name. AppName returns text naming
        // NameNotFoundException, and the numeric facts give 0. The version name is "Not Found",
        // the installer an empty string, and the permission list is empty.
        assertTrue(pkgUtils.AppName("org.none").contains("NameNotFoundException"));
        assertEquals(0, pkgUtils.AppVersionCode("org.none"));
        assertEquals("Not Found", pkgUtils.AppVersionName("org.none"));
        assertEquals(0L, pkgUtils.FirstInstallTime("org.none"));
        assertEquals(0L, pkgUtils.LastUpdateTime("org.none"));
        assertEquals(0, pkgUtils.TargetSDK("org.none"));
        assertEquals(0, pkgUtils.GetPackageUID("org.none"));
        assertEquals("", pkgUtils.InstallerPackageName("org.none"));
        assertTrue(pkgUtils.AppPermissionsList("org.none").isEmpty());
    }

    @Test
    public void factsOfThisApp() {
        assertEquals("com.talmevan", pkgUtils.PackageName());
        assertEquals("Talmevan Extensions", pkgUtils.ApplicationName());
        assertEquals(1, pkgUtils.VersionCode());
        assertEquals("1.0", pkgUtils.VersionName());
    }

    @Test
    public void installedAppsWithAndWithoutSystemApps() {
        install("org.user", 0);
        install("org.system", ApplicationInfo.FLAG_SYSTEM);

        // true keeps apps with FLAG_SYSTEM and false drops them. contains is used because the list
        // may also hold other installed packages, such as this app.
        List<String> all = pkgUtils.InstalledApps(true);
        assertTrue(all.contains("org.user") && all.contains("org.system"));
        List<String> user = pkgUtils.InstalledApps(false);
        assertTrue(user.contains("org.user"));
        assertFalse(user.contains("org.system"));
        assertTrue(pkgUtils.IsAppInstalled("org.user"));
        assertFalse(pkgUtils.IsAppInstalled("org.none"));
        assertTrue(pkgUtils.IsSystemApp("org.system"));
        assertFalse(pkgUtils.IsSystemApp("org.user"));
    }

    @Test
    public void permissionsOfThisAppAndOfAGivenPackage() {
        // CheckSelfPermission looks at what this app was granted, while HasPermission looks at
        // another package's requested permissions and their flags.
        shadowOf(screen.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(pkgUtils.CheckSelfPermission("android.permission.CAMERA"));
        assertFalse(pkgUtils.CheckSelfPermission("android.permission.READ_CONTACTS"));

        PackageInfo info = install("org.other", 0);
        info.requestedPermissions = new String[] {"android.permission.CAMERA", "android.permission.READ_CONTACTS"};
        // The flags line up with requestedPermissions by index: CAMERA is marked granted, while
        // READ_CONTACTS has 0 and so counts as not granted.
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        packages.installPackage(info);
        assertTrue(pkgUtils.HasPermission("android.permission.CAMERA", "org.other"));
        assertFalse(pkgUtils.HasPermission("android.permission.READ_CONTACTS", "org.other"));
    }

    @Test
    public void systemFeaturesAndSafeMode() {
        FeatureInfo feature = new FeatureInfo();
        feature.name = "org.example.feature";
        packages.addSystemAvailableFeature(feature);
        // The feature is added to the available-features list and also set as present. The asserts
        // below check both SystemAvailableFeatures and HasSystemFeature.
        packages.setSystemFeature(feature.name, true);
        assertTrue(pkgUtils.HasSystemFeature("org.example.feature"));
        assertFalse(pkgUtils.HasSystemFeature("org.example.missing"));
        assertTrue(pkgUtils.SystemAvailableFeatures().contains("org.example.feature"));
        // Safe mode reads false until setSafeMode(true) turns it on.
        assertFalse(pkgUtils.IsSafeMode());
        packages.setSafeMode(true);
        assertTrue(pkgUtils.IsSafeMode());
    }

    @Test
    public void iconIsSavedAsPngAndSetOnAnImage() throws Exception {
        String path = pkgUtils.Icon("com.talmevan");
        // The icon is written to the app's external files directory, named after the application
        // label plus ".png", and the returned value is that file's path.
        assertEquals(new File(screen.getExternalFilesDir(null), "Talmevan Extensions.png").getPath(), path);
        // Read back with ImageIO, the PNG is expected to be 48 pixels wide.
        assertEquals(48, ImageIO.read(new File(path)).getWidth());

        Image image = new Image(screen);
        pkgUtils.SetIcon(image, "com.talmevan");
        // SetIcon must leave a drawable on the Image's ImageView; which drawable is not checked.
        assertNotNull(((ImageView) image.getView()).getDrawable());

        install("org.adaptive", 0);
        // An AdaptiveIconDrawable with 108 by 108 bitmap layers checks that Icon also writes a
        // readable image when the icon is not a plain bitmap.
        Drawable layer = new BitmapDrawable(screen.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888));
        packages.setUnbadgedApplicationIcon("org.adaptive", new AdaptiveIconDrawable(layer, layer));
        assertTrue(ImageIO.read(new File(pkgUtils.Icon("org.adaptive"))).getWidth() > 0);
    }

    @Test
    public void createShortcutPinsTheAppsLauncherActivity() {
        addLauncher("com.talmevan");
        pkgUtils.CreateShortcut("com.talmevan");
        ShortcutManager shortcuts = screen.getSystemService(ShortcutManager.class);
        // The pinned shortcut's id is the app's label, here "Talmevan Extensions".
        assertEquals("Talmevan Extensions", shortcuts.getPinnedShortcuts().get(0).getId());
        // Android 12 and later refuse a PendingIntent that is neither immutable nor mutable.
        assertNotNull(PendingIntent.getBroadcast(screen, 0, shortcuts.createShortcutResultIntent(
                shortcuts.getPinnedShortcuts().get(0)), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void launchInstallAndUninstall() throws Exception {
        install("org.user", 0);
        ComponentName launcher = addLauncher("org.user");
        pkgUtils.LaunchApp("org.user");
        // LaunchApp is expected to start the activity that addLauncher registered, org.user.Main.
        assertEquals(launcher, shadowOf(screen).getNextStartedActivity().getComponent());

        File apk = new File(screen.getFilesDir(), "app.apk");
        // An empty file is created so that this path exists; none.apk below is never created.
        new FileOutputStream(apk).close();
        pkgUtils.InstallApp(apk.getPath());
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is passed as a content URI under the com.talmevan.provider authority, with the
        // path files/app.apk, and typed with the package-archive MIME type.
        assertEquals("content://com.talmevan.provider/files/app.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        pkgUtils.InstallApp(new File(screen.getFilesDir(), "none.apk").getPath());
        // For a path to a file that does not exist, no activity is started.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A user app is uninstalled through ACTION_DELETE with a "package:" URI; for a package
        // with FLAG_SYSTEM nothing is started.
        pkgUtils.UninstallApp("org.user");
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.user", uninstall.getDataString());
        install("org.system", ApplicationInfo.FLAG_SYSTEM);
        pkgUtils.UninstallApp("org.system");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void isRunningForegroundReadsTheTopTask() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("org.user", "org.user.Main");
        // The activity manager reports one running task whose top activity belongs to org.user. So
        // org.user counts as in the foreground and this app's own package does not.
        shadowOf(screen.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        assertTrue(pkgUtils.IsRunningForeground("org.user"));
        assertFalse(pkgUtils.IsRunningForeground("com.talmevan"));
    }
}
