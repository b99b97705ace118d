// Stand-in for the install step of an Android device: the permissions that the manifest declares are
// granted before the app's own Application starts, as the package manager does at install.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.talviria.wxw.gp.CustomApplication;

public class InstalledApplication extends CustomApplication {
    @Override
    public void onCreate() {
        try {
            String[] permissions = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) {
                shadowOf(this).grantPermissions(permissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
