/*
 * A FrameLayout that, when constructed, inflates the submenu_container layout into itself through
 * the system LayoutInflater, so that layout's views become its children.
 */
package app.whisk;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.soltetix.contour.hk.R;

public class SubmenuContainerView extends FrameLayout {
    private LayoutInflater inflater;

    public SubmenuContainerView(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.submenu_container, this);
    }
}
