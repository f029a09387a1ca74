/*
 * Keeps one TextView as an overlay card on the chart view group. It is parked at y -600 until show
 * places it over a header row. show copies the header's size and turns its window position into
 * coordinates of the overlay's parent. moveTo lets the caller slide the card, and hide and reset
 * park it again.
 */
package app.eventlist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.soltetix.contour.hk.R;

/**
 * The day card that floats over the readings list: when a day's header row reaches the top, it
 * shows the title of the day scrolled into and follows the row until the next one takes over.
 */
public class IndicatorController {
    /**
     * Offset from the overlay's parent to the header's own parent, so positionY plus a row's y
     * gives the card's y over that row.
     */
    public float positionY;
    private final TextView card;

    public IndicatorController(Context context, ChartViewGroup chart) {
        card = new TextView(context);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundColor(context.getResources().getColor(R.color.list_item_bg));
        card.setTextColor(context.getResources().getColor(R.color.chart_label));
        card.setY(-600);
        chart.addOverlayView(card);
    }

    /** Shows the message over the header row at the top of the list. */
    public void show(View header, int position, boolean scrollDown, String message) {
        setText(message);
        card.setMinimumWidth(header.getWidth());
        card.setMinimumHeight(header.getHeight());
        int[] location = new int[2];
        header.getLocationInWindow(location);
        int[] parent = new int[2];
        ((View) card.getParent()).getLocationInWindow(parent);
        card.setX(location[0] - parent[0]);
        positionY = location[1] - parent[1] - header.getY();
        moveTo(positionY + header.getY());
    }

    public void moveTo(float y) {
        card.setY(y);
    }

    public void hide(boolean scrollDown) {
        card.setY(-600);
    }

    public void setText(String text) {
        card.setText(text);
    }

    public void reset() {
        card.setY(-600);
    }
}
