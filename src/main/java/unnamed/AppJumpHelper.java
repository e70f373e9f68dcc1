package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class AppJumpHelper {
    /**
     * Opens the landing URL; when it opens, the record is saved so that the app's install is found
     * later.
     */
    public static boolean jump(String landingUrl, String appName, AppInfo info) {
        if (CommonUtils.isEmpty(landingUrl)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            SdkContext.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error("ssp_jump", "cannot open the landing page of " + appName, e);
            return false;
        }
        AppInfoStore.getInstance(SdkContext.getContext()).save(info);
        return true;
    }
}
