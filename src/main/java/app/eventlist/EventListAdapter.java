/*
 * Adapts a vector of ReadingEntry items to a ListView with five row kinds, chosen by item type:
 * reading rows in a normal (0) or large (3) layout, title separators (1), a glucose summary panel
 * (2) and a no-readings row (4). getView inflates each kind once and caches its child views in a
 * ViewHolder. It then stores the bound item in the currentItem field and fills the pill, units,
 * meal icon and delete controls before calling bindReadingDetails, which reads that field to fill
 * the expandable detail rows, so the field must be set before that call. Every pill and detail row
 * shares one touch listener: a short release becomes a call to the click listener, which asks the
 * ChartViewGroup to open an entry, and a long rightward drag becomes a swipe on EventListView.
 * Summary figures come from a string map passed to setSummaryData, and pill hit rectangles are
 * handed to DeleteLayoutManager after layout.
 */
package app.eventlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.editview.DeleteTableViewRow;
import com.soltetix.contour.editview.DimensionHelper;
import com.soltetix.contour.hk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import app.entry.AppSettings;
import app.entry.CarbRecord;
import app.entry.CountryInfo;
import app.entry.DeleteLayoutManager;
import app.entry.EventRecord;
import app.entry.ExerciseRecord;
import app.entry.IntPairEntry;
import app.entry.LocationRecord;
import app.entry.MeasurementEntry;
import app.entry.NoteEntry;
import app.entry.ServiceCallbacks;
import app.entry.TextEntry;
import app.entry.ValueHolder;

/**
 * Custom List Adapter for Event List
 *
 */
public class EventListAdapter extends BaseAdapter implements BondingCallback {
    /**
     * Used for inflation, string and resource lookups, resource-id lookups by name and display
     * metrics; bindReadingDetails and the week summary resolve every label through it.
     */
    private Context context;
    /**
     * Held by reference, not copied, so getCount, getItem, getItemViewType and both listeners read
     * whatever the owner has put in it at the moment they run. Positions into this vector are list
     * positions, not the items' own getPosition values.
     */
    private Vector<ReadingEntry> items;
    /**
     * Taken from AppContext when the adapter is built. Only its isUserMajor answer is read here,
     * and that answer decides whether location details can appear at all.
     */
    private ServiceCallbacks serviceCallbacks;

    // interfaces that can perform actions on the activity or change its behaviour
    private ChartViewGroup actionHandler;
    /**
     * Receives onSwipe from handlePillTouch whenever a touch on a pill or detail row counts as a
     * swipe rather than a tap.
     */
    private EventListView swipeHandler;

    /**
     * Obtained once from the context's system service and reused for every row kind that getView
     * inflates.
     */
    private LayoutInflater inflater = null;

    /**
     * Static, so it is shared by every adapter instance and outlives any one list. Nothing in this
     * class sets it back to false.
     */
    public static boolean addMoreRequested = false;
    /**
     * Item currently being bound. getView sets it first to null and then, for a valid position, to
     * the item. bindReadingDetails reads the photo, insulin, carb, exercise, note, location and
     * partner entries from this field rather than from its reading parameter.
     */
    ReadingEntry currentItem = null;

    /**
     * Keys read by bindWeekSummary are "lowhighrangeweek", a list of three integer strings (low,
     * in range, high), and "currentweek", "previousweek", "currentmonth" and "90days", each a list
     * whose index 0 is an average and index 1 a reading count. A missing key counts as zero.
     */
    private HashMap<String, ArrayList<String>> summaryData = new HashMap<String, ArrayList<String>>();

    /**
     * Filled from DimensionHelper.getInstance each time a reading row without HI or LO state is
     * bound.
     */
    private DimensionHelper dimensionHelper;


    /**
     * Singleton source of the "bgunits", "TimeFormat" and "carbUnitString" preferences, of range
     * categories, default meal types, the photo directory and the pill mode.
     */
    private AppContext appContext;

    /**
     * Gate read by showDeleteButton. While false, that method leaves the delete layout as it is,
     * while the explicit GONE calls elsewhere still hide it.
     */
    private boolean deleteButtonsEnabled = true;

    /**
     * Stored by setEditingEnabled.
     */
    private boolean editingEnabled = false;


    /**
     * X positions in the touched view's own coordinates, as MotionEvent.getX reports them. One
     * pair serves every pill and detail row, so a second simultaneous gesture would overwrite the
     * first one's down position.
     */
    private float touchX;
    private float touchDownX;

    /**
     * handler to perform operations on click
     */
    private View.OnClickListener pillClickListener;

    /**
     * touch listener to detect when swipe has been attempted on the pill area
     */
    private View.OnTouchListener pillTouchListener;


    /**
     * Builds both pill listeners once. Every row this adapter binds shares these same two
     * instances, so they read the tapped view and the live items vector instead of capturing a
     * row.
     */
    public EventListAdapter(Context context, Vector<ReadingEntry> items, EventListView callback) {
        appContext = AppContext.getInstance();
        serviceCallbacks = appContext.getServiceCallbacks();
        this.context = context;
        swipeHandler = callback;
        this.items = items;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // actionHandler has not been assigned yet, so this registers the field's initial null.
        // setActionHandler registers the real handler later.
        appContext.setEventView(actionHandler);

        // Maps the tapped view's id to a second argument for actionHandler.openEntry. The row is
        // located through the tapped view's parent, so each pill or detail row must be a direct
        // child of the list row that ChartViewGroup can resolve.
        pillClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // get position of the row from which the selection was done
                int idxInParent = actionHandler.getListPositionForView((View) v.getParent());
                // Local variable that shadows the adapter's currentItem field, so a tap never
                // changes the item that getView and bindReadingDetails are working with.
                ReadingEntry currentItem = null;
                // A negative position, for a view that is not currently in the list, ends the
                // click with no action.
                if (idxInParent >= 0) {
                    currentItem = items.get(idxInParent);
                    // openEntry receives the item's own position, not the child index. The
                    // second argument is chosen by which pill was tapped.
                    int position = currentItem.getPosition();

                    // Ids that have no case here, such as l_d_plane, which the touch listener
                    // still routes to handlePillTouch, fall through the switch and open nothing.
                    int id = v.getId();
                    switch (id) {

                        case R.id.pill:
                            actionHandler.openEntry(position, 1);

                            break;
                        case R.id.l_d_carb0:
                            actionHandler.openEntry(position, 6);
                            break;

                        case R.id.l_d_exercise:
                            actionHandler.openEntry(position, 5);
                            break;

                        case R.id.l_d_note:
                            actionHandler.openEntry(position, 4);
                            break;

                        case R.id.l_d_add_more:
                            // This flag is static and shared by every adapter instance. It is
                            // raised before openEntry runs, so it is already true during that
                            // call.
                            addMoreRequested = true;
                            actionHandler.openEntry(position, 8);
                            break;
                        case R.id.l_d_insulin:

                            actionHandler.openEntry(position, 7);
                            break;

                        case R.id.l_d_photo:

                            actionHandler.openEntry(position, 9);
                            break;

                        case R.id.l_d_location:

                            actionHandler.openEntry(position, 13);
                            break;
                    }
                }
            }
        };

        // Handles the pill and all detail rows. It ignores every other id but still consumes its
        // events.
        pillTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Nine ids are routed to handlePillTouch. This includes l_d_plane, although the
                // click switch has no case for it.
                int id = v.getId();
                switch (id) {
                    case R.id.pill:
                    case R.id.l_d_add_more:
                    case R.id.l_d_carb0:
                    case R.id.l_d_exercise:
                    case R.id.l_d_insulin:
                    case R.id.l_d_location:
                    case R.id.l_d_note:
                    case R.id.l_d_photo:
                    case R.id.l_d_plane:
                        handlePillTouch(v, event);
                        break;

                    default:
                        break;
                }

                // Returning true stops the view's own onTouchEvent, so a touch never runs
                // performClick. A tap reaches pillClickListener only through handlePillTouch on
                // ACTION_UP, while performClick called from elsewhere, such as accessibility,
                // still invokes the click listener directly.
                return true; // consume event and prevent propagation
            }
        };
    }

    /**
     * Listens for a swipe event and raises event to show/hide meal image/ table-view etc.
     */
    private void handlePillTouch(View v, MotionEvent evt) {
        // call the handler with the event so that it can work out what type of event was raised
        switch (evt.getActionMasked()) {
            // Records the starting X that the move and up cases measure against.
            case MotionEvent.ACTION_DOWN:
                touchDownX = evt.getX();
                break;

            // Counts only rightward travel of more than 100 pixels. For example, down at 40 and a
            // move to 150 gives 110 and calls onSwipe. Every further move event past the threshold
            // calls it again, so one drag can raise several swipe calls.
            case MotionEvent.ACTION_MOVE:
                touchX = evt.getX();
                // has the difference exceeded a certain amount ?
                float change = touchX - touchDownX;
                if (change > 100) {
                    swipeHandler.onSwipe(evt);
                }
                break;

            // On release, a travel below 100 pixels is a tap when the app is not locked. Down at
            // 50 and up at 120 gives 70, so the click listener runs. Up at 200 gives 150, so it is
            // a swipe. A leftward drag gives a negative delta and so counts as a tap. While
            // locked, every release goes to onSwipe.
            case MotionEvent.ACTION_UP:
                touchX = evt.getX();
                float delta = touchX - touchDownX;
                // has the difference exceeded a certain amount ? If so, it is raised as a swipe event
                if (!AppSettings.getInstance().isLocked() && delta < 100) {
                    pillClickListener.onClick(v);
                } else {
                    swipeHandler.onSwipe(evt);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Fills the type 2 summary panel from summaryData: the unit captions, the low, in-range and
     * high bar weights and counts, and four averages with reading counts. It then attaches the
     * handler that opens the summary. Any value in the map that is not a number makes parseInt or
     * parseFloat throw.
     */
    private void bindWeekSummary(LinearLayout row) {

        //empty case is for when there are no readings loaded at all
        if (summaryData != null && summaryData.size() > 0) {
            // A "bgunits" of 0 selects the mg and dL captions and 1 selects the mmol and L
            // captions. Any other value leaves the captions as inflated, or as getView set them
            // when the row was created.
            if (appContext.getIntPreference("bgunits") == 0) {
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitTop)).setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitBottom)).setText(context.getString(R.string.comm_dlunit));

                ((OnyxTextView) row.findViewById(R.id.avg_value_unitTop14)).setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitBottom14)).setText(context.getString(R.string.comm_dlunit));

                ((OnyxTextView) row.findViewById(R.id.avg_value_unitTop30)).setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitBottom30)).setText(context.getString(R.string.comm_dlunit));

                ((OnyxTextView) row.findViewById(R.id.avg_value_unitTop90)).setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitBottom90)).setText(context.getString(R.string.comm_dlunit));
            } else if (appContext.getIntPreference("bgunits") == 1) {
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitTop)).setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitBottom)).setText(context.getString(R.string.comm_lunit));

                ((OnyxTextView) row.findViewById(R.id.avg_value_unitTop14)).setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitBottom14)).setText(context.getString(R.string.comm_lunit));

                ((OnyxTextView) row.findViewById(R.id.avg_value_unitTop30)).setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitBottom30)).setText(context.getString(R.string.comm_lunit));

                ((OnyxTextView) row.findViewById(R.id.avg_value_unitTop90)).setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) row.findViewById(R.id.avg_value_unitBottom90)).setText(context.getString(R.string.comm_lunit));
            }

            // low; in range; high counters
            String lowStr, inRangeStr, highStr;
            // All three counts come from the same list, at indexes 0, 1 and 2. If the key is
            // absent, all three default to "0", and the empty string table is never consulted.
            if (summaryData.containsKey("lowhighrangeweek")) {
                lowStr = summaryData.get("lowhighrangeweek").get(0);
            } else
                lowStr = "0";

            if (summaryData.containsKey("lowhighrangeweek")) {
                inRangeStr = summaryData.get("lowhighrangeweek").get(1);
            } else
                inRangeStr = "0";

            if (summaryData.containsKey("lowhighrangeweek")) {
                highStr = summaryData.get("lowhighrangeweek").get(2);
            } else
                highStr = "0";

            // Integer.parseInt accepts only whole-number strings. "12" works, while "12.0" or an
            // empty string throws NumberFormatException and ends the bind.
            int lowRange = Integer.parseInt(lowStr);
            int inRangeSection = Integer.parseInt(inRangeStr);
            int highRangeSection = Integer.parseInt(highStr);


            //If all three values return zero (0)
            float lowWidth = 0;
            float inRangeWidth = 0;
            float highWidth = 0;
            // Splits a fixed 70 weight units in proportion to the counts. For low 2, in range 5
            // and high 3 the sum is 10, giving widths of 14, 35 and 21. When all three are zero,
            // the division is skipped and each width stays 0.
            int allWeightPercentage = lowRange + inRangeSection + highRangeSection;
            if (allWeightPercentage != 0) {
                lowWidth = (((float) lowRange / (float) allWeightPercentage) * 70f);
                inRangeWidth = (((float) inRangeSection / (float) allWeightPercentage) * 70f);
                highWidth = (((float) highRangeSection / (float) allWeightPercentage) * 70f);
            }

            //weighted layout with bar graph, and displaying the number of low, in and high range values
            LinearLayout lw = (LinearLayout) row.findViewById(R.id.low);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lw
                    .getLayoutParams();

            // A base of 10 keeps every bar visible even at a count of 0. With the example above
            // the weights become 24, 45 and 31, a total of 100. With all counts zero each bar gets
            // 10, so the three share the row equally.
            params.weight = lowWidth + 10.0f;
            lw.requestLayout();


            lw = (LinearLayout) row.findViewById(R.id.inrange);
            params = (LinearLayout.LayoutParams) lw.getLayoutParams();

            params.weight = inRangeWidth + 10.0f;
            lw.requestLayout();

            lw = (LinearLayout) row.findViewById(R.id.high);
            params = (LinearLayout.LayoutParams) lw.getLayoutParams();

            params.weight = highWidth + 10.0f;
            lw.requestLayout();

            ((TextView) row.findViewById(R.id.lowPercentage))
                    .setText(lowStr);
            ((TextView) row.findViewById(R.id.inrangePercentage))
                    .setText(inRangeStr);
            ((TextView) row.findViewById(R.id.highPercentage))
                    .setText(highStr);


            //Set Talk Back Below Target
            ((TextView) row.findViewById(R.id.lowPercentage))
                    .setContentDescription(lowStr + context.getString(R.string.comm_belowtarget));
            //Set Talk Back Within Target
            ((TextView) row.findViewById(R.id.inrangePercentage))
                    .setContentDescription(inRangeStr + context.getString(R.string.comm_withintarget));
            //Set Talk Back Above Target
            ((TextView) row.findViewById(R.id.highPercentage))
                    .setContentDescription(highStr + context.getString(R.string.comm_abovetarget));

            // Container layouts for the four average columns. Each receives a spoken description
            // of its value and unit for TalkBack, instead of the separate caption views being
            // read.
            LinearLayout unitLayout = (LinearLayout) row.findViewById(R.id.unitLayout);
            LinearLayout unit14Layout = (LinearLayout) row.findViewById(R.id.unit14Layout);
            LinearLayout unit30Layout = (LinearLayout) row.findViewById(R.id.unit30Layout);
            LinearLayout unit90Layout = (LinearLayout) row.findViewById(R.id.unit90Layout);
            // Log level 5 with tag "ANDROID" and code 23, the same arguments getView uses for its
            // row messages.
            AppContext.getInstance().getServiceCallbacks().logMessage(5, "ANDROID", 23, "EventListAdapter.createMyWeekSummary() lowStr : " + lowStr + " inrangeStr : " + inRangeStr + " highStr : " + highStr);

            // Index 0 of "currentweek" is the average shown in the first column, which getView
            // labels as the past 7 days. Index 1 is the reading count shown beside it.
            float currentWeek;
            if (summaryData.containsKey("currentweek")) {
                String currentWeekStr = summaryData.get("currentweek").get(0);
                currentWeek = Float.parseFloat(currentWeekStr);
            } else {
                currentWeek = 0;
            }

            // An average of exactly 0, whether stored or caused by a missing key, shows "-".
            // TalkBack then reads only the unit wording and no number.
            if (currentWeek != 0) {
                String currentWeekText = BlurUtil.formatGlucose(
                        currentWeek, appContext.getIntPreference("bgunits"));
                ((TextView) row.findViewById(R.id.avg_value)).setText(currentWeekText);
                //Set Talk Back 7 Days
                if (appContext.getIntPreference("bgunits") == 0) {
                    unitLayout.setContentDescription(currentWeekText + context.getString(R.string.COMM_mgvoicetxt));
                } else if (appContext.getIntPreference("bgunits") == 1) {
                    unitLayout.setContentDescription(currentWeekText + context.getString(R.string.COMM_mmolvoicetxt));
                }
            } else {
                ((TextView) row.findViewById(R.id.avg_value)).setText("-");
                //Set Talk Back 7 Days
                if (appContext.getIntPreference("bgunits") == 0) {
                    unitLayout.setContentDescription(context.getString(R.string.COMM_mgvoicetxt));
                } else if (appContext.getIntPreference("bgunits") == 1) {
                    unitLayout.setContentDescription(context.getString(R.string.COMM_mmolvoicetxt));
                }
            }
            ((TextView) row.findViewById(R.id.num_reading)).setText(summaryData.containsKey("currentweek") ? summaryData.get("currentweek").get(1) : "0");

            // Index 0 of "previousweek" fills the second column, which getView labels with 14
            // days. Index 1 gives num_reading_14.
            float previousWeek;
            if (summaryData.containsKey("previousweek")) {
                String previousWeekStr = summaryData.get("previousweek").get(0);
                previousWeek = Float.parseFloat(previousWeekStr);
            } else {
                previousWeek = 0;
            }


            if (previousWeek != 0) {
                ((TextView) row.findViewById(R.id.avg_value_14)).setText(BlurUtil.formatGlucose(
                        previousWeek, appContext.getIntPreference("bgunits")));
                if (appContext.getIntPreference("bgunits") == 0) {
                    unit14Layout.setContentDescription(BlurUtil.formatGlucose(previousWeek, appContext.getIntPreference("bgunits")) + context.getString(R.string.COMM_mgvoicetxt));
                } else if (appContext.getIntPreference("bgunits") == 1) {
                    unit14Layout.setContentDescription(BlurUtil.formatGlucose(previousWeek, appContext.getIntPreference("bgunits")) + context.getString(R.string.COMM_mmolvoicetxt));
                }
            } else {
                ((TextView) row.findViewById(R.id.avg_value_14)).setText("-");
                if (appContext.getIntPreference("bgunits") == 0) {
                    unit14Layout.setContentDescription(context.getString(R.string.COMM_mgvoicetxt));
                } else if (appContext.getIntPreference("bgunits") == 1) {
                    unit14Layout.setContentDescription(context.getString(R.string.COMM_mmolvoicetxt));
                }
            }
            ((TextView) row.findViewById(R.id.num_reading_14)).setText(summaryData.containsKey("previousweek") ? summaryData.get("previousweek").get(1) : "0");

            // Index 0 of "currentmonth" fills the third column, which getView labels with 30 days.
            float currentMonth;
            if (summaryData.containsKey("currentmonth")) {
                String currentMonthStr = summaryData.get("currentmonth").get(0);
                currentMonth = Float.parseFloat(currentMonthStr);
            } else {
                currentMonth = 0;
            }

            if (currentMonth != 0) {
                ((TextView) row.findViewById(R.id.avg_value_30)).setText(BlurUtil.formatGlucose(
                        currentMonth, appContext.getIntPreference("bgunits")));
                if (appContext.getIntPreference("bgunits") == 0) {
                    unit30Layout.setContentDescription(BlurUtil.formatGlucose(currentMonth, appContext.getIntPreference("bgunits")) + context.getString(R.string.COMM_mgvoicetxt));
                } else if (appContext.getIntPreference("bgunits") == 1) {
                    unit30Layout.setContentDescription(BlurUtil.formatGlucose(currentMonth, appContext.getIntPreference("bgunits")) + context.getString(R.string.COMM_mmolvoicetxt));
                }
            } else {
                ((TextView) row.findViewById(R.id.avg_value_30)).setText("-");
                if (appContext.getIntPreference("bgunits") == 0) {
                    unit30Layout.setContentDescription(context.getString(R.string.COMM_mgvoicetxt));
                } else if (appContext.getIntPreference("bgunits") == 1) {
                    unit30Layout.setContentDescription(context.getString(R.string.COMM_mmolvoicetxt));
                }
            }

            ((TextView) row.findViewById(R.id.num_reading_30)).setText(summaryData.containsKey("currentmonth") ? summaryData.get("currentmonth").get(1) : "0");


            // Index 0 of "90days" fills the fourth column, labelled with 90 days. As in the other
            // columns, 0 displays "-".
            float ninetyDays;
            if (summaryData.containsKey("90days")) {
                String ninetyDaysStr = summaryData.get("90days").get(0);
                ninetyDays = Float.parseFloat(ninetyDaysStr);
            } else {
                ninetyDays = 0;
            }

            if (ninetyDays != 0) {
                ((TextView) row.findViewById(R.id.avg_value_90)).setText(BlurUtil.formatGlucose(
                        ninetyDays, appContext.getIntPreference("bgunits")));
                if (appContext.getIntPreference("bgunits") == 0) {
                    unit90Layout.setContentDescription(BlurUtil.formatGlucose(ninetyDays, appContext.getIntPreference("bgunits")) + context.getString(R.string.COMM_mgvoicetxt));
                } else if (appContext.getIntPreference("bgunits") == 1) {
                    unit90Layout.setContentDescription(BlurUtil.formatGlucose(ninetyDays, appContext.getIntPreference("bgunits")) + context.getString(R.string.COMM_mmolvoicetxt));
                }

            } else {
                ((TextView) row.findViewById(R.id.avg_value_90)).setText("-");
                if (appContext.getIntPreference("bgunits") == 0) {
                    unit90Layout.setContentDescription(context.getString(R.string.COMM_mgvoicetxt));
                } else if (appContext.getIntPreference("bgunits") == 1) {
                    unit90Layout.setContentDescription(context.getString(R.string.COMM_mmolvoicetxt));
                }
            }
            ((TextView) row.findViewById(R.id.num_reading_90)).setText(summaryData.containsKey("90days") ? summaryData.get("90days").get(1) : "0");
        } else {
            ((TextView) row.findViewById(R.id.lowPercentage)).setText("0");
            ((TextView) row.findViewById(R.id.inrangePercentage)).setText("0");
            ((TextView) row.findViewById(R.id.highPercentage)).setText("0");
            ((TextView) row.findViewById(R.id.avg_value)).setText("-");
            ((TextView) row.findViewById(R.id.num_reading)).setText("0");
            ((TextView) row.findViewById(R.id.avg_value_14)).setText("-");
            ((TextView) row.findViewById(R.id.num_reading_14)).setText("0");
            ((TextView) row.findViewById(R.id.avg_value_30)).setText("-");
            ((TextView) row.findViewById(R.id.num_reading_30)).setText("0");
            ((TextView) row.findViewById(R.id.avg_value_90)).setText("-");
            ((TextView) row.findViewById(R.id.num_reading_90)).setText("0");
        }


        // Attached whether or not data is present, so the panel opens even when the empty branch
        // has just shown zeros and dashes. In that empty branch the bar weights are not touched
        // and keep their earlier values. The call passes position -1 because the summary is not a
        // reading entry, and it does nothing until setActionHandler has supplied a handler.
        View.OnClickListener handler = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (actionHandler != null) {
                    actionHandler.openEntry(-1, 12);
                }

            }
        };

        // The layout may lack the arrow, so both uses are null-checked. The subtitle and stats
        // views are looked up without a check and must exist in my_week.
        ImageView downArrow = (ImageView) row.findViewById(R.id.downArrow);
        if (downArrow != null) {
            // showDownArrowHint is a static flag on EventListView. INVISIBLE keeps the arrow's
            // space, so the row does not shift when the hint toggles.
            downArrow.setVisibility(EventListView.showDownArrowHint ? View.VISIBLE : View.INVISIBLE);
        }
        // The arrow gets the same listener even while INVISIBLE. An invisible view does not
        // receive touches, so in practice it responds only when the hint is shown.
        if (downArrow != null) downArrow.setOnClickListener(handler);

        // we have to attach the click handler to every item on the row so that we don't get the "moment" in
        // between collapsing and selecting another where the click is assigned to the overlay
        row.findViewById(R.id.stats).setOnClickListener(handler);

        // Together with the stats view and the arrow, this gives every tappable area of the row
        // the same listener.
        row.findViewById(R.id.subtitle).setOnClickListener(handler);


    }

    /**
     * GONE rather than INVISIBLE, so the reading row gives the delete layout's space back to the
     * pill.
     */
    private void hideDeleteButton(ViewHolder holder) {
        //Here we are hiding the deleteLayout that contains delete button
        holder.deleteLayout.setVisibility(View.GONE);
    }


    /**
     * Fills the detail rows for the reading in currentItem, in this order: photo, insulin, carbs,
     * exercise, note, location, add-more, airplane mode and partner note. Each element also sets
     * its small icon in the collapsed icon list, so the collapsed and expanded states always
     * agree. Every row gets both pill listeners, which lets taps open the matching editor and lets
     * swipes pass through.
     */
    private void bindReadingDetails(ViewHolder row, EventRecord reading) {

        // ELEMENT: photo
        TextEntry ta = (TextEntry) currentItem.getReading().getEntry(16, 0);
        // Entry kind 16 at index 0 is read as a TextEntry whose text is a file name inside the
        // photo directory. A null entry hides both the photo row and the camera icon.
        RelativeLayout photo = (RelativeLayout) row.detailsLayout.findViewById(R.id.l_d_photo);
        photo.setOnClickListener(pillClickListener);
        photo.setOnTouchListener(pillTouchListener);

        if (ta != null) {
            setViewVisible(row.cameraIcon, true);
            // The photo directory string is joined directly to the stored name, so it must already
            // end with a path separator.
            String fileName = AppContext.getInstance().getPhotoDirectory() + ta.getText();
            Bitmap mutableBitmap = null;
            try {
                // BitmapFactory.decodeFile returns null for a missing or unreadable file. The
                // catch covers anything that throws instead. Both outcomes lead to the null branch
                // below, which hides the photo row.
                mutableBitmap = BitmapFactory.decodeFile(fileName);
            } catch (Exception e) {
                AppLog.debug("", "photo not available : " + ta.getText());
                AppContext.getInstance().getServiceCallbacks().logMessage(2, "ANDROID", 412, "Error decoding photo");
                if (AppLog.debugEnabled) e.printStackTrace();
            }

            if (mutableBitmap != null) {
                // The preview is 80 percent of the screen width and 40 percent of that as height,
                // regardless of the photo's own aspect ratio. On a 1080 pixel wide screen this
                // gives 864 by 345, because 345.6 truncates.
                int actualWidth = (int) (DimensionHelper.getInstance(context).screenWidth * 0.8);
                int actualHeight = (int) (actualWidth * 0.40);
                Bitmap scaled = Bitmap.createScaledBitmap(mutableBitmap, actualWidth, actualHeight, false);
                // BlurUtil.blur is applied with radius 45 to the already scaled copy, so blur cost
                // depends on the screen size rather than the photo's resolution.
                scaled = BlurUtil.blur(scaled, 45);

                ((ImageView) row.detailsLayout.findViewById(R.id.d_photo))
                        .setImageBitmap(scaled);
                photo.setVisibility(View.VISIBLE);
            } else {
                photo.setVisibility(View.GONE);
                setViewVisible(row.cameraIcon, false);
            }

        } else {
            photo.setVisibility(View.GONE);
            setViewVisible(row.cameraIcon, false);
        }

        // ELEMENT: insulin; hide each row initially
        int insulinCount = currentItem.getReading().getEntryCount(7);
        // Entry kind 7 is read as MeasurementEntry records. When there are none, the whole insulin
        // section and its icon are hidden.
        RelativeLayout insulin = (RelativeLayout) row.detailsLayout.findViewById(R.id.l_d_insulin);
        insulin.setOnClickListener(pillClickListener);
        insulin.setOnTouchListener(pillTouchListener);
        if (insulinCount == 0) {
            insulin.setVisibility(View.GONE);
            setViewVisible(row.insulinIcon, false);
        } else {
            setViewVisible(row.insulinIcon, true);
            // Each recycled row may still show up to three insulin lines from an earlier reading,
            // so all three are hidden before the current entries are shown. An id that does not
            // exist is skipped.
            for (int i = 0; i < 3; i++) {
                int resid = context.getResources().getIdentifier("d_insulin" + i, "id", context.getPackageName());
                // getIdentifier returns 0 when no resource of that name exists.
                if (resid == 0) continue;
                RelativeLayout detailRow = (RelativeLayout) row.detailsLayout.findViewById(resid);
                detailRow.setVisibility(View.GONE);
            }
            // show entries available
            int count = 3;
            // Walks indexes 0 to 2. Each marked entry raises the bound by one, so it is skipped
            // without reducing how many indexes are read after it. Each shown entry fills the
            // views whose id suffix equals its index i, so its line position follows its index in
            // the reading. A null entry is skipped without raising the bound.
            for (int i = 0; i < count; i++) {
                MeasurementEntry mEntry = (MeasurementEntry) currentItem.getReading()
                        .getEntry(7, i);
                if (mEntry == null) continue;
                // Marked entries are left out of the list.
                if (mEntry.isMarked()) {
                    count++; // skip this item but read an extra one
                    continue;
                }
                int bid = context.getResources().getIdentifier("d_insulin" + i, "id", context.getPackageName());
                int tid = context.getResources().getIdentifier("d_insulin_label" + i, "id", context.getPackageName());
                int vid = context.getResources().getIdentifier("d_insulin_value" + i, "id", context.getPackageName());
                int uid = context.getResources().getIdentifier("d_insulin_unit" + i, "id", context.getPackageName());
                TextView tlabel = ((TextView) row.detailsLayout.findViewById(tid));
                String text = mEntry.getLabel();
                // Only these two stored labels are replaced with localized text. Any other label
                // is shown exactly as stored.
                if (mEntry.getLabel().equals("Fast-acting Insulin")) {
                    text = context.getResources().getString(R.string.comm_editviewfastactingtxt);
                } else if (mEntry.getLabel().equals("Long-acting Insulin")) {
                    text = context.getResources().getString(R.string.comm_editviewlongactingtxt);
                }
                tlabel.setText(text);

                // Limits the label to two lines and ends longer labels with an ellipsis, so a long
                // insulin name cannot stretch the row.
                tlabel.setMaxLines(2);//Number of lines showing
                tlabel.setEllipsize(TextUtils.TruncateAt.END);
                ((TextView) row.detailsLayout.findViewById(vid)).setText(mEntry
                        .getValue() + "");
                ((TextView) row.detailsLayout.findViewById(uid)).setText(mEntry
                        .getUnit());

                RelativeLayout lr = (RelativeLayout) row.detailsLayout.findViewById(bid);
                lr.setVisibility(View.VISIBLE);
            }
            // Shown once any entries exist, even if every one was marked or null and no line ended
            // up visible.
            insulin.setVisibility(View.VISIBLE);
        }

        // ELEMENT: carbs (could be N) hide each row initially

        int count = currentItem.getReading().getEntryCount(6);


        // The icon follows the entry count here, but the total-only case below can still turn it
        // on when the count is 0.
        if (count == 0) {
            setViewVisible(row.carbsIcon, false);
        } else {
            setViewVisible(row.carbsIcon, true);
        }
        // As with insulin, all three carb rows are hidden first so that lines from a recycled row
        // do not stay visible.
        for (int i = 0; i < 3; i++) {
            int resid = context.getResources().getIdentifier("l_d_carb" + i, "id", context.getPackageName());
            if (resid == 0) continue;
            RelativeLayout detailRow = (RelativeLayout) row.detailsLayout.findViewById(resid);
            detailRow.setVisibility(View.GONE);
        }


        // Only the first carb row's ids are resolved. Both the total-only case and every entry in
        // the loop below write into this single row.
        int bid = context.getResources().getIdentifier("d_carb_label0", "id", context.getPackageName());
        int rid = context.getResources().getIdentifier("l_d_carb0", "id", context.getPackageName());
        int vid = context.getResources().getIdentifier("d_carb_value0", "id", context.getPackageName());
        int uid = context.getResources().getIdentifier("d_carb_unit0", "id", context.getPackageName());

        float total = currentItem.getReading().getCarbTotal();
        // A reading with no carb entries but a positive total still shows one carb row, with the
        // meal name, the total to two decimals and the unit from the "carbUnitString" preference.
        if (count == 0 && total > 0) {
            RelativeLayout lr = (RelativeLayout) row.detailsLayout.findViewById(rid);
            lr.setOnClickListener(pillClickListener);
            lr.setOnTouchListener(pillTouchListener);
            IntPairEntry mealTypeEntry = (IntPairEntry) currentItem.getReading().getEntry(3, 0);

            // Entry kind 3 holds the meal type as its second value. A missing entry or a 0 falls
            // back to AppContext's default meal type for the reading's timestamp.
            int mealType = 0;
            if (mealTypeEntry != null) {
                mealType = mealTypeEntry.getSecond();
            }
            // Only this total-only case consults the default. The entry loop below uses the stored
            // value alone and adds no prefix when it is absent.
            if (mealType == 0)
                mealType = AppContext.getInstance().getDefaultMealType(currentItem.getReading().getTimestamp());


            String carbName = "";

            // Values 1 to 4 pick the breakfast, lunch, dinner or snack text. Any other value
            // leaves the name empty, and the row still shows the total.
            switch (mealType) {
                case 1: // @breakfast
                    carbName = context.getResources().getString(R.string.comm_breakfastreminder);
                    break;
                case 2: // @lunch
                    carbName = context.getResources().getString(R.string.comm_lunchbtn);
                    break;
                case 3: // @dinner
                    carbName = context.getResources().getString(R.string.comm_dinnerbtn);
                    break;
                case 4: // @snack
                    carbName = context.getResources().getString(R.string.comm_snackbtn);
                    break;

            }


            ((TextView) row.detailsLayout.findViewById(bid)).setText(carbName);

            ((TextView) row.detailsLayout.findViewById(vid)).setText(BlurUtil.formatDecimal(total, 2));
            ((TextView) row.detailsLayout.findViewById(uid)).setText(appContext.getStringPreference("carbUnitString"));
            lr.setVisibility(View.VISIBLE);
            setViewVisible(row.carbsIcon, true);
        }

        // show entries available
        String text = "";
        // Builds one label from every carb entry's name, separated by ", ". For the names Rice and
        // Bread, text is "Rice, " after index 0 and "Rice, Bread" after index 1. The label is
        // rewritten on each pass, so the row ends up showing the last, fullest text.
        for (int i = 0; i < count; i++) {
            CarbRecord cEntry = (CarbRecord) currentItem.getReading()
                    .getEntry(6, i);

            // Every pass looks up the same first carb row. Its visibility ends as the last index
            // leaves it: a null entry hides it, and a present one shows it.
            RelativeLayout lr = (RelativeLayout) row.detailsLayout.findViewById(rid);
            if (lr == null) continue;
            lr.setOnClickListener(pillClickListener);
            lr.setOnTouchListener(pillTouchListener);
            if (cEntry == null) {
                lr.setVisibility(View.GONE);
            } else {
                // The last index gets no trailing separator.
                if (i == count - 1) {
                    text = text + (cEntry.getName());
                } else {
                    text = text + (cEntry.getName()) + ", ";
                }
                // The prefix comes only from the stored meal type, as the name, a space, a colon
                // and another space. Without a stored entry the label is the plain list of names.
                IntPairEntry mealTypeEntry = (IntPairEntry) currentItem.getReading().getEntry(3, 0);

                String prefix = "";
                if (mealTypeEntry != null) {
                    int mealType = mealTypeEntry.getSecond();
                    switch (mealType) {
                        case 1: // @breakfast
                            prefix = context.getResources().getString(R.string.comm_breakfastreminder) + " : ";

                            break;
                        case 2: // @lunch
                            prefix = context.getResources().getString(R.string.comm_lunchbtn) + " : ";

                            break;
                        case 3: // @dinner
                            prefix = context.getResources().getString(R.string.comm_dinnerbtn) + " : ";

                            break;
                        case 4: // @snack
                            prefix = context.getResources().getString(R.string.comm_snackbtn) + " : ";
                            break;

                    }
                }


                ((TextView) row.detailsLayout.findViewById(bid)).setText(prefix + text);
                // Reads the reading's total, not this entry's amount, so every pass writes the
                // same value.
                total = currentItem.getReading().getCarbTotal();
                ((TextView) row.detailsLayout.findViewById(vid)).setText(BlurUtil.formatDecimal(total, 2));
                ((TextView) row.detailsLayout.findViewById(uid)).setText(appContext.getStringPreference("carbUnitString"));

                lr.setVisibility(View.VISIBLE);
            }

        }

        // ELEMENT: exercise
        ExerciseRecord eRec = (ExerciseRecord) currentItem.getReading().getEntry(5, 0);
        // Entry kind 5 at index 0 is read as an ExerciseRecord. Only the first one is shown.
        RelativeLayout exercise = (RelativeLayout) row.detailsLayout.findViewById(R.id.l_d_exercise);
        exercise.setOnClickListener(pillClickListener);
        exercise.setOnTouchListener(pillTouchListener);
        if (eRec == null) {
            exercise.setVisibility(View.GONE);
            setViewVisible(row.exerciseIcon, false);
        } else {
            setViewVisible(row.exerciseIcon, true);
            // Level 0 shows the bare name. Any other level puts the text of the level label
            // resource, followed by a space, in front of the name.
            if (eRec.getLevel() == 0) {
                ((TextView) row.detailsLayout.findViewById(R.id.d_exercise_label)).setText(eRec.getName());
            } else {
                ((TextView) row.detailsLayout.findViewById(R.id.d_exercise_label)).setText(
                        context.getResources().getString(eRec.getLevelLabelRes()) + " " + eRec.getName());
            }

            int value = eRec.getValue();
            // A value of 0 blanks the number and hides the unit view. The unit text is still
            // updated afterwards, so it is correct when a later bind shows it again.
            if (value == 0) {
                ((TextView) row.detailsLayout.findViewById(R.id.d_exercise_value)).setText("");
                ((TextView) row.detailsLayout.findViewById(R.id.d_exercise_unit)).setVisibility(View.GONE);
            } else {
                ((TextView) row.detailsLayout.findViewById(R.id.d_exercise_value)).setText(value + "");
                ((TextView) row.detailsLayout.findViewById(R.id.d_exercise_unit)).setVisibility(View.VISIBLE);
            }

            ((TextView) row.detailsLayout.findViewById(R.id.d_exercise_unit)).setText(eRec.getUnit());
            exercise.setVisibility(View.VISIBLE);
        }

        // ELEMENT: note
        NoteEntry note = (NoteEntry) currentItem.getReading().getEntry(4, 0);
        // Entry kind 4 at index 0 is read as a NoteEntry. Both a missing note and empty text hide
        // the row and the note icon.
        RelativeLayout n = (RelativeLayout) row.detailsLayout.findViewById(R.id.l_d_note);
        n.setOnClickListener(pillClickListener);
        n.setOnTouchListener(pillTouchListener);
        if (note == null || note.getText().length() == 0) {
            n.setVisibility(View.GONE);
            setViewVisible(row.noteIcon, false);
        } else {
            setViewVisible(row.noteIcon, true);
            ((TextView) row.detailsLayout.findViewById(R.id.d_note_label)).setText(note.getText());
            n.setVisibility(View.VISIBLE);
        }

        // ELEMENT: location
        RelativeLayout locRow = (RelativeLayout) row.detailsLayout.findViewById(R.id.l_d_location);
        // Location is shown only when serviceCallbacks.isUserMajor() is true. Otherwise both the row
        // and its icon are hidden, whatever the reading holds.
        if (serviceCallbacks.isUserMajor()) {
            // Entry kind 8 at index 0 is read as a LocationRecord. It is shown only when present
            // and reporting isAvailable.
            LocationRecord locRec = (LocationRecord) currentItem.getReading().getEntry(8, 0);
            locRow.setOnClickListener(pillClickListener);
            locRow.setOnTouchListener(pillTouchListener);
            // Both location icons are drawn at 80 percent opacity whenever location can be shown,
            // even if the row is then hidden.
            row.locationIcon.setAlpha(0.8f);
            row.detailsLayout.findViewById(R.id.d_ic_location).setAlpha(0.8f);
            if (locRec != null && locRec.isAvailable()) {
                // An empty address shows the localized approximate-location heading, and a
                // non-empty one shows the address itself. The icon is shown in both cases.
                if (locRec.getAddress().isEmpty()) {
                    setViewVisible(row.locationIcon, true);
                    ((TextView) row.detailsLayout.findViewById(R.id.d_location_label)).setText(
                            context.getResources().getString(R.string.comm_approximatelocationhdr));
                } else {
                    setViewVisible(row.locationIcon, true);
                    ((TextView) row.detailsLayout.findViewById(R.id.d_location_label)).setText(locRec.getAddress());
                }
                locRow.setVisibility(View.VISIBLE);
            } else {
                locRow.setVisibility(View.GONE);
                setViewVisible(row.locationIcon, false);
            }

        } else {
            setViewVisible(row.locationIcon, false);
            locRow.setVisibility(View.GONE);
        }

        // ELEMENT: add more
        LinearLayout addMore = (LinearLayout) row.detailsLayout.findViewById(R.id.l_d_add_more);
        // The add-more row opens the editor with addMoreRequested raised. Further down it is
        // swapped for the partner note on partner readings.
        addMore.setOnClickListener(pillClickListener);
        addMore.setOnTouchListener(pillTouchListener);
        // The location row gets the touch listener again outside the isUserMajor branch, so a
        // hidden row still has one when a later bind shows it.
        locRow.setOnTouchListener(pillTouchListener);

        RelativeLayout planeIcon = (RelativeLayout) row.detailsLayout.findViewById(R.id.l_d_plane);
        // Unlike the other elements, this one reads the reading parameter and null-checks it. When
        // airplane mode is not set, both the icon and the detail row are hidden.
        if (reading != null && reading.isAirplaneMode()) {
            setViewVisible(row.planeIcon, true);
            planeIcon.setVisibility(View.VISIBLE);
        } else {
            setViewVisible(row.planeIcon, false);
            planeIcon.setVisibility(View.GONE);
        }

        // partner note replaces the add-more row for partner readings
        LinearLayout partnerNote = (LinearLayout) row.detailsLayout.findViewById(R.id.l_partner_note);
        // Entry kind 1 at index 0 is read as CountryInfo. Only a source equal to "HK" shows the
        // partner note, and it then replaces add-more, so exactly one of the two is visible.
        CountryInfo countryInfo = (CountryInfo) currentItem.getReading().getEntry(1, 0);
        // A reading whose source is HK shows the partner note in place of the add-more row.
        if (countryInfo != null && countryInfo.getSource().equals("HK")) {
            partnerNote.setVisibility(View.VISIBLE);
            addMore.setVisibility(View.GONE);
        } else {
            addMore.setVisibility(View.VISIBLE);
            partnerNote.setVisibility(View.GONE);
        }

    }

    /**
     * Hides with GONE, so a hidden icon gives its space in the icon list to the icons after it.
     */
    private void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing while deleteButtonsEnabled is false. It never hides the button, so one already
     * showing stays until something sets it GONE.
     */
    private void showDeleteButton(ViewHolder row) {
        if (deleteButtonsEnabled)
            row.deleteLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Records the pill's hit rectangle, in the coordinates of lm, with DeleteLayoutManager, once,
     * at the first global layout pass after this bind: the listener then removes itself, so a
     * recycled row keeps only the listener of its latest bind.
     */
    public void trackPillLayout(final RelativeLayout lm, final LinearLayout pillView, final int index, final ViewHolder row) {
        // get drawing coordinates for each element
        lm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before any work, so the listener runs at most once per call. A recycled
                // row that is bound again does not pile up listeners.
                lm.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Assumes the pill is the first child of lm. getHitRect reports it in lm's
                // coordinates.
                View pill = lm.getChildAt(0);
                Rect r = new Rect();
                pill.getHitRect(r);

                DeleteLayoutManager params = DeleteLayoutManager.getInstance();
                // Recorded under the row's view type even when the index is outside the items
                // vector, because getItemViewType returns 0 for such positions.
                params.addViewTypeRect(r, getItemViewType(index), index);


                // Layout can happen after the vector has shrunk, so the item-specific records are
                // skipped for a position that no longer exists.
                if (index < items.size()) {
                    ReadingEntry tempValues = items.get(index);
                    params.addItemTypeRect(r, tempValues.getType(), index);
                    params.putRect(index, tempValues.getType(), r);
                    // The pill's grandparent is lm's parent, the row's LinearLayout. It is stored
                    // so DeleteLayoutManager can address the row by list index and by the item's
                    // own position.
                    ViewGroup p = (ViewGroup) pill.getParent().getParent();

                    // Maps the item's own getPosition to this list index and row layout. This is
                    // the same position value that the click listener passes to openEntry.
                    params.putRowPosition(tempValues.getPosition(), index, (LinearLayout) p);
                    params.putRowLayout(index, (LinearLayout) p);


                    AppLog.debug("APPROACH3", " tempValues.getType() " + tempValues.getType() + " pillPivotRect.left : " + r.left
                            + " pillPivotRect.right : " + r.right + " pillPivotRect.top : " + r.top + " pillPivotRect.bottom : " +
                            r.bottom);

                    AppContext.getInstance().getServiceCallbacks().logMessage(5, "ANDROID", 23,
                            "tempValues.getType() " + tempValues.getType() + " pillPivotRect.left : " + r.left
                                    + " pillPivotRect.right : " + r.right + " pillPivotRect.top : " + r.top + " pillPivotRect.bottom : " +
                                    r.bottom);

                }


            }
        });
    }

    /**
     * An empty vector still reports one row, which getView then builds as a plain "No Data"
     * TextView.
     */
    @Override
    public int getCount() {
        // if there are no entries, make it look like one
        if (items.size() > 0)
            return items.size();
        else
            return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so ids are not stable once items are inserted or removed.
        return position;
    }


    /**
     * A position past the vector, including the single placeholder row of an empty list, reports
     * type 0.
     */
    @Override
    public int getItemViewType(int position) {
        // cap to range
        if (position < items.size()) {
            return items.get(position).getType();
        } else {
            return 0;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Cleared first so that no earlier row's item stays in the field when the vector is empty.
        currentItem = null;
        ViewHolder row = null;

        // When the vector is empty, the only position getCount allows is 0. That position skips
        // this block and falls to the "No Data" branch below.
        if (position < items.size()) {
            currentItem = items.get(position);

            // A ListView passes back only a view created for the same view type, so a recycled
            // view always carries a ViewHolder built for the same kind of row.
            if (convertView == null) {
                row = new ViewHolder();
                row.position = position;
                // Normal and large reading rows share one holder layout, and both layouts must
                // contain every id looked up below.
                if (currentItem.getType() == 0 || currentItem.getType() == 3) {

                    // Passes the row type to AppContext as the pill mode before inflating.
                    appContext.setPillMode(currentItem.getType());
                    if (currentItem.getType() == 0) {
                        convertView = inflater.inflate(R.layout.reading_list_item, null);
                    } else if (currentItem.getType() == 3) {
                        convertView = inflater.inflate(R.layout.big_reading_list_item, null);
                    }

                    row.addMoreNotesText = (TextView) convertView.findViewById(R.id.d_text_add_more_notes);
                    row.addMoreIcon = (ImageView) convertView.findViewById(R.id.iv_add_more);

                    row.timeText = (TextView) convertView
                            .findViewById(R.id.time);
                    row.meridiemText = (TextView) convertView
                            .findViewById(R.id.meridiem);

                    row.pillView = convertView.findViewById(R.id.pill);
                    row.readingText = (TextView) convertView
                            .findViewById(R.id.reading);
                    row.lowHighText = (TextView) convertView
                            .findViewById(R.id.low_high_text);
                    row.mealIcon = (ImageView) convertView
                            .findViewById(R.id.ic_meal);
                    row.iconList = (LinearLayout) convertView
                            .findViewById(R.id.icon_list);
                    row.detailsLayout = (LinearLayout) convertView
                            .findViewById(R.id.details);

                    row.planeIcon = (ImageView) convertView
                            .findViewById(R.id.ic_plane);

                    row.cameraIcon = (ImageView) convertView
                            .findViewById(R.id.ic_camera);
                    row.carbsIcon = (ImageView) convertView
                            .findViewById(R.id.ic_carbs);
                    row.insulinIcon = (ImageView) convertView
                            .findViewById(R.id.ic_insulin);
                    row.exerciseIcon = (ImageView) convertView
                            .findViewById(R.id.ic_exercise);
                    row.noteIcon = (ImageView) convertView
                            .findViewById(R.id.ic_note);
                    row.locationIcon = (ImageView) convertView
                            .findViewById(R.id.ic_location);
                    row.dividerView = convertView.findViewById(R.id.divider);

                    row.unitLayout = (LinearLayout) convertView.findViewById(R.id.unit);
                    row.unitPart1Text = (TextView) convertView.findViewById(R.id.unit_part1);
                    row.unitPart2Text = (TextView) convertView.findViewById(R.id.unit_part2);

                    row.line1Layout = (RelativeLayout) convertView.findViewById(R.id.line1);
                    row.itemLayout = (LinearLayout) convertView.findViewById(R.id.item);
                    row.leftItemLayout = (RelativeLayout) convertView.findViewById(R.id.leftItem);

                    // Both position fields are set only here, when the holder is created, so a
                    // recycled view keeps the position it was first built for.
                    row.listPosition = position;

                    row.deleteLayout = (LinearLayout) convertView.findViewById(R.id.deleteBtnLayout);
                    row.deleteRow = (DeleteTableViewRow) convertView.findViewById(R.id.deleteBtnTxtView);

                    row.partnerIcon = (ImageView) convertView
                            .findViewById(R.id.ic_partner);

                } else if (currentItem.getType() == 1) {
                    // Separator rows fill only titleText, and the rest of the holder stays null.
                    convertView = inflater.inflate(R.layout.list_item_separator, null);
                    row.titleText = (TextView) convertView.findViewById(R.id.listTitle);
                } else if (currentItem.getType() == 2) {
                    // Summary rows fill only weekLayout. Their captions are written once at
                    // creation, and bindWeekSummary writes the unit captions again on every bind.
                    convertView = inflater.inflate(R.layout.my_week, null);
                    row.weekLayout = (LinearLayout) convertView.findViewById(R.id.myweek_layout);
                    // The comm_pastdaybtn format is filled with the day counts 7, 14, 30 and 90
                    // for the four columns. The description line wraps the 7-day text in
                    // parentheses.
                    String stringFormat = context.getResources().getString(R.string.comm_pastdaybtn);

                    String mWeekRangeInDays = "(" + String.format(stringFormat, 7) + ")";
                    String mWeekRangeInDays_14 = String.format(stringFormat, 14);
                    String mWeekRangeInDays_30 = String.format(stringFormat, 30);
                    String mWeekRangeInDays_90 = String.format(stringFormat, 90);
                    TextView description = (OnyxTextView) convertView.findViewById(R.id.description);
                    TextView past7days = (OnyxTextView) convertView.findViewById(R.id.past7days);
                    TextView past14Days = (OnyxTextView) convertView.findViewById(R.id.past14Days);
                    TextView past30Days = (OnyxTextView) convertView.findViewById(R.id.past30Days);
                    TextView past90Days = (OnyxTextView) convertView.findViewById(R.id.past90Days);
                    description.setText(mWeekRangeInDays);
                    past7days.setText(String.format(stringFormat, 7));
                    past14Days.setText(mWeekRangeInDays_14);
                    past30Days.setText(mWeekRangeInDays_30);
                    past90Days.setText(mWeekRangeInDays_90);

                    // Same unit-caption rule as in bindWeekSummary: 0 selects mg and dL, 1 selects
                    // mmol and L, and anything else leaves the inflated text.
                    if (appContext.getIntPreference("bgunits") == 0) {
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop)).setText(context.getString(R.string.comm_mg));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom)).setText(context.getString(R.string.comm_dlunit));

                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop14)).setText(context.getString(R.string.comm_mg));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom14)).setText(context.getString(R.string.comm_dlunit));

                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop30)).setText(context.getString(R.string.comm_mg));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom30)).setText(context.getString(R.string.comm_dlunit));

                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop90)).setText(context.getString(R.string.comm_mg));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom90)).setText(context.getString(R.string.comm_dlunit));
                    } else if (appContext.getIntPreference("bgunits") == 1) {
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop)).setText(context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom)).setText(context.getString(R.string.comm_lunit));

                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop14)).setText(context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom14)).setText(context.getString(R.string.comm_lunit));

                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop30)).setText(context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom30)).setText(context.getString(R.string.comm_lunit));

                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop90)).setText(context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom90)).setText(context.getString(R.string.comm_lunit));
                    }

                } else if (currentItem.getType() == 4) {
                    // The no-readings layout needs no child views, so its holder stays empty, and
                    // the later branches do nothing for type 4.
                    convertView = inflater.inflate(R.layout.list_item_noreadings, null);
                }
                // Stored as the tag so the recycle branch can retrieve it. Every newly inflated
                // kind gets a holder, even an empty one.
                convertView.setTag(row);
            } else {
                // Reuses the cached child views, and nothing in them is reset, so every bind below
                // must set each property it relies on.
                row = (ViewHolder) convertView.getTag();
            }

            //The following block handles Add more notes text and image visibility
            if (currentItem.getType() == 0
                    || currentItem.getType() == 3) {
                // A value holder whose flag is set hides the add-more hint and its icon. These
                // same two conditions also keep the delete button from being offered.
                ValueHolder readingEntries = currentItem.getReading().getValueHolder();
                if (readingEntries != null && readingEntries.isFlag()) {
                    row.addMoreNotesText.setVisibility(View.GONE);
                    row.addMoreIcon.setVisibility(View.GONE);
                } else {
                    row.addMoreNotesText.setVisibility(View.VISIBLE);
                    row.addMoreIcon.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // An empty vector leaves no holder. The next check then replaces the row with a plain
            // TextView.
            row = null;
        }

        // This TextView is created again on each call and has no tag.
        if (items.size() <= 0) {
            TextView view = new TextView(context);
            view.setText("No Data");
            convertView = view;

        } else {
            if (currentItem.getType() == 0
                    || currentItem.getType() == 3) {

                if (row != null && row.timeText != null) {
                    // The spoken time takes the first two characters and everything from index 3
                    // onward. "09:45" is read as "09", the hour word, "45" and the minute word, so
                    // the display time must start with two digits and a separator.
                    row.timeText.setText(currentItem.getDisplayTime());
                    //Set Talk Back Time
                    row.timeText.setContentDescription(
                            currentItem.getDisplayTime()
                                    .substring(0, 2)
                                    + context.getResources().getString(R.string.comm_hour)
                                    + currentItem.getDisplayTime()
                                    .substring(3)
                                    + context.getResources().getString(R.string.comm_minbtn));

                }
                if (row != null && row.meridiemText != null)
                    row.meridiemText.setText(currentItem.getLabel());

                if (row != null) {
                    // Any "TimeFormat" above 0 hides the meridiem label. INVISIBLE keeps its
                    // space, so the time does not shift between formats.
                    if (appContext
                            .getIntPreference("TimeFormat") > 0) {
                        row.meridiemText.setVisibility(View.INVISIBLE);
                    } else {
                        row.meridiemText.setVisibility(View.VISIBLE);
                    }

                }

                // The glucose value is formatted once here. The pill text, the delete row and the
                // spoken descriptions all reuse this string.
                float readingValue = currentItem.getGlucose();
                String result = BlurUtil.formatGlucose(readingValue, appContext.getIntPreference("bgunits"));

                // Normal list rows can get the extra unit padding; large rows never do.
                boolean isListItem = currentItem.getType() == 0;
                String readingContentDescText = "";
                if (row != null && appContext.getIntPreference("bgunits") == 0) {
                    row.unitPart1Text.setText(context.getString(R.string.comm_mg));
                    row.unitPart2Text.setText(context.getString(R.string.comm_dlunit));
                    readingContentDescText = result + context.getResources().getString(R.string.COMM_mgvoicetxt);
                } else if (row != null && appContext.getIntPreference("bgunits") == 1) {
                    String language = AppContext.getInstance().getLocale().getLanguage();

                    // True for the Russian and Ukrainian language codes. Only those languages,
                    // combined with mmol units on a normal row, add right padding to the unit
                    // block.
                    boolean USS = language.equals(new Locale("ru").getLanguage()) ||
                            language.equals(new Locale("uk").getLanguage());

                    if (isListItem && USS) {
                        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
                        int densityDpi = metrics.densityDpi;
                        // Example: 480 dpi gives 3 * 2.5 = 7 px, 240 dpi gives 3 px, and 120 dpi
                        // gives 1.
                        int padding = (int) (densityDpi / 160f * 2.5);
                        row.unitLayout.setPadding(0, 0, padding, 0);
                    }
                    row.unitPart1Text.setText(context.getString(R.string.comm_mmolunit));
                    row.unitPart2Text.setText(context.getString(R.string.comm_lunit));
                    readingContentDescText = result + context.getResources().getString(R.string.COMM_mmolvoicetxt);
                }

                //Here we are finding out whether this reading having a valueholder or not
                ValueHolder readingEntries = currentItem.getReading().getValueHolder();
                // True only for a value holder whose flag is set. Such rows keep the add-more hint
                // hidden and are never offered a delete button.
                boolean isValueHolderContains = false;
                if (readingEntries != null && readingEntries.isFlag()) {
                    isValueHolderContains = true;
                }

                //Here we handle delete button visibility
                // only reading rows without a value holder can show the delete button
                if ((currentItem.getType() == 0 || currentItem.getType() == 3) && !isValueHolderContains) {
                    // Reading type 1 gets a delete row and has its pill position tracked. Whether
                    // the button shows is left to the range switch below.
                    if (currentItem.getReading().getReadingType() == 1) {

                        AppLog.info("DeleteRowModel", "reading : " + result);
                        AppContext.getInstance().getServiceCallbacks().logMessage(5, "ANDROID", 23, "EventListAdapter.getView() readingText : " + result);

                        if (row != null) {
                            row.deleteRow.bindRow(position, (int) readingValue, currentItem.getType(), currentItem.getReading().getReadingType(), actionHandler, row.line1Layout, row.leftItemLayout, row.pillView, row.deleteLayout, row.deleteRow);
                            trackPillLayout(row.line1Layout, row.itemLayout, position, row);
                        }
                    }
                    // Reading type 22 is bound and tracked the same way but shows its delete
                    // button at once. Its range category falls outside the switch cases, so
                    // nothing later hides the button again.
                    if (currentItem.getReading().getReadingType() == 22 && row != null) {

                        row.deleteRow.bindRow(position, (int) readingValue, currentItem.getType(), currentItem.getReading().getReadingType(), actionHandler, row.line1Layout, row.leftItemLayout, row.pillView, row.deleteLayout, row.deleteRow);

                        trackPillLayout(row.line1Layout, row.itemLayout, position, row);

                        AppLog.info("LOOSE_NOTES", "type : " + currentItem.getType() + " reading type : " + currentItem.getReading().getReadingType()
                                + " position : " + position + " time : " + row.timeText.getText().toString() + row.meridiemText.getText().toString());

                        AppContext.getInstance().getServiceCallbacks().logMessage(5, "ANDROID", 23, "EventListAdapter.getView() type : " + currentItem.getType() + " reading type : " + currentItem.getReading().getReadingType()
                                + " position : " + position + " time : " + row.timeText.getText().toString() + row.meridiemText.getText().toString());

                        // The switch below does not handle this reading's range category, so this
                        // call decides the button's final visibility.
                        showDeleteButton(row);
                    }
                } else {
                    //otherwise we have to hide delete button
                    if (row != null)
                        hideDeleteButton(row);
                }
                // The switch below reads this category: 0 below target, 1 within, 2 above, 3 LO
                // and 4 HI, as its case comments mark.
                int rangeCategory = appContext.getRangeCategory(currentItem.getReading());
                if (row != null) {
                    // This switch runs after the delete-button block above and sets the delete
                    // button again. A reading of type 1 gets its manual pill background in every
                    // range category, and showDeleteButton unless a value holder is set. Every
                    // other reading type has deleteLayout set to GONE. Range categories outside 0
                    // to 4, such as type 22's -1, leave the background and text as the recycled
                    // view had them, and the delete button as the block above set it.
                    switch (rangeCategory) {

                        case 2: // above target
                            row.readingText.setText(result);

                            //Talk Back
                            row.pillView.setContentDescription(context.getString(R.string.comm_abovetarget) + readingContentDescText);
                            if (currentItem.getReading().getReadingType() == 1) {

                                if (!isValueHolderContains) showDeleteButton(row);
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_high_manual);
                            } else {
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_high);
                                row.deleteLayout.setVisibility(View.GONE);
                            }
                            break;
                        case 1: // within target
                            row.readingText.setText(result);

                            //Talk Back
                            row.pillView.setContentDescription(context.getString(R.string.comm_withintarget) + readingContentDescText);

                            if (currentItem.getReading().getReadingType() == 1) {
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_inrange_manual);
                                if (!isValueHolderContains) showDeleteButton(row);
                            } else {
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_inrange);
                                row.deleteLayout.setVisibility(View.GONE);
                            }
                            break;
                        case 0: // below target
                            row.readingText.setText(result);

                            //TalkBack
                            row.pillView.setContentDescription(context.getString(R.string.comm_belowtarget) + readingContentDescText);
                            if (currentItem.getReading().getReadingType() == 1) {
                                if (!isValueHolderContains) showDeleteButton(row);
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_low_manual);
                            } else {
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_low);
                                row.deleteLayout.setVisibility(View.GONE);

                            }
                            break;
                        case 3: // LO reading
                            if (currentItem.getReading().getReadingType() != 1) {
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_low);
                                row.deleteLayout.setVisibility(View.GONE);
                            } else {
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_low_manual);
                                if (!isValueHolderContains) showDeleteButton(row);
                            }
                            break;
                        case 4: // HI reading
                            if (currentItem.getReading().getReadingType() != 1) {
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_high);
                                row.deleteLayout.setVisibility(View.GONE);
                            } else {
                                row.pillView.setBackgroundResource(R.drawable.bg_pill_high_manual);
                                if (!isValueHolderContains) showDeleteButton(row);
                            }
                            break;
                        default:
                            break;
                    }
                }


                if (row != null) {
                    // Same "HK" source test as the partner note in bindReadingDetails. INVISIBLE
                    // keeps the icon's space so the time and pill stay aligned.
                    CountryInfo countryInfo = (CountryInfo) currentItem.getReading().getEntry(1, 0);
                    if (countryInfo != null && countryInfo.getSource().equals("HK")) {
                        row.partnerIcon.setVisibility(View.VISIBLE);
                    } else
                        row.partnerIcon.setVisibility(View.INVISIBLE);
                }

                // The same category is computed again. Categories 3 and 4 replace the number, meal
                // icon and unit with the localized HI or LO text.
                int readingType = appContext.getRangeCategory(currentItem.getReading());
                if (row != null) {
                    if (readingType == 3 || readingType == 4) {
                        //HI/LO readings show a text instead of the value
                        row.readingText.setVisibility(View.GONE);
                        row.mealIcon.setVisibility(View.GONE);
                        row.unitLayout.setVisibility(View.GONE);
                        if (row.lowHighText != null) {
                            row.lowHighText.setVisibility(View.VISIBLE);
                            row.lowHighText.setText((readingType == 4) ? context.getString(R.string.comm_hibtn) : context.getString(R.string.comm_lobtn));
                        }
                    } else {
                        row.readingText.setVisibility(View.VISIBLE);
                        row.unitLayout.setVisibility(View.VISIBLE);
                        if (row.lowHighText != null)
                            row.lowHighText.setVisibility(View.GONE);


                        // The first value of entry kind 3 picks the meal icon. Values 1, 2 and 3
                        // choose the pre_apple_white, post_apple_white and fastingicon drawables,
                        // with _big variants for large rows. A missing entry or any other value
                        // hides the icon but keeps its space.
                        IntPairEntry mealEntry = (IntPairEntry) currentItem.getReading().getEntry(3, 0);
                        dimensionHelper = DimensionHelper.getInstance(context);
                        if (row.mealIcon != null) {

                            if (mealEntry == null) {
                                row.mealIcon.setVisibility(View.INVISIBLE);
                            } else {
                                if (mealEntry.getFirst() == 1) {
                                    row.mealIcon.setVisibility(View.VISIBLE);
                                    if (currentItem.getType() == 0) {
                                        row.mealIcon.setImageResource(R.drawable.pre_apple_white);
                                    } else {
                                        row.mealIcon.setImageResource(R.drawable.pre_apple_white_big);
                                    }

                                } else if (mealEntry.getFirst() == 2) {
                                    row.mealIcon.setVisibility(View.VISIBLE);
                                    if (currentItem.getType() == 0) {
                                        row.mealIcon.setImageResource(R.drawable.post_apple_white);
                                    } else {
                                        row.mealIcon.setImageResource(R.drawable.post_apple_white_big);
                                    }

                                } else if (mealEntry.getFirst() == 3) {
                                    row.mealIcon.setVisibility(View.VISIBLE);
                                    if (currentItem.getType() == 0) {
                                        row.mealIcon.setImageResource(R.drawable.fastingicon);
                                    } else {
                                        row.mealIcon.setImageResource(R.drawable.fastingicon_big);
                                    }

                                } else {
                                    row.mealIcon.setVisibility(View.INVISIBLE);
                                }
                            }

                            // Refreshes the drawable state after the image resource may have
                            // changed on a recycled view.
                            row.mealIcon.refreshDrawableState();
                        }
                    }
                }

                if (row != null) {
                    // A flagged item is shown expanded: the icon strip is swapped for the detail
                    // rows and the background changes. The background is set in both cases because
                    // a recycled view may carry the other colour.
                    if (currentItem.isFlagged()) {
                        row.iconList.setVisibility(View.GONE);
                        row.detailsLayout.setVisibility(View.VISIBLE);
                        final int colourID = context.getResources().getColor(R.color.list_details_bg);
                        convertView.setBackgroundColor(colourID);
                    } else {
                        row.iconList.setVisibility(View.VISIBLE);
                        row.detailsLayout.setVisibility(View.GONE);
                        final int colourID = context.getResources().getColor(R.color.list_item_bg);
                        convertView.setBackgroundColor(colourID);

                    }

                    // The pill shows only for enabled items whose reading type is 0 or 1. Type 22
                    // rows therefore keep their delete row with no pill.
                    if (currentItem.isEnabled() && (currentItem.getReading().getReadingType() == 0 || currentItem.getReading().getReadingType() == 1)) {

                        row.pillView.setVisibility(View.VISIBLE);
                    } else {
                        row.pillView.setVisibility(View.GONE);
                    }
                }

                // Runs for every reading row, even collapsed ones, so the icon list always matches
                // the details. For a row whose data has a photo, this decodes and blurs the photo
                // file on every bind.
                bindReadingDetails(row, currentItem.getReading());

                // Set on each bind because a recycled pill may have come from a different row
                // kind. The listeners are the shared instances, so this only assigns them.
                row.pillView.setOnClickListener(pillClickListener);
                row.pillView.setOnTouchListener(pillTouchListener);

                // INVISIBLE keeps the divider's height, so rows keep the same spacing whichever
                // way the divider is set.
                if (currentItem.isVisible()) {
                    row.dividerView.setVisibility(View.VISIBLE);
                } else {
                    row.dividerView.setVisibility(View.INVISIBLE);
                }

            } else if (currentItem.getType() == 1) {
                // Separator rows show the item's title. They have no pill and no listeners.
                if (row != null && row.titleText != null) {
                    row.titleText.setText(currentItem.getTitle());
                }
            } else if (currentItem.getType() == 2 && row != null && row.weekLayout != null) {
                // The null checks allow for a summary-type item whose recycled holder was built
                // for another kind.
                bindWeekSummary(row.weekLayout);
            }


            // align the inner week layout with the item's offset
            if (currentItem.getType() == 2
                    && convertView.getHeight() > 0) {

                // Runs only once the view has a height, meaning it is a recycled view that has
                // already been laid out. The table's Y position is read from that earlier layout.
                View child = convertView.findViewById(R.id.table);

                if (child != null) {
                    int h = (int) child.getY();

                    child = convertView.findViewById(R.id.myweekInnerlayout);
                    if (child != null) {
                        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) child
                                .getLayoutParams();
                        if (mp != null) {

                            // The inner layout is pushed down by the item's offset minus the
                            // table's Y, never below 0. An offset of 120 with the table at 40
                            // gives 80, while an offset of 30 gives -10, which is clamped to 0.
                            mp.topMargin = currentItem.getOffset() - h;
                            if (mp.topMargin <= 0)
                                mp.topMargin = 0;
                            child.setLayoutParams(mp);
                        }
                    }
                }

            }


        }

        // For an empty vector this is the fresh "No Data" TextView. Otherwise it is the inflated
        // or recycled row with its holder as the tag.
        return convertView;
    }


    @Override
    public int getViewTypeCount() {
        // Covers the five item types 0 to 4 that getView inflates, and getItemViewType must stay
        // within that range.
        return 5;
    }

    @Override
    public ReadingEntry getItem(int position) {
        // Returns null for any position outside the vector, including the placeholder row of an
        // empty list.
        if (position >= 0 && position < items.size())
            return items.get(position);
        else
            return null;
    }

    /**
     * Besides keeping the handler for the click listeners, this also registers it with AppContext,
     * replacing the null registered in the constructor.
     */
    public void setActionHandler(ChartViewGroup h) {
        actionHandler = h;
        appContext.setEventView(h);
    }

    /** While a manual sync is pending, rows show no delete button. */
    public void setManualSyncPending(boolean pending) {
        // Only later showDeleteButton calls see this value, so rows already showing a button keep
        // it until they are bound again.
        deleteButtonsEnabled = !pending;
    }

    public void setSummaryData(HashMap<String, ArrayList<String>> data) {

        // The map is kept by reference and read at the next bind of a summary row. A null or empty
        // map gives the all-zero display.
        summaryData = data;
    }

    protected void setEditingEnabled(boolean shouldEnable) {
        this.editingEnabled = shouldEnable;
    }


    /**
     * Caches the child views of one row. Reading rows (types 0 and 3) fill almost every field,
     * separator rows only titleText, summary rows only weekLayout, and no-readings rows none, so
     * code that reads a field must first check the row type or for null.
     */
    public static class ViewHolder {
        public TextView titleText;
        public TextView timeText;
        public TextView meridiemText;
        public TextView readingText;
        public TextView lowHighText;
        public View pillView;
        public ImageView mealIcon;
        public LinearLayout iconList;
        public LinearLayout detailsLayout;
        public ImageView planeIcon;
        public ImageView cameraIcon;
        public ImageView carbsIcon;
        public ImageView insulinIcon;
        public ImageView exerciseIcon;
        public ImageView noteIcon;
        public ImageView locationIcon;
        public View dividerView;
        public LinearLayout unitLayout;
        public TextView unitPart1Text;
        public TextView unitPart2Text;
        /**
         * Both this and position are written only when the holder is created and are never read by
         * the adapter itself.
         */
        public int listPosition;

        public int position;

        public RelativeLayout line1Layout;
        public LinearLayout itemLayout;

        public LinearLayout deleteLayout;
        public DeleteTableViewRow deleteRow;
        public RelativeLayout leftItemLayout;

        public ImageView partnerIcon;
        public TextView addMoreNotesText;
        public ImageView addMoreIcon;
        public LinearLayout weekLayout;

    }
}
