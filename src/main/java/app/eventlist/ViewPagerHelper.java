/*
 * Wires a dialog's two arrow views to a pager. A click moves one page back or forward, and a
 * page-change listener hides each arrow at its end.
 */
package app.eventlist;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.hk.R;

/**
 * Joins a dialog's left and right arrows (navigationLeft, navigationRight) to its pager: they turn
 * the pages and show only where there is a page to turn to.
 */
public class ViewPagerHelper {
    public static void configure(final ViewPager pager, Dialog dialog, final int pageCount, Context context) {
        final View left = dialog.findViewById(R.id.navigationLeft);
        final View right = dialog.findViewById(R.id.navigationRight);
        left.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() - 1));
        right.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        ViewPager.SimpleOnPageChangeListener arrows = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                left.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                // pageCount comes from the caller and must match the adapter; e.g. with 3 pages,
                // position 2 hides the right arrow and position 0 hides the left.
                right.setVisibility(position < pageCount - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        };
        pager.addOnPageChangeListener(arrows);
        // Calling the listener once directly sets the arrows for the starting page, because no
        // selection event fires until the page changes.
        arrows.onPageSelected(pager.getCurrentItem());
    }
}
