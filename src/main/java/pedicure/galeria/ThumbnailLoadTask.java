/*
 * Decodes in two passes on the background thread. The first reads only the image bounds; the
 * second decodes at a power-of-two sample size picked from the view's layout width. On the main
 * thread the result is stored in ThumbnailCache and is set on the view only if the view's tag
 * still equals the asset path. The cache reference comes from the execute argument and must be set
 * before decode runs.
 */
package pedicure.galeria;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a photo asset scaled down to its cell, stores it in the cache and shows it on the view
 * while the view's tag still names the asset (a recycled view may show another photo by then).
 */
public class ThumbnailLoadTask extends AsyncTask<ThumbnailCache, Void, BitmapDrawable> {

    private final ImageView imageView;
    private final String assetPath;
    private final int size;
    private ThumbnailCache cache;

    public ThumbnailLoadTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
        // Read when the task is built; a missing layout, or a width of 0 or less, turns off the
        // downscaling below.
        this.size = imageView.getLayoutParams() != null ? imageView.getLayoutParams().width : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(ThumbnailCache... caches) {
        cache = caches[0];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more still leaves both sides at least
            // size. E.g. a 480x640 photo for 80 px cells: 240x320 passes, then 120x160 passes,
            // then 60 fails, so inSampleSize is 4 and it decodes at 120x160.
            while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(options);
            // decodeStream returns null for data it cannot read, which onPostExecute treats as a
            // failure.
            return bitmap != null ? new BitmapDrawable(cache.context.getResources(), bitmap) : null;
        } catch (IOException e) {
            // A missing or unreadable asset leaves the view as it is and caches nothing.
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        // The asset is opened anew for each pass, because the bounds pass has already consumed its
        // stream.
        InputStream in = cache.context.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable == null) {
            return;
        }
        cache.put(assetPath, drawable);
        // Clearing the tag means any other finished task for this same path no longer matches and
        // leaves the view alone.
        if (assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}
