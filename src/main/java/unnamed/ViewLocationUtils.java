package unnamed;

import android.view.View;

public class ViewLocationUtils {
    /**
     * The view's location on screen: x, y.
     */
    public static int[] getLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}
