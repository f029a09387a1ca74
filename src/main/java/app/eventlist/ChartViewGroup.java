package app.eventlist;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Child view access, entry opening, current time, edit mode and a delete listener for a chart view
 * group.
 */
public interface ChartViewGroup {

    public View getChildView(int viewId);


    public void clickItem(View view, int position);


    public int getListPositionForView(View child);


    public void openEntry(int position, int code);


    public void addOverlayView(View v);


    public View getListChildAt(int index);


    public boolean animateViews(View viewToMove, View endView, View midView, View bottomView, TranslateAnimation anim);


    public void setCurrentTime(long timeMillis);


    public boolean setEditable(boolean b);

    public void setDeleteListener(DeleteCallback listener);

    public void setPointFillX(double v);

}
