/*
 * Screens subclass this and fill in its abstract hooks. onCreate sets their layout and configures
 * the action bar from isToolbarEnabled and isParentReachable. onPostCreate reads the toolbar
 * colours from the theme and passes them to onToolbarSwatchReady. onOptionsItemSelected turns the
 * home button into Up navigation. NavigationHelper decides reachability from the same parent class
 * names that a screen reports.
 */
package pedicure.galeria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * titles the action bar, hands the toolbar's colours to the screen and navigates Up to the parent
 * screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the action bar is fetched, so an action bar that the hook sets
        // up is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when a parent can be reached, matching what
                // onOptionsItemSelected will act on.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colours are known once the theme is applied and the screen has built its
        // views: the primary colour wraps the toolbar, the toolbar theme's accent goes on it.
        int wrapperColor = ThemeUtils.getColor(getTheme(), R.attr.colorPrimary, -1);
        // A resolved id of 0 means the theme names no toolbar theme, and the accent then falls
        // back to -1 as well.
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        int accentColor = toolbarThemeResId != 0
                ? ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), -1) : -1;
        // The window background takes the primary colour only for screens that opt in, and only
        // when the theme had one.
        if (getHandleCustomWindowColor() && wrapperColor != -1) {
            getWindow().getDecorView().setBackgroundColor(wrapperColor);
        }
        onToolbarSwatchReady(wrapperColor, accentColor);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the toolbar's colours are known; -1 stands for a colour the theme lacks. */
    protected void onToolbarSwatchReady(int wrapperColor, int toolbarAccentColor) {
    }

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Lets a screen that inflated its own items finish the options menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home presses on a screen without a reachable parent fall through to the default handling
        // at the end.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                // A detail screen was opened from its parent: going back shows that same screen.
                finish();
                return true;
            }
            try {
                // The first parent class name is the target. CLEAR_TOP brings back an instance of
                // it already in the task and closes the screens above it, instead of stacking a
                // new copy.
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                // An unknown class name leaves the press unhandled and the screen open.
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen, other than itself, to go Up to. */
    public static class NavigationHelper {
        /**
         * @param navigationStyle the app's navigation style; "material" shows Up in the action bar.
         */
        public boolean canReachParent(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A missing, empty or blank first entry means there is no parent.
            if (parents == null || parents.length == 0 || parents[0] == null || parents[0].length() == 0) {
                return false;
            }
            try {
                // A screen that names its own class as parent counts as unreachable, so Up never
                // just reopens the same screen.
                return Class.forName(parents[0]) != activity.getClass();
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
