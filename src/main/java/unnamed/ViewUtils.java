/*
 * View helpers: clipping a view to rounded corners through an outline, and converting dp to pixels
 * with the display density.
 */
package unnamed;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public class ViewUtils {
    /**
     * Clips the view to a rounded rectangle of the given radius in pixels.
     */
    public static void setRoundCorner(View view, float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without clipping, the outline only shapes the shadow; with it, the content is cut to the
        // rounded shape.
        view.setClipToOutline(true);
    }

    public static float dpToPx(Context context, float dp) {
        // For example, 16 dp on a screen with density 2.0 gives 32 px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
