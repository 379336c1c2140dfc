/*
 * Shows the photos bundled as app assets in a scrolling grid and lets the user open a detail view,
 * share a photo, or set it as wallpaper. onCreate sizes square thumbnails from the display width
 * and attaches PhotoAdapter, whose view holders handle taps and build a context menu. Each menu
 * item carries the photo's adapter position as its item id and the chosen action as its group id;
 * onContextItemSelected dispatches on both. The wallpaper action first makes sure write permission
 * is granted, keeping the position in pendingPosition until onRequestPermissionsResult can resume
 * it. It then either streams the asset straight to WallpaperManager, or copies it to the public
 * pictures folder, finds or adds its MediaStore row, and offers a chooser. The wallpaperInProgress
 * flag is shared with WallpaperReceiver, which is registered in onCreate and unregistered in
 * onDestroy and shows a success toast after a streamed change.
 */
package pedicure.galeria;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
  * Shows a thumbnail index of photos in a {@link android.support.v7.widget.RecyclerView}.
  */
public class Gallery107469 extends AndromoActivity {

    /**
     * Created in onCreate only when the layout has a view with id recycler; it stays null
     * otherwise.
     */
    PhotoAdapter adapter;      // data source of thumbnail images displayed in the grid
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set to 2 just before write permission is requested; onRequestPermissionsResult treats code 2
     * as the wallpaper request.
     */
    int permissionRequestCode;
    /**
     * The photo index saved while a permission request is pending, so the grant callback can call
     * setAsWallpaper with it.
     */
    private int pendingPosition;
    /**
     * A value of -1 means no style has been chosen yet; onCreate then resolves it through
     * ActivityLayoutHelper.
     */
    int layoutStyle = -1;
    private int selectedIndex = -1;
    /**
     * Evaluated once when the activity instance is created. It controls the wallpaper menu item,
     * whether holders register a context menu, and whether setAsWallpaper does anything.
     */
    private boolean wallpaperSupported = !FeatureChecker.isWallpaperDisabled();
    /**
     * Controls the share menu item and the share action; context menus are registered only when
     * this or wallpaperSupported is true.
     */
    private boolean shareEnabled = true;
    /**
     * Set to true just before a direct setStream call and cleared on failure or by
     * WallpaperReceiver once it has shown the success toast. The chooser route leaves it
     * unchanged.
     */
    private boolean wallpaperInProgress = false;
    /**
     * A single final instance, so the object unregistered in onDestroy is the one registered in
     * onCreate.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Edge length in pixels of each square thumbnail, computed in onCreate before the adapter
     * exists, because PhotoViewHolder reads it when a holder is created.
     */
    private int thumbnailSize = 0;
    /**
     * The number of grid columns, derived together with thumbnailSize in onCreate.
     */
    private int columnCount = 0;
    /**
     * A value of 1 selects a grid with spacing decoration; 0 or any other value gives a
     * single-column list.
     */
    private int layoutType = 1;
    /**
     * Static, so every instance of this activity shares the same helper.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
      * Sets the photo at the given position as wallpaper.
      *
      * @param position Index of the asset file to use with the operation.
      */
    private void setAsWallpaper(int position) {
        // When wallpaper is disabled the method returns without doing anything or showing any
        // message.
        if (wallpaperSupported) {
            // wallpaper functionality on devices running Android older than 2.3
            // uses an input stream to set the wallpaper image
            // --------------------------------------------------------------
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isChooserRequired()) {
                // An empty path means the array has no filename at this position; nothing happens
                // in that case.
                String assetPath = getPhotoAssetPath(position);
                if (!assetPath.equals("")) {
                    InputStream image;
                    try {
                        // Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast
                        // caused by this call is reported by WallpaperReceiver as a success.
                        wallpaperInProgress = true;
                        image = getResources().getAssets().open(assetPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(image);
                        } finally {
                            // Closed in finally, so the asset stream is released even if setStream
                            // throws.
                            image.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Cleared so that a later, unrelated wallpaper change does not show a
                        // success toast.
                        wallpaperInProgress = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // otherwise an intent is used to set the wallpaper image, which
                // needs file-based access, requiring the file to be copied to the
                // public pictures directory of the device
                // --------------------------------------------------------------
            } else {
                String assetPath = getPhotoAssetPath(position);
                if (!assetPath.equals("")) {
                    // Copies the asset into the public pictures folder. Passing true here names
                    // the copy "wallpaper" plus the original extension, with a counter added when
                    // that name is taken.
                    Uri photoUri = saveImageToGallery(position, wallpaperSupported);
                    if (photoUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    File imageFile = new File(photoUri.getPath());
                    String filename = imageFile.getAbsolutePath();
                    Uri uri = null;
                    ContentResolver resolver = getContentResolver();
                    String[] projection = { MediaStore.Images.Media._ID };
                    // Looks up an existing MediaStore row whose DATA column equals the copied
                    // file's path. ACTION_ATTACH_DATA receivers are handed a content URI, not the
                    // file path.
                    Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA+"=? ", new String[] {filename}, null);
                    if (c != null && c.moveToFirst()) {
                        int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else {
                        // File does not exist in the Media Store yet, so it is added to it
                        if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, filename);
                            // Registers the file with only its DATA column. If insert returns
                            // null, no chooser is shown and no message appears.
                            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    // The cursor is closed after either branch has finished using it.
                    if (c != null) {
                        c.close();
                    }
                    if (uri != null) {
                        // Create a chooser intent for applications that
                        // can set the image as wallpaper
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri,"image/*");
                        // Repeats the MIME type as an extra for receivers that read it from there
                        // instead of from the intent type.
                        intent.putExtra("mimeType", "image/*");
                        Intent chooser = Intent.createChooser(intent,getString(R.string.set_as_chooser_title));
                        // Starts the chosen app in a new task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException activityNotFound) {
                            // no application handles the chooser intent -
                            // use the fallback if available
                            if (WallpaperHelper.hasFallback()) {
                                // The fallback is tried before the direct stream, and only when
                                // WallpaperHelper reports one.
                                WallpaperHelper.runFallback(this);
                            } else {
                                // set the wallpaper directly from the asset stream
                                try {
                                    // Same direct-stream sequence as the pre-Gingerbread branch,
                                    // including setting and clearing wallpaperInProgress.
                                    if (!assetPath.equals("")) {
                                        InputStream image;
                                        try {
                                            wallpaperInProgress = true;
                                            image = getResources().getAssets().open(assetPath);
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            try {
                                                wallpaperManager.setStream(image);
                                            } finally {
                                                image.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            wallpaperInProgress = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    // do nothing, just silently ignore the NPE
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
      * Saves a copy of an image asset in the public pictures directory.
      *
      * @param position Index of the asset file that the image files are based on.
      * @param wallpaper Pass in true to indicate that the image will be used as a wallpaper.
      * @return Returns the URI path of the saved image. The returned URI path is based
      *         on a "file://" scheme, or null where the copy failed.
      */
    private Uri saveImageToGallery(int position, boolean wallpaper) {
        // Stays null unless a target path can be built, in which case no copy is attempted.
        File file = null;

        // The local copy of a wallpaper image uses a fixed filename
        String assetPath = getPhotoAssetPath(position);
        if (!assetPath.equals("")) {
            // Parsed only to take the last path segment. For example,
            // "Gallery107469/gallery_683101_526938_107469/rose.png" gives "rose.png".
            Uri assetPathUri = Uri.parse(assetPath);
            if (assetPathUri != null) {
                String filename = assetPathUri.getLastPathSegment();
                // The extension keeps its dot: "rose.png" gives ".png".
                String extension = filename.substring(filename.lastIndexOf("."));
                // Wallpaper copies replace the base name, so "rose.png" becomes "wallpaper.png";
                // other copies keep their original name.
                if (wallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        String extensionAppendix = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                        extension = extensionAppendix;
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                // Create new folder if needed
                File directory;
                // From API 8 the system's public pictures directory is used. Older builds build
                // the same Pictures folder under the root of external storage. Both add the same
                // fixed subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "U\u00F1as para pies");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "U\u00F1as para pies");
                }
                if (!directory.exists()){
                    // The result of mkdirs is not checked. If the folder is still missing, the
                    // FileOutputStream in copyAsset throws and the catch below returns null.
                    directory.mkdirs();
                }
                String imageFilePath = directory.getAbsolutePath();
                if (imageFilePath != null) {
                    // Adds a counter when needed. For example, if wallpaper.png already exists,
                    // the result ends in wallpaper1.png.
                    imageFilePath = uniqueFilePath(imageFilePath, filename, extension);
                }
                Uri photoUri = null;
                if (imageFilePath != null) {
                    photoUri = Uri.parse(imageFilePath);
                    if (photoUri != null) {
                        file = new File(photoUri.getPath());
                    }
                }
                if (file != null) {
                    try {
                        // openFd throws an IOException for assets that are stored compressed in
                        // the APK, so such photos land in the catch below.
                        copyAsset(getResources().getAssets().openFd(assetPath), file);
                        // Notify Media Content Provider that a new image has been added
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                    } catch (IOException e) {
                        // A failed copy is logged, its partial file removed and no URI returned.
                        e.printStackTrace();
                        // Removes any partially written file so a broken copy is not left in the
                        // pictures folder.
                        file.delete();
                        photoUri = null;
                    }

                }
                return photoUri;
            }
        }
        return null;
    }

    /**
     * Builds the asset path of a photo from its position in the list of
     * photo filenames.
     *
     * @param position The photos position in the list of photo filenames.
     * @return Asset path of the photo, or an empty string if there is no filename.
     */
    private String getPhotoAssetPath(int position) {
        // Reads the string array on every call. The position must be within its bounds; positions
        // come from the adapter, which uses a different array, so the two arrays are expected to
        // line up entry for entry.
        String[] photoAssetFiles = getResources().getStringArray(R.array.Gallery107469_photo_files);
        if (!"".equals(photoAssetFiles[position])) {
            // Adds the gallery's asset folder in front of the bare filename.
            return "Gallery107469/gallery_683101_526938_107469/" + photoAssetFiles[position];
        } else {
            return "";
        }
    }


    /**
     * Generates a unique filepath for saving an image file.
     *
     * @param path IImage storage path.
     * @param filename Proposed filename.
     * @param extension Filename extension includeing the "." (dot).
     * @return Unique path for image storage.
     */
    private static String uniqueFilePath(String path, String filename, String extension) {
        // The plain name is tried first; if it is taken, counters from 1 upward are appended
        // before the extension.
        String uniqueFilename = filename + extension;
        File file = new File(path, uniqueFilename);
        int counter = 0;
        while (file.exists()){
            counter++;
            uniqueFilename = filename + counter + extension;
            file = new File(path, uniqueFilename);
        }
        return "file://" + path + File.separator + uniqueFilename;
    }

    /**
     * Copies the content of an asset into the given file.
     */
    private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the asset.
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // The exception is printed and rethrown so the caller can delete the partial file.
            e.printStackTrace();
            throw e;
        } finally {
            // Closing out also flushes its buffered bytes into dst.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is used for the toolbar in onCreate.
        return getString(R.string.Gallery107469_activity_title);
    }


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }


    @Override
    public String[] getParentClassNamesArray() {
        // Read from resources each time it is called.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed label that identifies this screen type.
        return "Photo Index";
    }


    @Override
    protected boolean isDetailActivity() { return false; }


    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached for the "material"
        // style.
        return navigationHelper.canReachParent(this, "material");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the adapter position that onCreateContextMenu stored in the item; the
        // group id selects the action.
        final int position = item.getItemId();
        // The id is checked first so that an unbound holder's position never reaches the photo
        // actions.
        switch (item.getItemId()) {
            // RecyclerView.NO_POSITION is what a holder reports when it is not bound. It is never
            // used as a photo index.
            case RecyclerView.NO_POSITION:
                return super.onContextItemSelected(item);
            default:
                // Group 1 sets the wallpaper and group 3 shares the photo. Group 2 is consumed
                // without doing anything.
                switch (item.getGroupId()) {
                    case 1:
                        if (wallpaperSupported) {
                            // Check for write external storage permission
                            permissionRequestCode = 2;
                            // Saved so onRequestPermissionsResult can resume with the same photo
                            // if permission arrives later.
                            pendingPosition = position;
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // A rationale dialog is shown first when the system says one is
                                // warranted, for example after an earlier denial.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    String permissionRationale = getString(R.string.file_save_permission_request);
                                    DialogInterface.OnClickListener onPermissionDismissHandler = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the positive button requests permission; Cancel
                                            // leaves the wallpaper unchanged.
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(Gallery107469.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                    break;
                                                default:
                                                    // no default behaviour (exit on permission denial)
                                                    break;
                                            }
                                        }
                                    };
                                    new AlertDialog.Builder(this)
                                        .setMessage(permissionRationale)
                                        .setPositiveButton(android.R.string.ok, onPermissionDismissHandler)
                                        .setNegativeButton(android.R.string.cancel, onPermissionDismissHandler)
                                        .create()
                                        .show();
                                    // Returns at once. If permission is granted, the wallpaper is
                                    // set later from onRequestPermissionsResult.
                                    return true;
                                } else {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    return true;
                                }
                            } else {
                                // Permission is already granted, so the wallpaper is set right
                                // away.
                                setAsWallpaper(position);
                                return true;
                            }
                        }
                        // The item is consumed even when wallpaper is disabled.
                        return true;
                    case 2:
                        return true;
                    case 3:    // context menu group 3 (Share photo)
                        if (shareEnabled) {
                            Intent shareIntent;
                            if (shareEnabled) {
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("image/jpeg");
                                String assetPath = getPhotoAssetPath(position);
                                if (!assetPath.equals("")) {
                                    // Shares the photo through the app's content provider, using
                                    // the asset path as the URI path. The type is always
                                    // image/jpeg, whatever the file's extension.
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://pedicure.galeria.provider.FileAssetProvider/" + assetPath));
                                    shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                                } else {
                                    shareIntent = null;
                                }
                            } else {
                                shareIntent = null;
                            }
                            // When the asset path is empty, no share intent is started.
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up a broadcast receiver for detecting finished wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before anything else and unregistered in onDestroy, so the two calls stay
        // paired.
        registerReceiver(wallpaperReceiver, filter);

        // Determine activity layout style
        if (layoutStyle == -1) {
            // Only resolved when no style has been set yet.
            layoutStyle = ActivityLayoutHelper.getLayoutStyle(this);
        }

        setToolbarTitle(R.string.Gallery107469_activity_title);

        // Determine thumbnail size on runtime
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The longest columns are a third of the smaller display dimension. For example,
            // 1000x1920 gives min(333, 640) = 333, 1000/333 = 3 columns, and since 3 < 3.003 a
            // fourth column is added.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }
            // The size is recomputed so the columns fill the width exactly: 1000/4 = 250 pixels in
            // the example above.
            thumbnailSize = (display.getWidth() / columnCount);
            // Valid here because the number of photos does not change while the screen is shown.
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this);
            if (layoutType == 1) {
                // Spacing is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
        }

        // Display advertisement
        // --------------------------------------------------------------
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads the advertisement into the contentAdLayout container of the layout.
        AdLoader.loadAd(this, adLayout);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // grantResults is empty when the request was cancelled, so the length is checked
                // before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingPosition);
                }
                break;
            }
            default:
                // Other request codes are left to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();

    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void setContentView() {
        // The layout must provide the views with ids recycler and contentAdLayout that onCreate
        // looks up.
        setContentView(R.layout.photo_index_main);
    }

    /**
      * Adapter which returns the individual cells displayed
      * on the thumbnail grid.
      */
    public final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Loaded once in the constructor; its length is the item count, and each entry is an asset
         * filename.
         */
        String[] photoFiles;
        int photoArrayId = R.array.Gallery107469_photo_index_files;
        /**
         * Initialised when the adapter is built, using the outer activity's resources.
         */
        Resources resources = getResources();
        private final LayoutInflater inflater;
        /**
         * A shared cache obtained through ThumbnailCache.getInstance with the adapter's context.
         */
        private ThumbnailCache imageCache = null;
        private Context context;

        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            /**
             * Stays null if the entry layout has no view with id thumbnail; binding then skips the
             * image.
             */
            ImageView thumbnail = null;

            public PhotoViewHolder(View objectView) {
                super(objectView);
                // Taps are always handled; the context menu is registered only when at least one
                // menu action is enabled.
                objectView.setOnClickListener(this);
                if (wallpaperSupported || shareEnabled)
                    objectView.setOnCreateContextMenuListener(this);
                thumbnail = objectView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Makes every thumbnail a square of the size computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }


            /**
             * Opens a new image detail view when the user clicks on a thumbnail in the index grid.
             */
            @Override
            public final void onClick(final View v) {
                // The holder's current position is passed to the detail view.
                int index = this.getAdapterPosition();
                try {
                    // The detail activity is looked up by class name; if it cannot be found, the
                    // tap does nothing.
                    Class cls = Class.forName("pedicure.galeria.Gallery107469_Content");
                    Intent intent = new Intent(Gallery107469.this, cls);
                    // CLEAR_TOP brings an existing instance of the detail activity forward and
                    // closes the activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", index);
                    // The intent is started through IntentLauncher, not with startActivity
                    // directly.
                    IntentLauncher.launch(Gallery107469.this, intent);
                } catch (ClassNotFoundException e) {
                    return;
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                // The adapter position is used as the ID of the menu items
                int position = this.getAdapterPosition();

                // Items are added only for enabled actions; if both were disabled, this listener
                // would not have been registered.
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperSupported) {
                    // Group 1 means wallpaper. The item id carries the position back to
                    // onContextItemSelected.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        public PhotoAdapter(Context context) {
            this.context = context;
            // Stored but not used when views are created; onCreateViewHolder inflates with the
            // parent's context instead.
            this.inflater = LayoutInflater.from(context);

            // Initialize image cache
            imageCache = ThumbnailCache.getInstance(context);

            // Initialize the assets that will be displayed when the adapter is
            // connected to an AdapterView
            photoFiles = resources.getStringArray(photoArrayId);
        }

        /**
         * Return the size of your dataset (invoked by the layout manager)
         */
        @Override
        public final int getItemCount() {
            // One grid cell for each entry in the index array.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder, so the cast always succeeds.
            final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder != null) {
                if (viewHolder.thumbnail != null) {
                    // Reset image state and rebuild with photo
                    String fullPath = "Gallery107469/gallery_683101_526938_107469/" + photoFiles[position];
                    // A new load task is created on every bind and handed to the cache.
                    ThumbnailLoadTask task = new ThumbnailLoadTask(viewHolder.thumbnail, fullPath);
                    // The tag records the path this view is waiting for. It is cleared below when
                    // the cache returns a bitmap immediately, so a non-null tag means the image is
                    // still pending.
                    viewHolder.thumbnail.setTag(fullPath);
                    // If a drawable is returned it is shown at once. If null is returned, this
                    // code leaves the recycled view's previous image in place.
                    BitmapDrawable backgroundDrawable = imageCache.getBitmap(fullPath, task);
                    if (backgroundDrawable != null) {
                        viewHolder.thumbnail.setImageDrawable(backgroundDrawable);
                        viewHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View objectView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(objectView);
        }
    }

    /**
     * Listens for the system's ACTION_WALLPAPER_CHANGED broadcast, using the filter set up in
     * onCreate.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Reports success only for a change this activity started through setStream, then
            // clears the flag so each such change shows one toast.
            if (wallpaperInProgress) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperInProgress = false;
            }
        }

    };

}
