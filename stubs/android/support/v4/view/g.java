/*
 * Stand-in for the support library's menu-item helper under the shrunk name the app's code calls;
 * no package serves that name. It hands on to the real MenuItemCompat: the refresh item carries a
 * progress view, shown while the item's action view is expanded.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Hides the item's progress view. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Shows the item's progress view. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
