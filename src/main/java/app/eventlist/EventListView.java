/*
 * Shows reading and event rows in a scrolling list and keeps a chart group's pill marker and
 * indicator in step with whichever row sits at the top. While the user scrolls, onScroll notices
 * when the top row changes. stopAnimation then releases the old row and startAnimation binds the
 * new one, while moveSwipe drags the bound marker as the same row slides. selectedPosition and
 * lastSelectedPosition are shared by onScroll, onScrollStateChanged and setSelectionFromTop, with
 * -1 meaning no row is bound. Row clicks toggle expanded details, touches close an open delete
 * button, and the position resolver from setEventListListener is read whenever a pill row is bound
 * or moved.
 */
package app.eventlist;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.analytics.AnalyticsTracker;
import app.entry.AppSettings;
import app.entry.EventRecord;
import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.editview.DeleteTableViewRow;
import com.soltetix.contour.hk.R;

import java.util.Vector;

/**
 * Acts as its own item-click and scroll listener: init registers this instance for both, so no
 * outside listener is needed for the marker logic to run.
 */
public class EventListView extends ListView implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        DeleteTableViewRow.OnDeleteTouchListener, BondingCallback {
        private Context context;
    private ChartViewGroup chartGroup;
    DeleteCallback deleteListener;
    /**
     * Adapter position of the row currently bound to the marker or indicator, or -1 when none is
     * bound.
     */
    private int selectedPosition;
    TranslateAnimation slideAnimation;
    boolean listSwiped;
    View midView;
    View bottomView;
    View endView;
    View animatedView;
    private PillMarker swipeController;
    private IndicatorController indicatorController;
    /**
     * First visible position seen by the previous onScroll call, compared with the new one to
     * decide whether to speak the scrolling announcement.
     */
    private int previousFirstVisible;
    /**
     * Static, so it is shared by every instance; it is cleared the first time a down-arrow hint is
     * found and hidden during a scroll.
     */
    public static boolean showDownArrowHint = true;
    public static boolean needsRefresh;
    private TextToSpeech textToSpeech;
    /**
     * Last state passed to onScrollStateChanged; onScroll only rebinds or moves the marker while
     * this is not idle, so layout-driven scroll callbacks at rest leave the binding alone.
     */
    private int scrollState;
    private PositionResolver positionResolver;

    public EventListView(Context context, ChartViewGroup chartGroup) {
        super(context);
        this.context = context;
        this.chartGroup = chartGroup;

        // Get and store the device's touch slop value. This allows us to
        // distinguish between a possible scroll and an intentional drag.
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        init();
    }

    /**
     * Called from onScroll when the top row has not changed, with that row's Y offset, which goes
     * negative as the row slides up. For pill rows the offset is added to the marker's anchor
     * height: anchor 40 and offset -50 give -10, which is below zero, so the row is released
     * through stopAnimation as a downward scroll. Indicator rows follow the same rule using the
     * indicator's Y position. Any exception, including a failed cast or an unset resolver, is
     * swallowed and only logged in debug builds.
     */
    private void moveSwipe(int currentScrollY) {
        boolean hide = false;
        try {
            ReadingEntry selectedReading = (ReadingEntry)getAdapter().getItem(selectedPosition);
            if (selectedReading != null ) {
                switch(selectedReading.getType()) {
                    case 0:
                    case 3:
                        // Only readings of type 0 or 1 drive the pill; other readings in these
                        // rows leave the marker where it is.
                        if (selectedReading.getReading().getReadingType() == 0 || selectedReading.getReading().getReadingType() == 1) {
                            Point readingPosition = positionResolver.getPointFor(selectedReading.getPosition());
                            swipeController.updateDrag(swipeController.anchorHeight + currentScrollY, readingPosition);
                            if(swipeController.anchorHeight + currentScrollY < 0){
                                hide = true;
                            }
                        }
                     break;
                    case 1:
                        indicatorController.moveTo(indicatorController.positionY + currentScrollY);
                        if(indicatorController.positionY + currentScrollY < 0) {
                            hide = true;
                        }
                     break;
                }

                if(hide) {
                    stopAnimation(selectedPosition, true);
                }
            }
        }  catch (Exception e) {
            if (AppLog.debugEnabled) {
                e.printStackTrace();
                AppLog.error("doAnimate", "Event is NULL !!");
            }
        }
    }
    private int touchSlop;
    /**
     * Adapter position of the row bound before the current one; -1 until a row has been bound or
     * after a reset at the top.
     */
    private int lastSelectedPosition = -1;
    private boolean hasPendingSwipe = false;
    private float downX = 0f;
    private float downY = 0f;

    private void init() {
        // Both controllers are built before any listener is registered, because every scroll
        // callback reaches into them.
        swipeController = new PillMarker(context, chartGroup);
        indicatorController = new IndicatorController(context, chartGroup);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        setVerticalScrollBarEnabled(true);
        setOnItemClickListener(this);
        setOnScrollListener(this);
        // A fully transparent divider, so rows sit together with no visible line between them.
        setDivider(new ColorDrawable(0x00000000));
        // Starts unbound, so the first scroll that moves the top row always counts as a change.
        selectedPosition = -1;

        // Text to speech used for the accessibility scrolling announcement.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
            }
        });
    }

    /** The speech engine is released with the list, when its screen goes. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (textToSpeech != null)
            textToSpeech.shutdown();
        // Nulling the field makes the null check in onScroll skip speech for any scroll callback
        // that arrives after detach.
        textToSpeech = null;
    }

    /**
     * Recomputes the drag origin from the pill in the first attached child on every scroll. The
     * pill's on-screen Y minus the wrapper's top gives the origin, then half the pill size is
     * added to reach its centre. For example, a pill at screen (100, 300) sized 40 by 20 in a
     * wrapper whose top is -30 gives rel_top 330 and an origin of (120, 340). Nothing changes when
     * the marker is disabled, the list is empty or the row has no pill.
     */
    private void updatePillPosition() {
        if (swipeController.isEnabled() && getChildCount() > 0) {
            View wrapper = getChildAt(0);
            int[] coords = new int[2];
            View box = wrapper.findViewById(R.id.pill);
            if (box != null) {
                box.getLocationOnScreen(coords);
                // Subtract wrapper top
                int rel_top = coords[1] - wrapper.getTop();
                swipeController.setDragOrigin(coords[0] + box.getWidth() / 2, rel_top + box.getHeight() / 2);
            }
        }
    }

    /**
     * An empty list counts as at the top; otherwise this is true only when the first attached
     * child's top edge lines up exactly with the list's top edge.
     */
    private boolean isAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        return (getChildAt(0).getTop() == 0);
    }

    /**
     * Binds the row now at the top according to its entry type. Pill rows with readings of type 0
     * or 1 move the chart time, resolve the reading's point and hand everything to the pill
     * marker. Indicator rows (type 1) show the indicator with a title taken from the neighbouring
     * row in the scroll direction. Type 4 rows only forward their timestamp. Other types do
     * nothing, and exceptions are logged and swallowed.
     */
    private void startAnimation(int position, View view, boolean scrollDown) {

        try {
            ReadingEntry entry = (ReadingEntry) getAdapter().getItem(position);
            if (entry != null) {
                String message = null;
                switch (entry.getType()) {
                    case 0:
                    case 3:
                        if (entry.getReading().getReadingType() == 0 || entry.getReading().getReadingType() == 1) {
                            this.chartGroup.setCurrentTime(entry.getReading().getTimestamp());
                            Point readingPosition = positionResolver.getPointFor(entry.getPosition());
                            swipeController.bindReading(view, position, scrollDown, entry, readingPosition, entry.getType());

                            // When scrolling up, the chart fill must stop at the nearest earlier
                            // event, so the code walks back through rows until it finds one of
                            // type 0 or 3. For example, from position 7 with rows 6 and 5 of other
                            // types and row 4 of type 0, row 4's event record supplies the fill X.
                            // An entry whose own position is 0 has no earlier event, so the fill
                            // is reset to -1.0.
                            if( scrollDown==false) /* for the up scroll only */
                            {
                                if (entry.getPosition() > 0) {
                                    ReadingEntry previous = (ReadingEntry) getAdapter().getItem(position - 1);
                                    if (previous != null) {
                                        int j = position - 2;
                                        while (!(previous.getType() == 0 || previous.getType() == 3))  //keep checking  till it reaches  Events
                                        {
                                            previous = (ReadingEntry) getAdapter().getItem(j);
                                            j = j - 1;
                                        }
                                        EventRecord record = AppContext.getInstance().getEvent(previous.getPosition());
                                        this.chartGroup.setPointFillX(record.getPointX());
                                    }
                                } else {
                                    this.chartGroup.setPointFillX(-1.0); // reset
                                }
                            }
                        }else {
                            this.chartGroup.setCurrentTime(entry.getReading().getTimestamp());
                        }
                        break;
                    case 1:
                        // The neighbour is the next row when scrolling down and the previous row
                        // when scrolling up, or null at either end of the adapter; with no
                        // neighbour the indicator is not shown at all.
                        ReadingEntry neighbour;
                        if (scrollDown) {
                            if (position + 1 >= getAdapter().getCount()) {
                                neighbour = null;
                            } else {
                                neighbour = (ReadingEntry) getAdapter().getItem(position + 1);
                            }
                        } else {
                            if (position <= 0) {
                                neighbour = null;
                            } else {
                                neighbour = (ReadingEntry) getAdapter().getItem(position - 1);
                            }
                        }
                        if (neighbour != null) {
                            // A neighbour with a non-negative position gives an event title, a
                            // type 4 neighbour gives a date title, and any other neighbour leaves
                            // the message null.
                            if (neighbour.getPosition() >= 0) {
                                message = AppContext.getInstance().getEventTitleAt(neighbour.getPosition());
                            } else if (neighbour.getType() == 4) {
                                message = AppContext.getInstance().getDateTitle(neighbour.getTimestamp());
                            }
                            indicatorController.show(view, position, scrollDown, message);
                        }
                        break;
                    case 4:
                        // Do not forward time to indicator when the entry is first in the list
                        if (position > 0) {
                            long timeStamp = entry.getTimestamp();
                            this.chartGroup.setCurrentTime(timeStamp);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            AppLog.error("startAnimation", " event is NULL !!");
            if (AppLog.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /** Closes an opened delete action view on the screen */
    public void dismissOpenDelete(MotionEvent event) {
        AppSettings appSettings = AppSettings.getInstance();
        if (appSettings.isDeleteActive()) {
            // Turns the caller's event into a cancel, so the super.onTouchEvent call that follows
            // in onTouchEvent does not start a click or scroll while a delete button is open.
            event.setAction(MotionEvent.ACTION_CANCEL);
            // hide the open delete view of the row, if it is on screen
            int position = appSettings.getOpenedRow() - (getFirstVisiblePosition() - getHeaderViewsCount());
            View openDeleteWrapper = getChildAt(position);
            if (openDeleteWrapper != null) {
                DeleteTableViewRow openDeleteRow = (DeleteTableViewRow) openDeleteWrapper
                        .findViewById(R.id.deleteBtnTxtView);
                if (openDeleteRow != null) {
                    openDeleteRow.hideDelete();
                }
            }
        }
    }

    /**
     * Runs the default item click handling for a row and logs the click.
     *
     * @param view The view where the click event took place
     * @param position The position of the view in the adapter
     */
    public void doDefaultItemClick(View view, int position) {
        executeClick(view, position);
        AppLog.info("APPROACH5", " EventList : " + view + " position " + position);
        // The same text also goes to the service callbacks' message log, so item clicks show up
        // there as well as in the local log.
        AppContext.getInstance().getServiceCallbacks()
                .logMessage(5, "ANDROID", 23,
                        "EventList.doDefaultItemClickEvents()  view : " + view + " position " + position);
    }

    /**
     * Toggles the expanded state of a type 0 or 3 row; other types and missing entries are
     * ignored. The row view is looked up through the chart group by adapter position, and the view
     * argument is used only in the log line. The entry's flag records the expanded state: opening
     * shows the details, hides the icon list and sends an analytics event, and closing does the
     * reverse. The row background then follows the new state.
     */
    public void executeClick(View view, int position) {
        AppLog.debug("APPROACH5", "doExecuteClick : position " + position + " view :  " + view);
        ReadingEntry entry = (ReadingEntry) getAdapter().getItem(position);
        if (entry == null) {
            return;
        }
        if (entry.getType() == 0 || entry.getType() == 3) {
            View childView = this.chartGroup.getListChildAt(position);
            LinearLayout left = (LinearLayout) childView.findViewById(R.id.l_d_add_more);
            View details = childView.findViewById(R.id.details);
            LinearLayout markerIconList = (LinearLayout) childView.findViewById(R.id.icon_list);
            boolean isOpening = !entry.isFlagged();
            if (entry.isFlagged()) {
                details.setVisibility(View.GONE);
                markerIconList.setVisibility(View.VISIBLE);
                entry.setFlagged(false);
            } else {
                details.setVisibility(View.VISIBLE);
                markerIconList.setVisibility(View.GONE);
                AnalyticsTracker.trackEvent(context, "ListView", "ExpandCell", null);
            }

            // Toggle the expanded state
            entry.setFlagged(isOpening);

            // The listener is told only after the flag is set, so it sees the row's new expanded
            // state.
            if (deleteListener != null) {
                deleteListener.onRowToggled(position);
            }

            if (entry.isFlagged()) {
                childView.setBackgroundColor(getResources().getColor(R.color.list_details_bg));
            } else {
                childView.setBackgroundColor(getResources().getColor(R.color.list_item_bg));
            }
        }
    }

    // method to set animatable view from calling class to here
    public void setAnimationViews(View viewToMove, View endView, View midView,
                                  View bottomView, TranslateAnimation slideAnimation) {
        this.animatedView = viewToMove;
        this.endView = endView;
        this.midView = midView;
        this.bottomView = bottomView;
        this.slideAnimation = slideAnimation;
    }

    /**
     * OnItemClickListener event handler function. Expands or collapses the details of the clicked row.
     *
     * @param parent the {@link AdapterView} where the click happened.
     * @param view the view that was clicked within the ListView
     * @param position the position of the view in the list
     * @param id the row id of the item that was clicked
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        executeClick(view, position);
    }

    /** onScroll method will override the default scroll listener to update the card indicator location */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Announce scrolling when accessibility is enabled
        AppLog.info("APPROACH5" ," onScroll start ");
        // Either direction of movement in the first visible position triggers the same
        // announcement. QUEUE_FLUSH drops any announcement still queued, so fast scrolling does
        // not build up a backlog of speech.
        if (MainActivity.accessibilityEnable(context) && textToSpeech != null) {
            if (previousFirstVisible < firstVisibleItem) {
                textToSpeech.speak(context.getString(R.string.COMM_scrollingvoice), TextToSpeech.QUEUE_FLUSH, null);
            }
            if (previousFirstVisible > firstVisibleItem) {
                textToSpeech.speak(context.getString(R.string.COMM_scrollingvoice), TextToSpeech.QUEUE_FLUSH, null);
            }
        }

        previousFirstVisible = firstVisibleItem;

        // Called on every scroll callback, including callbacks at rest, so any delete state the
        // listener holds is closed as soon as the list moves.
        if( deleteListener != null ) {
            deleteListener.onDeleteCompleted(true);
        }
        updatePillPosition();

        boolean scrollDown = true;

        if( scrollState != SCROLL_STATE_IDLE ) {
            if( selectedPosition != firstVisibleItem ) {
                boolean stillVisible = true;
                // If a reset at the top cleared selectedPosition but the row that was last bound
                // is back on top, it is treated as still bound and only rebound. Otherwise the
                // scroll direction comes from comparing positions: last 3 and new top 4 means
                // down, so row 3 is stopped as a downward exit. A lastSelectedPosition of -1 makes
                // stopAnimation return at once.
                if( selectedPosition < 0 && lastSelectedPosition == firstVisibleItem ) {
                    stillVisible = true;
                    selectedPosition = firstVisibleItem;
                } else {
                    selectedPosition = firstVisibleItem;
                    stillVisible = false;
                    scrollDown = lastSelectedPosition < firstVisibleItem;
                }
                if( stillVisible == false ) {
                    stopAnimation(lastSelectedPosition, scrollDown);
                }
                // If possible, start animating the selected position
                if(getChildCount() > 0) {
                    View wrapper = getChildAt(0);
                    startAnimation(selectedPosition, wrapper, scrollDown);
                    lastSelectedPosition = selectedPosition;
                }
            } else {
                // Same element: move the active marker along with the row
                if( selectedPosition >= 0 && selectedPosition == firstVisibleItem && getChildCount() > 0 ) {
                    moveSwipe((int)getChildAt(0).getY());
                }
            }
        }

        // While scrolling, any visible down-arrow hint is hidden, and the shared flag is cleared
        // once one is found, so later scrolls skip this search.
        if(showDownArrowHint && scrollState != SCROLL_STATE_IDLE) {
            View v;
            ImageView iv;
            for (int i = 0; i < visibleItemCount; i++) {
                v = getChildAt(i);
                if (v != null){
                    iv = (ImageView)v.findViewById(R.id.downArrow);
                    if (iv != null) {
                        iv.setVisibility(View.INVISIBLE);
                        showDownArrowHint = false;
                    }
                }
            }
        }

        // At either end of the list, update the indicator text from the boundary item.
        if (getAdapter() != null) {
            // At the very top the indicator text comes from the first element of the shared list
            // items. At the very bottom it comes from the second-to-last element: with 10 items
            // that is index 8, and with fewer than 2 items the method returns. These lookups use
            // the app-wide list rather than the adapter.
            if(!view.canScrollVertically(-1)){
                AppContext appContext = AppContext.getInstance();
                Vector<ReadingEntry> listItems =appContext.getListItems();
                ReadingEntry item = listItems.isEmpty() ? null : listItems.firstElement();
                if(item == null){
                    return;
                }
                this.indicatorController.setText(appContext.getEventTitleAt(item.getPointIndex()));
                return;
            } else if(!view.canScrollVertically(1)) {
                AppContext appContext = AppContext.getInstance();
                Vector<ReadingEntry> listItems =appContext.getListItems();
                int size = listItems.size() - 2;
                if(size < 0 || size >= listItems.size())
                    return;
                ReadingEntry item = listItems.get(size);
                if(item == null){
                    return;
                }
                this.indicatorController.setText(appContext.getEventTitleAt(item.getPointIndex()));
            }
        }
    }

    /** onScrollStateChanged method will override the default scroll listener to log end of scrolling interaction */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored first, because onScroll reads it to decide whether to rebind.
        this.scrollState = scrollState;
        if(scrollState == SCROLL_STATE_IDLE) {
            // When scrolling settles at the top with more than one child, row 0's pill is shown
            // and its entry enabled again, but only for readings of type 0 or 1. The marker is
            // then hidden and both positions are cleared, so the next scroll binds from scratch.
            if(isAtTop() && swipeController != null) {
                if(getChildCount() > 1) {
                    View wrapper = getChildAt(0);
                    if (wrapper != null) {
                        View box = wrapper.findViewById(R.id.pill);
                        if( box != null) {
                            ReadingEntry entry = (ReadingEntry) getAdapter().getItem(0);
                            if(entry != null) {
                                if(entry.getReading() != null) {
                                    if (entry.getReading().getReadingType() == 1 ||
                                            entry.getReading().getReadingType() == 0 ) {
                                        box.setVisibility(View.VISIBLE);
                                        entry.setEnabled(true);
                                    }
                                }
                            }
                            swipeController.hideOffscreen();
                            lastSelectedPosition = -1;
                            selectedPosition = -1;                        }
                    }
                }
            }

            // Reaching the end only writes a debug log once the last row's bottom fits within the
            // list height.
            if(getAdapter() != null && getLastVisiblePosition() == getAdapter().getCount() - 1) {

                // The last item is fully shown on screen
                if(getChildAt(getChildCount() - 1).getBottom() <= getHeight()) {
                    AppLog.debug("APPROACH5" ,"onScrollStateChanged(): scroll end reached");
                }
            }
        }
    }

    /**
     * Releases a previously bound row; a negative position, such as the -1 used for none, is
     * ignored. For pill rows, a downward exit sets the chart fill to the leaving event's point X.
     * An upward exit makes the row's pill visible again if the row is still attached, with its
     * child index taken as the position minus the first visible position. Either way the entry is
     * re-enabled and the marker hidden. Indicator rows only hide the indicator in the scroll
     * direction.
     */
    private void stopAnimation(int position, boolean scrollDown) {
        if (position < 0) {
            return;
        }
        try {
            ReadingEntry event = (ReadingEntry) getAdapter().getItem(position);
            if (event != null) {
                switch (event.getType()) {
                    case 0:
                    case 3:
                        if (event.getReading().getReadingType() == 0 || event.getReading().getReadingType() == 1) {
                            if(scrollDown) {
                                EventRecord record = AppContext.getInstance().getEvent(event.getPosition());
                                this.chartGroup.setPointFillX(record.getPointX());
                            } else {
                                View view = getChildAt(position - getFirstVisiblePosition());
                                if (view != null) {
                                    View box = view.findViewById(R.id.pill);
                                    if (box != null) {
                                        box.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            event.setEnabled(true);
                            swipeController.hideOffscreen();
                        }
                        break;
                    case 1:
                        indicatorController.hide(scrollDown);
                        break;
                }
            }
        } catch (Exception e) {
            if (AppLog.debugEnabled) {
                e.printStackTrace();
            }
            // Unlike the other handlers, this failure is logged at info level and sent to the
            // service log even outside debug builds.
            AppLog.info("stopAnimation", "Event is NULL !!");
            AppContext.getInstance().getServiceCallbacks().logMessage(5, "ANDROID", 23,
                    "EventList.stopAnimation() Event is NULL !! ");
        }
    }

    /*** On touch event for the main listview of numbers */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Onscroll, check for movement on the list. All views must be closed on scroll/move (that is not the current
            // one).
            case MotionEvent.ACTION_MOVE:
            // Move falls through to down, so both close any open delete button before the list
            // handles the event.
            case MotionEvent.ACTION_DOWN:
                dismissOpenDelete(event);
                break;
        }

        return super.onTouchEvent(event);
    }

    /** A swipe on a row's pill closes the open delete button. */
    public void onSwipe(MotionEvent event) {
        dismissOpenDelete(event);
    }

    /*** Sets the {@link DeleteCallback} to notify list item has been set open */
    public void setDeleteListener(DeleteCallback listener) {
        deleteListener = listener;
    }

    /**
     * The resolver turns an entry's position into a chart point; moveSwipe and startAnimation need
     * it whenever a pill row is bound or moved.
     */
    public void setEventListListener(PositionResolver pl){
        positionResolver = pl;
    }
    /*** Sets whether a list row has been swiped */
    public void setListSwiped(boolean flag) {
        listSwiped = flag;
    }

    /**
     * After a programmatic jump, the target is recorded as the last selection so the next scroll
     * compares against it, and both the pills and the indicator are reset. selectedPosition is
     * left unchanged.
     */
    @Override
    public void setSelectionFromTop(int position, int y) {
        super.setSelectionFromTop(position, y);
        lastSelectedPosition = position;
        swipeController.resetPills();
        indicatorController.reset();
    }
}
