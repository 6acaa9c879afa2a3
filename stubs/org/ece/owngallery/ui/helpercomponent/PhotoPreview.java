// Stand-in for the gallery library's full-screen image page (PhotoPreview): an ImageView that
// shows one image file, decoded with BitmapFactory and scaled to fit.
package org.ece.owngallery.ui.helpercomponent;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class PhotoPreview extends ImageView {

    public PhotoPreview(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Shows the image file at path, decoded at no more than about twice the display size. */
    public void d(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int max = 2 * Math.max(Math.max(ApplicationOwnGallery.displaySize.x, ApplicationOwnGallery.displaySize.y), 1024);
        int sample = 1;
        while (options.outWidth / sample > max || options.outHeight / sample > max) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
