/*
 * Decodes one photo from the app's assets and shows it scaled to fit, whole, inside the screen. It
 * picks the file by the index_position extra from the gallery's list of photo file names. An index
 * outside that list, or an asset that cannot be read, leaves the image empty but still shows the
 * screen with its title.
 */
package pedicure.galeria;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of the gallery, whole, at the position the gallery passes. */
public class Gallery107469_Content extends AndromoActivity {

    /**
     * One helper shared by every instance of this screen.
     */
    private static final AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected void setContentView() {
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String[] files = getResources().getStringArray(R.array.Gallery107469_photo_files);
        int position = getIntent().getIntExtra("index_position", 0);
        // A missing extra gives index 0, the first photo; a negative or too large index skips
        // loading.
        if (position >= 0 && position < files.length) {
            try {
                InputStream in = getAssets().open("Gallery107469/gallery_683101_526938_107469/" + files[position]);
                try {
                    photo.setImageBitmap(BitmapFactory.decodeStream(in));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // The error is only logged, so the screen opens blank rather than closing.
                e.printStackTrace();
            }
        }
        setContentView(photo);
        setToolbarTitle(R.string.Gallery107469_Content_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery107469_Content_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Detail";
    }
}
