/*
 * Hides the hosting activity's search state and overlay on every touch, and while its layout is in
 * the open state turns a down or move touch into a cancel and animates the layout to the closed
 * state.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

public class SearchExpandableList extends ExpandableListView {
    private AddnewActivity activity;

    public SearchExpandableList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be inflated inside AddnewActivity, otherwise this cast throws ClassCastException.
        activity = (AddnewActivity)context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        activity.updateSearchState(false);
        activity.overlayView.setVisibility(View.GONE);

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // While in the open state, cancel this touch and switch to the closed state
            if (activity.currentState == activity.openState) {
                // The list then handles this gesture as cancelled rather than as a tap or scroll.
                event.setAction(MotionEvent.ACTION_CANCEL);
                activity.stateLayout.transitionBetween(activity.startState,activity.closedState);
                // Later touches then pass through unchanged, since the state is no longer open.
                activity.currentState = activity.closedState;
            }
        }

        return super.onTouchEvent(event);
    }
}
