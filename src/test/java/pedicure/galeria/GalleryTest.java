/*
 * Robolectric tests for the Gallery107469 photo grid and its detail screen. They cover grid
 * layout, opening a photo, setting a wallpaper through the chooser or WallpaperManager, the
 * storage permission flow, and sharing through FileAssetProvider. A small provider registered
 * under the media authority records inserted file paths, so copying a photo into the public
 * Pictures folder can return a content uri. Each test launches a fresh gallery through Host.
 */
package pedicure.galeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Asset path of the first photo; shared and copied wallpaper bytes must equal its bytes.
     */
    private static final String PHOTO = "Gallery107469/gallery_683101_526938_107469/photo1.jpg";

    /** The device's media store, which Robolectric lacks: the host's part. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Inserted _data paths in order; a row's id is its index plus one.
         */
        final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // Answers a lookup by path in args[0]: a match returns its id, and no match returns an
            // empty cursor.
            if (files.contains(args[0])) {
                cursor.addRow(new Object[]{files.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            files.add(values.getAsString("_data"));
            return Uri.withAppendedPath(uri, String.valueOf(files.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Host host;
    private Gallery107469 gallery;

    @Before
    public void setUp() {
        host = new Host();
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // Registers the provider under the media authority so the app's media store calls reach
        // it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
        gallery = host.launch(Gallery107469.class).get();
    }

    /**
     * Reads a stream to the end and closes it, for comparing bytes.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The item id carries the photo position and the group id picks the action: 1 sets a
     * wallpaper, 3 shares, as the tests use them.
     */
    private static RoboMenuItem item(int position, int group) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private File wallpaperDir() {
        // The gallery's own folder under the public Pictures directory, where wallpaper copies are
        // written.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "U\u00F1as para pies");
    }

    private void grantStorage() {
        // With the permission already granted, the wallpaper action proceeds without a request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void opensWithAThumbnailOfEveryPhotoInColumnsThatFillTheWidth() {
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("Gallery", gallery.getTitle().toString());
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.thumbnail);
        assertNotNull(thumbnail.getDrawable());
        // A null tag shows the thumbnail load finished and cleared it.
        assertNull(thumbnail.getTag());
        // 320 px wide: thumbnails of 106 px leave a remainder, so a fourth column of 80 px cells.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(80, thumbnail.getLayoutParams().width);
        // The gallery is home: no Up.
        assertFalse(gallery.isParentReachable());
    }

    @Test
    public void aTapOpensThePhotoWhichGoesBackUpToTheGallery() {
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        grid.getChildAt(2).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery107469_Content.class.getName(), intent.getComponent().getClassName());
        // index_position carries the tapped position.
        assertEquals(2, intent.getIntExtra("index_position", -1));
        Gallery107469_Content detail = Robolectric.buildActivity(Gallery107469_Content.class, intent).setup().get();
        ImageView photo = (ImageView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // The detail screen shows the full photo, 480 px wide.
        assertEquals(480, photo.getDrawable().getIntrinsicWidth());
        assertTrue(detail.isParentReachable());
        // Up finishes the detail screen.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void setAsWallpaperCopiesThePhotoUnderANewNameEachTimeAndStartsTheChooser() throws IOException {
        grantStorage();
        assertTrue(gallery.onContextItemSelected(item(0, 1)));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The first insert into the test provider gets row 1.
        assertEquals("content://media/external/images/media/1", attach.getData().toString());
        byte[] asset = read(gallery.getAssets().open(PHOTO));
        assertArrayEquals(asset, read(new java.io.FileInputStream(new File(wallpaperDir(), "wallpaper.jpg"))));

        gallery.onContextItemSelected(item(1, 1));
        assertTrue(new File(wallpaperDir(), "wallpaper1.jpg").exists());
    }

    @Test
    public void withNoChooserTheStreamGoesToTheWallpaperManagerAndOneToastFollowsTheChange() {
        grantStorage();
        // With activity checking on, starting an intent nothing answers throws, so the chooser
        // fails and the stream goes to WallpaperManager.
        shadowOf(host.app).checkActivities(true);
        gallery.onContextItemSelected(item(0, 1));
        WallpaperManager wallpaper = WallpaperManager.getInstance(gallery);
        assertNotNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.settle();
        // The first change after setting shows the success toast.
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.settle();
        // A second change shows no toast, so only one toast follows each set.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void thePermissionIsAskedForAndADenialOrCancelSetsNothing() {
        // Showing the rationale lets the test tap through its dialog before the request is made.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        gallery.onContextItemSelected(item(3, 1));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The wallpaper permission request uses code 2, which the results below must match.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // An empty result, as when the request is cancelled, also sets nothing.
        gallery.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertFalse(new File(wallpaperDir(), "wallpaper.jpg").exists());

        grantStorage();
        // Once granted, the held request goes on and writes the copy.
        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(wallpaperDir(), "wallpaper.jpg").exists());
    }

    @Test
    public void sharePhotoHandsOnAUriThatReadsBackThePhoto() throws IOException {
        // Group 3 shares the photo at position 0.
        assertTrue(gallery.onContextItemSelected(item(0, 3)));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The uri is the provider's authority followed by the asset path, and reading it returns
        // the asset's bytes.
        assertEquals("content://pedicure.galeria.provider.FileAssetProvider/" + PHOTO, uri.toString());
        assertArrayEquals(read(gallery.getAssets().open(PHOTO)), read(gallery.getContentResolver().openInputStream(uri)));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingAssetIsNotFound() throws IOException {
        gallery.getContentResolver().openInputStream(
                Uri.parse("content://pedicure.galeria.provider.FileAssetProvider/Gallery107469/none.jpg"));
    }
}
