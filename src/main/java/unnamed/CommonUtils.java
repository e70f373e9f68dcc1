/*
 * Static helpers: a null-or-empty string check, and an installed-app lookup through the SDK's
 * application context.
 */
package unnamed;

import android.content.pm.PackageManager;

public class CommonUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Needs SdkContext.init first. A null or empty name, or the NameNotFoundException thrown for a
     * missing package, gives false.
     */
    public static boolean isAppInstalled(String packageName) {
        if (isEmpty(packageName)) {
            return false;
        }
        try {
            SdkContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
