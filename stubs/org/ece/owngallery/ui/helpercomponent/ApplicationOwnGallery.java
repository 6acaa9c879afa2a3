// Stand-in for the gallery library's Application class (ApplicationOwnGallery): it records the
// display size and density at start for the grid column widths.
package org.ece.owngallery.ui.helpercomponent;

import android.app.Application;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ApplicationOwnGallery extends Application {

    public static Point displaySize = new Point();
    private static float density = 1f;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dpToPx(float dp) {
        return (int) Math.ceil(density * dp);
    }
}
