/*
 * Launches the activity named by the screen property through Host and prints its title, its
 * recycler's row count and the visible text of its view tree. It then draws the decor view into an
 * ARGB bitmap and writes it out as a PNG.
 */
package pedicure.galeria;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on the launcher screen named by -Dscreen (Gallery107469 or Radio193846) under
 * Robolectric, playing the host's part, prints what the screen shows and writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The value is appended to the package name, so it must be a simple class name in
        // pedicure.galeria; Class.forName throws for an unknown name and asSubclass throws for a
        // class that is not an Activity.
        String screen = System.getProperty("screen", "Gallery107469");
        Activity activity = new Host().launch(Class.forName("pedicure.galeria." + screen)
                .asSubclass(Activity.class)).get();
        System.out.println("Screen: " + activity.getTitle());
        // Every screen run this way must have a view with id recycler and an adapter set on it, or
        // the next line throws a NullPointerException.
        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("Rows: " + list.getAdapter().getItemCount());
        print(activity.getWindow().getDecorView(), "  ");
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a zero width or height, so the decor
        // view must already be laid out by the time launch returns.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must exist or this
        // throws FileNotFoundException.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE ends the walk for its whole subtree,
     * and the indent is passed on unchanged, so every printed line has the same prefix whatever
     * its depth.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty text takes precedence over the content description; an empty TextView falls
        // back to its description, and a view with neither prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
