/*
 * Draws one day of glucose readings as an Android view, with an optional insulin row and carb row
 * along the bottom. setPoints supplies the day's readings, and setChartSize and setRange are
 * needed before setMode. setMode shrinks the height for the overlay rows, pads the value range and
 * calls updateLayout, which builds the markers, line path and overlay cells and starts a radius
 * animation. onDraw and onTouchEvent read drawnPoints, path, insulinPoints and carbPoints; a tap
 * on a marker or overlay cell sends a page index to the parent fragment through
 * PointSelectionListener. The icon bitmaps are static, so each new instance decodes and scales
 * them again for every instance.
 */
package app.eventlist;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.hk.R;

import java.util.ArrayList;
import java.util.Vector;

import app.chart.MarkerShape;
import app.entry.CountryInfo;
import app.entry.DiaryEntry;
import app.entry.EventRecord;
import app.entry.IntPairEntry;
import app.entry.MeasurementEntry;
import app.entry.OverlayPoint;

public class ZoomChartView extends View implements BondingCallback
{
    // context for the view
    private Context context;

    //Stores icons for the markers
    private static Bitmap miniNoteIcon;
    /**
     * The mini icons are scaled to a square twice noteCircleSize wide and drawn offset down and
     * right of a point by notePadding. The loose icons below are scaled to twice circleSize and
     * centred on the point, so they cover the circle.
     */
    private static Bitmap miniActivityIcon;
    private static Bitmap miniFoodIcon;
    private static Bitmap miniInsulinIcon;
    private static Bitmap miniPhotoIcon;
    private static Bitmap miniPlaneIcon;
    private static Bitmap miniNoteIcIcon;
    private static Bitmap miniNoteIIcon;
    private static Bitmap miniNoteCIcon;
    private static Bitmap miniFoodColorIcon;
    private static Bitmap miniInsulinColorIcon;
    private static Bitmap looseNoteIcon;
    private static Bitmap looseActivityIcon;
    private static Bitmap looseFoodIcon;
    private static Bitmap looseMedsIcon;
    private static Bitmap loosePhotoIcon;
    private static Bitmap looseNoteIcIcon;
    private static Bitmap looseNoteIIcon;
    private static Bitmap looseNoteCIcon;
    private static Bitmap looseMedsColorIcon;
    private static Bitmap looseFoodColorIcon;
    private static Bitmap miniHeartIcon;

    /**
     * All readings of the day as passed to setPoints. Only their event index is read, to look up
     * records in dataStore. Its size sets the horizontal spacing, and its indices are the page
     * numbers reported on a tap.
     */
    private Vector<BgReading> points;
    /**
     * New markers built by updateLayout for the readings that pass the highlight filter, in
     * drawing order. onDraw paints them and onTouchEvent hit-tests them.
     */
    private Vector<BgReading> drawnPoints;
    /**
     * Value range mapped onto chartHeight, with rangeMin at the bottom edge. setMode widens it by
     * a marker-sized pad.
     */
    private double rangeMin;
    private double rangeMax;
    /**
     * Drawing area in pixels. chartHeight loses the overlay rows in setMode before points are
     * placed.
     */
    private int chartWidth;
    private int chartHeight;
    /**
     * These static defaults are replaced from dimension resources in the constructor. circleSize
     * is also the end value of the radius animation and the half-size of the square tap area.
     */
    private static float circleSize = 50;
    private static float noteCircleSize = 20;
    /**
     * Distance from a point's centre to the centre of its mini icon, applied on both axes.
     */
    private static float notePadding = 43;
    private static float textSize = 30f;

    // overlay Arrays and fields
    private Drawable insulinIcon;
    private Drawable carbIcon;


    /**
     * Colour of the value text drawn inside each marker.
     */
    private static int whiteColor = 0xFFFFFFFF;

    /**
     * Radius actually drawn, driven by the animator from 0 up to circleSize. The initial value is
     * taken from circleSize before the constructor reads the dimension resource.
     */
    float pointRadius = circleSize;
    /**
     * Animates the marker radius after each layout; see init.
     */
    private ValueAnimator animator;
    /**
     * Line through the drawn markers, rebuilt by updateLayout. It is null until the first layout,
     * so onDraw checks it.
     */
    private Path path;

    private static int lineColor = 0xFFFFFFFF;
    /**
     * Length of the radius animation in milliseconds.
     */
    private static int animDuration = 100;
    /**
     * 1 builds and draws the day chart, 2 only hides the no-readings text, and 3 only sets that
     * text. onDraw draws markers only in mode 1, while the overlay rows are drawn in every mode.
     */
    private int mode;

    private ZoomChartFragment fragment;

    private Typeface typeface;

    /**
     * 6 draws every reading. Any other value draws only the readings whose pair entry has that
     * first value, so a reading without a pair entry is drawn only when this is 6.
     */
    private int highlightType = 6;

    /**
     * Text view found in the layout passed to the constructor. It is shown when no reading is
     * drawn.
     */
    private OnyxTextView noReadingsView;

    /**
     * Overlay row sizes in pixels, used both to shrink chartHeight in setMode and to place the
     * rows in drawOverlay.
     */
    private float insulinRowHeight;
    private float carbRowHeight;
    private float insulinCarbGap;

    // points for insulin and carb to go into
    private Vector<OverlayPoint> insulinPoints;
    /**
     * Overlay cells built by addOverlayPoints. X comes from the reading's marker, and y is set to
     * the row top each time drawOverlay runs, so tap tests use the position from the last draw.
     */
    private Vector<OverlayPoint> carbPoints;
    private boolean showInsulin;
    private boolean showCarb;
    /**
     * Unit text drawn beside the insulin row icon.
     */
    private String unitLabel = "U";
    /**
     * Unit text for the carb row, read once from preferences in the constructor.
     */
    private String carbUnitString = "";

    // app context
    private AppContext dataStore;


    /**
     * Default constructor, Creates a new ChartView
     *
     * @param context Used to inflate the chart display points.
     */
    public ZoomChartView(Context context, ZoomChartFragment associateFragment, View view)
    {
        super(context);
        this.context = context;
        fragment = associateFragment;
        // Writing these shared statics changes the sizes for every instance, including the tap
        // area and animation end value used by views built earlier.
        circleSize = context.getResources().getDimension(R.dimen.one_day_circle_size);
        noteCircleSize = context.getResources().getDimension(R.dimen.one_day_note_circle_size);
        notePadding = context.getResources().getDimension(R.dimen.one_day_note_padding);
        textSize = context.getResources().getDimension(R.dimen.one_day_text_size);
        whiteColor = this.context.getResources().getColor(R.color.white);
        // Looked up in the view passed in, not in this view's own children.
        noReadingsView = (OnyxTextView) view.findViewById(R.id.one_day_no_readings);
        lineColor = this.context.getResources().getColor(R.color.one_day_line);

        //Bitmaps for mini markers
        miniNoteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note);
        // Each icon is decoded at resource size and then replaced by a square copy whose side is
        // the marker diameter.
        miniNoteIcon = scaleBitmap(miniNoteIcon, noteCircleSize*2);

        miniActivityIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_activity);
        miniActivityIcon = scaleBitmap(miniActivityIcon, noteCircleSize*2);

        miniFoodIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_food);
        miniFoodIcon = scaleBitmap(miniFoodIcon, noteCircleSize*2);

        miniInsulinIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_insulin);
        miniInsulinIcon = scaleBitmap(miniInsulinIcon, noteCircleSize*2);

        miniPhotoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_photo);
        miniPhotoIcon = scaleBitmap(miniPhotoIcon, noteCircleSize*2);

        //Bitmaps for normal markers
        looseNoteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_note);
        looseNoteIcon = scaleBitmap(looseNoteIcon, circleSize*2);

        looseActivityIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_activity);
        looseActivityIcon = scaleBitmap(looseActivityIcon, circleSize*2);

        looseFoodIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_food);
        looseFoodIcon = scaleBitmap(looseFoodIcon, circleSize*2);

        looseMedsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_meds);
        looseMedsIcon = scaleBitmap(looseMedsIcon, circleSize*2);

        loosePhotoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_photo);
        loosePhotoIcon = scaleBitmap(loosePhotoIcon, circleSize*2);

        miniPlaneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_white_plane);
        miniPlaneIcon = scaleBitmap(miniPlaneIcon, noteCircleSize*2);

        //Bitmaps for Loose markers
        looseNoteIcIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_ic);
        looseNoteIcIcon = scaleBitmap(looseNoteIcIcon, circleSize*2);

        miniNoteIcIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_ic);
        miniNoteIcIcon = scaleBitmap(miniNoteIcIcon, noteCircleSize*2);

        looseNoteIIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_i);
        looseNoteIIcon = scaleBitmap(looseNoteIIcon, circleSize*2);

        miniNoteIIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_i);
        miniNoteIIcon = scaleBitmap(miniNoteIIcon, noteCircleSize*2);

        looseNoteCIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_c);
        looseNoteCIcon = scaleBitmap(looseNoteCIcon, circleSize*2);

        miniNoteCIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_c);
        miniNoteCIcon = scaleBitmap(miniNoteCIcon, noteCircleSize*2);

        looseMedsColorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_meds_color);
        looseMedsColorIcon = scaleBitmap(looseMedsColorIcon, circleSize*2);

        looseFoodColorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.loose_food_color);
        looseFoodColorIcon = scaleBitmap(looseFoodColorIcon, circleSize*2);

        miniFoodColorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_food_color);
        miniFoodColorIcon = scaleBitmap(miniFoodColorIcon, noteCircleSize*2);

        miniInsulinColorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_insulin_color);
        miniInsulinColorIcon = scaleBitmap(miniInsulinColorIcon, noteCircleSize*2);

        miniHeartIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_heart);
        miniHeartIcon = scaleBitmap(miniHeartIcon, noteCircleSize*2);

        // Row icons are Drawables rather than bitmaps because drawOverlay sets their bounds on
        // every draw.
        insulinIcon = getResources().getDrawable(R.drawable.ic_insulin_white);
        carbIcon = getResources().getDrawable(R.drawable.ic_overlay_carb);

        carbUnitString = AppContext.getInstance().getStringPreference("carbUnitString");

        // init runs last because the animator's end value uses circleSize, which is only final
        // after the dimension reads above.
        init();
    }

    /**
     * add overlay points to arrays
     * @param record
     * @param day
     */
    private void addOverlayPoints(EventRecord record, int day, float x) {
        // Adds cells for this reading at marker x, tagged with its index in points so a tap can
        // open that page. The insulin row gets one cell for each insulin entry (entry type 7) with
        // a known label, so several cells can share one x. The carb row gets at most one cell
        // holding the record's carb total.
        if (showInsulin) {
            int numInsulinRec = record.getEntryCount(7);
            AppLog.debug("", "IOC Debug:numInsulinRec: " + numInsulinRec);
            for (int i = 0; i < numInsulinRec; i++) {
                MeasurementEntry me = (MeasurementEntry) record.getEntry(7, i);   // get insulin entry at index i
                if (me != null && me.matchesKnownLabel()) {
                    OverlayPoint op = new OverlayPoint(x, me.getValue(), OverlayPoint.TYPE_INSULIN);
                    op.setDayIndex(day);
                    insulinPoints.add(op);
                    AppLog.debug("", "IOC Debug: Insulin " + me.getValue());
                }
            }
            AppLog.debug("", "IOC Debug: total carb points " + insulinPoints.size());
        }
        if (showCarb) {
            int numCarbRec = record.getEntryCount(6);
            AppLog.debug("", "IOC Debug:numCarbRec: " + numCarbRec);
            // add carb point to carbPoints vector
            if (numCarbRec > 0 || (numCarbRec == 0 && record.getCarbTotal() > 0)) {
                OverlayPoint op = new OverlayPoint(x, record.getCarbTotal(), OverlayPoint.TYPE_CARB);
                op.setDayIndex(day);
                carbPoints.add(op);
                AppLog.debug("", "IOC Debug: Food " + record.getCarbTotal());
            }
        }
    }

    // setter for circle radius
    private void setPointRadius(float r)
    {
        // Called on every animator frame. postInvalidate schedules a redraw with the new radius.
        pointRadius = r;
        postInvalidate();
    };

    /**
     * Moves each end of the segment that lies above y=0 or below y=sizeY onto the point where the
     * line crosses that edge. If that crossing is left of 0 or right of sizeX, the end is moved
     * along the line to x=0 or x=sizeX instead. Ends inside the vertical range are kept even when
     * outside horizontally. The result is {x1,y1,x2,y2}. For example, (0,-10)-(10,10) with a
     * 100x100 canvas has m=2 and z=0, so the first end becomes (5,0).
     */
    static private float[] clipLineSegment(float x1, float y1, float x2, float y2, int sizeY, int sizeX)
    {
        // CLIP FIRST POINT
        float[] rd = new float[4];                    // rd is new coordinates for line (x1,y1)-(x2,y2) cliped against (0,0)-(x,y)
        float m;
        rd[0] = x1;
        rd[1] = y1;

        if (y1 > sizeY)                                 // point 1 lies below the bottom edge
        {
            // The line is y = m*x + (y1 - z). Solving it for y=sizeY gives the x below.
            m = (y2 - y1) / (x2 - x1);
            float z = x1 * m;
            rd[0] = (sizeY - y1 + z) / m;               // x where the line crosses y=sizeY
            if (rd[0] < 0)
            {
                rd[0] = 0;
                // On the line, x=0 gives y = y1 - z.
                rd[1] = y1 - z;
            }
            else if (rd[0] > sizeX)
            {
                rd[0] = sizeX;
                // On the line, x=sizeX gives y = y1 + m*sizeX - z.
                rd[1] = y1 + m * sizeX - z;
            }
            else
                rd[1] = sizeY;
        }
        else if (y1 < 0)                            // point 1 lies above the top edge
        {
            m = (y2 - y1) / (x2 - x1);
            float z = x1 * m;
            rd[0] = (-y1 + z) / m;                      // x where the line crosses y=0
            if (rd[0] < 0)
            {
                rd[0] = 0;
                rd[1] = y1 - z;
            }
            else if (rd[0] > sizeX)
            {
                rd[0] = sizeX;
                rd[1] = y1 + m * sizeX - z;
            }
            else
                rd[1] = 0;
        }

        // CLIP SECOND POINT
        rd[2] = x2;
        rd[3] = y2;

        // The second end is clipped against the same line, still expressed through the first
        // unclipped end (x1, y1).
        if (y2 > sizeY)
        {
            m = (y2 - y1) / (x2 - x1);
            float z = x1 * m;
            rd[2] = (sizeY - y1 + z) / m;               // x where the line crosses y=sizeY
            if (rd[2] < 0)
            {
                rd[2] = 0;
                rd[3] = y1 - z;
            }
            else if (rd[2] > sizeX)
            {
                rd[2] = sizeX;
                rd[3] = m * sizeX + y1 - z;
            }
            else
                rd[3] = sizeY;
        }
        else if (y2 < 0)
        {
            m = (y2 - y1) / (x2 - x1);
            float z = x1 * m;
            rd[2] = (-y1 + z) / m;                      // x where the line crosses y=0
            if (rd[2] < 0)
            {
                rd[2] = 0;
                rd[3] = y1 - z;
            }
            else if (rd[2] > sizeX)
            {
                rd[2] = sizeX;
                rd[3] = m * sizeX + y1 - z;
            }
            else
                rd[3] = 0;
        }

        return rd;
    }


    // draws a closed diamond around (x, y)
    private void drawDiamond(Canvas canvas, Paint paint, float[] pp, float x, float y, float off)
    {
        // pp must hold eight values. The corners are stored top, left, bottom, right at distance
        // off from the centre. drawPolyline with avoidTopEdge true chains them and closes back to
        // the top, so a FILL paint fills the diamond.
        pp[0] = x;
        pp[1] = y - off;
        pp[2] = x - off;
        pp[3] = y;
        pp[4] = x;
        pp[5] = y + off;
        pp[6] = x + off;
        pp[7] = y;
        drawPolyline(canvas, pp, paint, true);
    }

    /**
     * Stacks the insulin row above the carb row at the bottom of the canvas, starting at y. For
     * example, with both rows 40 px, a 10 px gap and a 1000 px canvas, y is 900: the insulin row
     * spans 900 to 940, y then moves to 950, and the carb row spans 950 to 990. No row is drawn
     * when neither overlay is shown.
     */
    private void drawOverlay(Canvas canvas) {
        Paint p = new Paint();
        float y = 0;
        if (showInsulin && showCarb) {
            y = canvas.getHeight() - (insulinRowHeight + carbRowHeight + insulinCarbGap * 2);
        } else if (showInsulin && !showCarb) {
            y = canvas.getHeight() - (insulinRowHeight + insulinCarbGap);
        } else if (!showInsulin && showCarb) {
            y = canvas.getHeight() - (carbRowHeight + insulinCarbGap);
        }

        // The icon is centred horizontally in a strip day_picker_width wide at the right edge and
        // vertically in the insulin row. Its rectangle is relative to the row top, so y is added
        // when the bounds are set.
        int iconX = getResources().getDimensionPixelSize(R.dimen.day_picker_width) / 2 - getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_width)/2;
        int iconY = (getResources().getDimensionPixelSize(R.dimen.overlay_insulin_height) - getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_height)) / 2;
        int left = canvas.getWidth() - getResources().getDimensionPixelSize(R.dimen.day_picker_width) + iconX;
        int right = left + getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_width);
        int top = iconY;
        int bottom = top + getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_height);

        Rect iconRect = new Rect(left, top, right, bottom);

        // draw insulin
        if (showInsulin) {
            p.setColor(getResources().getColor(R.color.overlay_insulin_bg));
            canvas.drawRect(0, y, canvas.getWidth(), y + insulinRowHeight, p);
            insulinIcon.setBounds(iconRect.left, (int) y + iconRect.top, iconRect.right, (int) y + iconRect.bottom);
            insulinIcon.draw(canvas);
            // Each cell's posY is set to its row top here, so onTouchEvent can only hit a cell
            // after a draw.
            for (int i = 0; i < insulinPoints.size(); i++) {
                drawOverlayPoint(canvas, y, insulinPoints.get(i));
                insulinPoints.get(i).setPosY(y);
            }

            p.setTextAlign(Paint.Align.LEFT);
            p.setTextSize(getResources().getDimension(R.dimen.overlay_ic_unit_text)); // measured in px
            p.setColor(Color.WHITE);
            Rect bounds = new Rect();
            p.getTextBounds(unitLabel, 0, unitLabel.length(), bounds);
            float x = 0;
            // The unit text reaches back over the icon's right edge by 40% of its own width, then
            // moves right by the gap. Its baseline is the row centre plus 40% of the text height,
            // which roughly centres it vertically.
            x = iconRect.right - bounds.width() * 0.4f;
            float timeCentreY = y + insulinRowHeight / 2; // place in vertical centre of overlay
            timeCentreY += bounds.height() * 0.4f;
            canvas.drawText(unitLabel, x+getResources().getDimension(R.dimen.overlay_ic_unit_text_gap), timeCentreY, p);
            // Moves y past the insulin row and the gap so that the carb row starts below it.
            y += getResources().getDimension(R.dimen.overlay_insulin_height) + getResources().getDimension(R.dimen.overlay_insulin_carb_gap);
        }
        // draw carb
        int carbIconX = getResources().getDimensionPixelSize(R.dimen.day_picker_width) / 2 - getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_width)/2;
        // Carb icon offsets are relative to the carb row top, which is only known after the
        // insulin row moves y.
        int carbIconY = (int) ((carbRowHeight - getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_height)) / 2);
        int cleft = canvas.getWidth() - getResources().getDimensionPixelSize(R.dimen.day_picker_width) + carbIconX;
        int cright = cleft + getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_width);
        int ctop = carbIconY;
        int cbottom = ctop + getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_height);
        Rect carbIconRect = new Rect(cleft, ctop, cright, cbottom);

        if (showCarb) {
            p.setColor(getResources().getColor(R.color.overlay_carb_bg));
            canvas.drawRect(0, y, canvas.getWidth(), y + carbRowHeight, p);
            carbIcon.setBounds(carbIconRect.left, (int) y + carbIconRect.top, carbIconRect.right, (int) y + carbIconRect.bottom);
            carbIcon.draw(canvas);
            for (int i = 0; i < carbPoints.size(); i++) {
                drawOverlayPoint(canvas, y, carbPoints.get(i));
                carbPoints.get(i).setPosY(y);
            }

            p.setTextAlign(Paint.Align.LEFT);
            p.setTextSize(getResources().getDimension(R.dimen.overlay_ic_unit_text)); // measured in px
            p.setColor(Color.WHITE);
            Rect bounds = new Rect();
            p.getTextBounds(carbUnitString, 0, carbUnitString.length(), bounds);
            float x2 = 0;
            x2 = carbIconRect.right - bounds.width() * 0.4f;
            float timeCentreY2 = carbRowHeight / 2;
            timeCentreY2 += bounds.height() * 0.4f;
            canvas.drawText(carbUnitString, x2+getResources().getDimension(R.dimen.overlay_ic_unit_text_gap), y + timeCentreY2, p);
        }
    }

    /**
     * Draws one cell as a rounded rectangle overlay_bg_width wide, centred on the cell's x, and
     * overlay_insulin_height tall from the row top y. Both row types use that height. The label is
     * centred in the rectangle, and a cell without a label shows only its background.
     */
    private void drawOverlayPoint(Canvas canvas, float y, OverlayPoint op) {
        float iw = context.getResources().getDimension(R.dimen.overlay_bg_width);
        float ih = context.getResources().getDimension(R.dimen.overlay_insulin_height);
        float rc = context.getResources().getDimension(R.dimen.overlay_bg_corner);

        if (op == null) return;

        Paint p = new Paint();
        if (op.getType() == OverlayPoint.TYPE_INSULIN) {                                        // choose colour to draw insulin bg
            p.setColor(getResources().getColor(R.color.overlay_insulin_point_bg));
        } else if (op.getType() == OverlayPoint.TYPE_CARB) {                                    // choose colour to draw carb bg
            p.setColor(getResources().getColor(R.color.overlay_carb_point_bg));
        }

        // For example, posX 300 and width 60 give left 270 and right 330. Both are truncated to
        // whole pixels.
        float left = (float) -(iw / 2) + op.getPosX();
        int bgLeft = (int) left;                                                        // round coordinate to int
        int bgRight = (int) (left + iw);
        float bgtop = y;
        float bgbottom = bgtop + ih;
        canvas.drawRoundRect(bgLeft, bgtop, bgRight, bgbottom, rc, rc, p);                            // draw bg

        p.setColor(getResources().getColor(R.color.overlay_ic_text));
        p.setTextAlign(Paint.Align.CENTER);                                                     // set text centred on x
        p.setTextSize(getResources().getDimension(R.dimen.overlay_ic_text)); // measured in px
        p.setTypeface(typeface);

        if (op.getLabel() != null) {
            // ascent is negative, so subtracting half of descent+ascent from the box centre gives
            // a baseline that centres the glyphs vertically.
            float yText = bgtop + ih / 2 - (p.descent() + p.ascent()) / 2;                      // calculate vertical centre of text
            canvas.drawText(op.getLabel(), op.getPosX(), yText, p);                              // write string
        }
    }

    /**
     * Builds the chart points and path, then starts the animation
     */
    private void updateLayout()
    {
        // Week mode: hide the no readings view
        if(mode == 2)
        {
            noReadingsView.setVisibility(View.GONE);
            postInvalidate();
        } else
        if (mode == 1) {

            // Mode 1 rebuilds everything from points on each call: the markers, path and overlay
            // cells are cleared first. When discontinuousValue is set, the next point added to the
            // path starts with moveTo instead of lineTo, so no line leads into it; the flag is
            // then cleared.
            boolean discontinuousValue = false;
            drawnPoints.clear();
            insulinPoints.clear();
            carbPoints.clear();
            path = new Path();

            for (int j = 0; j < this.points.size(); j++) {
                // The record supplies type, time and entries. Entry type 1 index 0 (CountryInfo)
                // holds the value used for height, and entry type 3 index 0 (IntPairEntry) is used
                // by the highlight filter.
                EventRecord er = dataStore.getEvent(this.points.get(j).getEventIndex());
                CountryInfo ci = (CountryInfo) dataStore.getEntry(this.points.get(j).getEventIndex(), 1, 0);
                IntPairEntry ipe = (IntPairEntry) dataStore.getEntry(this.points.get(j).getEventIndex(), 3, 0);

                // Without a CountryInfo the height value stays 0.
                double y = 0.0f;
                if(ci != null)
                {
                    y = ci.getValue();
                }

                //Events with tags other than 0 and 1 are placed between their neighbours without connecting lines
                BgReading point = null;

                if(er.getReadingType() != 0 && er.getReadingType() != 1)
                {
                    // The first and last readings have no neighbour on one side, so they are
                    // always placed at rangeMax/4 and start a new line piece.
                    if (j != 0 && j != this.points.size() - 1) {
                        y = rangeMax / 4;
                        EventRecord erBefore = null;
                        // Walks back to the nearest reading of type 0 or 1. Setting k to -1 ends
                        // the loop with erBefore kept, and each miss resets it to null, so finding
                        // none leaves null.
                        for (int k = (j - 1); k >= 0; k--) {
                            erBefore = dataStore.getEvent(this.points.get(k).getEventIndex());
                            if(erBefore.getReadingType() == 0 ||
                                    erBefore.getReadingType() == 1)
                            {
                                k = -1;
                            } else {
                                erBefore = null;
                            }
                        }

                        EventRecord erAfter = null;
                        // Same search forward. Setting k to the size ends the loop with erAfter
                        // kept.
                        for (int k = (j + 1); k < this.points.size(); k++) {
                            erAfter = dataStore.getEvent(this.points.get(k).getEventIndex());
                            if(erAfter.getReadingType() == 0 ||
                                    erAfter.getReadingType() == 1)
                            {
                                k = this.points.size();
                            } else {
                                erAfter = null;
                            }
                        }

                        //Find before and after records that are valid
                        if (erBefore != null && erAfter != null) {
                            // Neighbour values are truncated to int before positioning; a
                            // neighbour without CountryInfo counts as 0.
                            int beforeHeight = 0;
                            CountryInfo beforeci = (CountryInfo) erBefore.getEntry(1, 0);
                            if (beforeci != null) {
                                beforeHeight = (int) beforeci.getValue();
                            }
                            int afterHeight = 0;
                            CountryInfo afterci= (CountryInfo) erAfter.getEntry(1, 0);
                            if (afterci != null) {
                                afterHeight = (int) afterci.getValue();
                            }

                            // All three points get the same x here, because drawnPoints does not
                            // change between these calls, so the point is placed between the two
                            // readings by its time.
                            BgReading pointBefore = createPoint(erBefore.getTimestamp(), beforeHeight);
                            BgReading pointAfter = createPoint(erAfter.getTimestamp(), afterHeight);
                            point = createPoint(er.getTimestamp(), 0);

                            //Estimate where the point lies
                            long span = erAfter.getTimestamp() - erBefore.getTimestamp();
                            // Interpolates in screen pixels by time, and a zero span keeps the
                            // height of the earlier point. For example, the earlier point at t=0
                            // and y=400, the later at t=600000 and y=200, and this one at t=150000
                            // give a = -200/600000 and yInter = 350.
                            float a = span == 0 ? 0 : (pointAfter.getPositionY() - pointBefore.getPositionY()) / span;

                            float yInter = pointBefore.getPositionY() + a * (er.getTimestamp() - erBefore.getTimestamp());
                            point.setPositionY(yInter);
                        } else {
                            discontinuousValue = true;
                            y =  rangeMax / 4;
                        }
                    } else {
                        discontinuousValue = true;
                        y =  rangeMax / 4;
                    }
                }

                if(point == null){
                    // Readings of type 0 or 1, and the fallback cases above, are placed from y.
                    // createPoint takes x from how many points are already drawn, so filtered-out
                    // readings do not advance x.
                    point = createPoint(er.getTimestamp(), y);
                }
                point.setEventIndex(this.points.get(j).getEventIndex());

                ArrayList<DiaryEntry> diaryL = er.getEntries();

                // The marker code comes from the entry types other than 1 and 3. The first such
                // type is used, and any second differing type turns it into 4. For example, types
                // [5,5] give 5, [5,16] give 4, and [1,3] give -1, which draws no icon.
                int diaryType = -1;
                DiaryEntry de;
                for(int i = 0; i < diaryL.size(); i++ )
                {
                    de = diaryL.get(i);
                    //Entry types 1 and 3 do not choose the marker; differing types fall back to the note marker (4)
                    if(de.getType() != 1 && de.getType() != 3)
                    {
                        if(diaryType < 0)
                        {
                            diaryType = de.getType();
                        } else
                        if (diaryType != de.getType())
                        {
                            diaryType = 4;
                        }
                    }
                }

                // Any carb entry (type 6) counts as code 6, or as 4 when combined with another
                // type.
                if(er.getEntryCount(6) > 0)
                {
                    if(diaryType < 0)
                    {
                        diaryType = 6;
                    } else
                    if (diaryType != 6)
                    {
                        diaryType = 4;
                    }

                }

                // A reading whose source is "HK" shows the heart icon (74), whatever entries it
                // has.
                if(ci != null)
                {
                   if(ci.getSource().equals("HK")) {
                       diaryType = 74;
                   }
                }

                point.setMarkerIcon(diaryType);

                // Categories 0 and 3 use the low colour, 1 the in-range colour, and 2 and 4 the
                // high colour. Any other category keeps the marker's default colour.
                switch(dataStore.getRangeCategory(er))
                {
                    case 0:
                        point.setColor(context.getResources().getColor(R.color.low));
                        break;
                    case 1:
                        point.setColor(context.getResources().getColor(R.color.inrange));
                        break;
                    case 2:
                    case 4:
                        point.setColor(context.getResources().getColor(R.color.high));
                        break;
                    case 3:
                        point.setColor(context.getResources().getColor(R.color.low));
                        break;
                }

                // Type 1 readings are drawn as diamonds. Type 22 readings swap a mini code for its
                // loose, centred counterpart: 4 to 22, 5 to 44, 6 to 55, 7 to 66 and 16 to 33.
                // Other codes stay as they are.
                if(er.getReadingType() == 1)
                {
                    point.setMarkerShape(MarkerShape.DIAMOND);
                } else
                if(er.getReadingType() == 22)
                {
                    // switch mini markers to their loose variants
                    switch (diaryType){
                        case 4:
                            point.setMarkerIcon(22);
                            break;
                        case 5:
                            point.setMarkerIcon(44);
                            break;
                        case 6:
                            point.setMarkerIcon(55);
                            break;
                        case 7:
                            point.setMarkerIcon(66);
                            break;
                        case 16:
                            point.setMarkerIcon(33);
                            break;
                    }
                }

                //Use insulin colored markers when the insulin overlay is shown
                if(er.getEntryCount(7) != 0 && showInsulin)
                {
                    if(point.getMarkerIcon() == 7)
                    {
                        point.setMarkerIcon(72);
                    } else
                    if(point.getMarkerIcon() == 66){
                        point.setMarkerIcon(73);
                    }
                }

                //Converting note markers and food marker
                if (er.getEntryCount(7) != 0 && er.getCarbTotal() != 0) {
                    if (er.getReadingType() == 22) {
                        if (showInsulin && !showCarb) {
                            point.setMarkerIcon(18);
                        } else if (!showInsulin && showCarb) {
                            point.setMarkerIcon(19);
                        } else if (showInsulin && showCarb) {
                            point.setMarkerIcon(17);
                        }
                    } else {
                        if (showInsulin && !showCarb) {
                            point.setMarkerIcon(70);
                        } else if (!showInsulin && showCarb) {
                            point.setMarkerIcon(71);
                        } else if (showInsulin && showCarb) {
                            point.setMarkerIcon(69);
                        }
                    }
                }

                else if (er.getEntryCount(7) != 0 && er.getCarbTotal() == 0) {
                    if (er.getReadingType() == 22) {
                        if (showInsulin && point.getMarkerIcon() != 73) {
                            point.setMarkerIcon(18);
                        }
                    } else {
                        if (point.getMarkerIcon() == 4) {
                            if (showInsulin) {
                                point.setMarkerIcon(70);
                            }
                        }
                    }
                }

                else if (er.getEntryCount(7) == 0 && er.getCarbTotal() != 0) {

                    if (er.getReadingType() == 22) {
                        if (showCarb && point.getMarkerIcon() != 55) {
                            point.setMarkerIcon(19);
                        }
                    } else {
                        if (point.getMarkerIcon() == 4) {
                            if (showCarb) {
                                point.setMarkerIcon(71);
                            }
                        }
                    }
                }

                //Attach the reading value and time label
                if(ci != null)
                {
                    point.setGlucoseValue(ci.getValue());
                    point.setTimeSlot(er.getTimeSlot());
                }

                // Applied last, so airplane mode overrides every icon chosen above, including the
                // heart.
                if(er.isAirplaneMode())
                {
                    point.setMarkerIcon(68);
                }

                // The first drawn point starts the path. Each later one draws a line from the
                // previous point and then starts a new contour at itself, unless
                // discontinuousValue asks for a break.
                if(ipe == null) {
                    if(highlightType == 6) {
                        if (drawnPoints.size() == 0) {
                            path.moveTo(point.getPositionX(), point.getPositionY());
                        } else {
                            if (!discontinuousValue) {
                                path.lineTo(point.getPositionX(), point.getPositionY());
                                path.moveTo(point.getPositionX(), point.getPositionY());
                            } else {
                                path.moveTo(point.getPositionX(), point.getPositionY());
                                discontinuousValue = false;
                            }
                        }
                        drawnPoints.add(point);
                        // Overlay cells are made only for drawn readings, and they carry j, the
                        // index in points, as the page to open on a tap.
                        addOverlayPoints(er, j, point.getPositionX());
                    }
                } else if(ipe.getFirst() == highlightType || highlightType == 6){
                    if(drawnPoints.size() == 0)
                    {
                        path.moveTo(point.getPositionX(), point.getPositionY());
                    } else {
                        if (!discontinuousValue) {
                            path.lineTo(point.getPositionX(), point.getPositionY());
                            path.moveTo(point.getPositionX(), point.getPositionY());
                        } else {
                            path.moveTo(point.getPositionX(), point.getPositionY());
                            discontinuousValue = false;
                        }
                    }

                    drawnPoints.add(point);
                    addOverlayPoints(er, j, point.getPositionX());
                }
            }

            // Every point ends with a moveTo, so the last contour holds no segment, and closing it
            // adds no line back to the first point.
            path.close();
            postInvalidate();

            // The animator is started below whether or not any point was drawn.
            if(drawnPoints.size() == 0)
            {
                noReadingsView.setVisibility(View.VISIBLE);
            } else {
                // Hide no readings view if it is visible
                noReadingsView.setVisibility(View.GONE);
                //Ensure we always have the max size of the chart while the animation shows
                if(animator.isRunning())
                {
                    animator.cancel();
                }
            }

            // Running animation
            animator.start();
        } else
        if(mode == 3)
        {
            // Mode 3 only changes the text; it does not change whether the view is visible.
            noReadingsView.setText(context.getResources().getString(R.string.modaldaynoreadingstxt));
        }
        AppLog.debug("", "IOC Debug: total carb points " + carbPoints.size());
    }

    /**
     * X is the integer spacing chartWidth/(points.size()+1) times the number of points drawn so
     * far plus one. For example, width 800 and 3 readings give 200 and 400 for the first two drawn
     * points. Y converts the value with toDisplayGlucose and maps it so rangeMin lands on
     * chartHeight and rangeMax on 0. For example, height 600, range -20..180 and value 80 give
     * factor 3 and y = 600 - 100*3 = 300.
     */
    private BgReading createPoint(long timestamp, double y)
    {
        double xPos;
        double yPos;
        double val = (double)dataStore.toDisplayGlucose(y);

        xPos = ((double)(chartWidth / (points.size() + 1)) * (drawnPoints.size() + 1));
        double factor = 1.0f;
        if(rangeMax - rangeMin > 0)
        {
            factor = (float)((double)chartHeight / ((double)rangeMax - (double)rangeMin));
        }
        yPos = (float)((double)chartHeight - ((val - rangeMin) * factor));
        // Positions are truncated to whole pixels.
        BgReading cp = new BgReading(context, (int)xPos, (int)yPos);

        return cp;
    }

    /**
     * Inits the chart.
     */
    private void init()
    {
        //Prepare data
        dataStore = AppContext.getInstance();
        drawnPoints = new Vector<BgReading>();

        // Runs from 0 to circleSize as read in the constructor. Each frame sets pointRadius to the
        // value truncated to int.
        animator = ValueAnimator.ofFloat(0, circleSize);
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Float value = (Float)animation.getAnimatedValue();
                setPointRadius((int)value.intValue());
            }});

        // Bold version of the font loaded from assets, used for the marker values and the overlay
        // labels.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/avenir-roman.otf");
        typeface = Typeface.create(typeface, Typeface.BOLD);

        // init arrays for overlay
        insulinPoints = new Vector<OverlayPoint>();
        carbPoints = new Vector<OverlayPoint>();

        // The insulin row height is the same dimension drawOverlayPoint and drawOverlay use for
        // cell height and row advance.
        insulinRowHeight = context.getResources().getDimension(R.dimen.overlay_insulin_height);
        carbRowHeight = context.getResources().getDimension(R.dimen.overlay_carb_height);
        insulinCarbGap = context.getResources().getDimension(R.dimen.overlay_insulin_carb_gap);
    }

    /**
     * Scales each axis separately to newHeight, so the result is always a newHeight by newHeight
     * square whatever the source shape. For example, a 48x32 source with newHeight 40 is scaled by
     * 0.833 horizontally and 1.25 vertically. Filtering is on, for smoother edges.
     */
    private Bitmap scaleBitmap(Bitmap bm, float newHeight){
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newHeight) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

        return resizedBitmap;
    }

    /**
     * xy holds points as consecutive pairs, and fewer than two points draws nothing. The first
     * segment is always clipped and drawn. Each later segment is skipped when both its ends are
     * above the top or both below the bottom. With avoidTopEdge false, every segment starts its
     * own contour at its clipped start. With it true, segments are chained and a final line runs
     * back to the unclipped first point, closing the shape.
     */
    protected void drawPolyline(Canvas canvas, float[] xy, Paint paint, boolean avoidTopEdge)  // xy is float array for a set of lines (x1,y1,x2,y2,x3,y3,...)
    {
        Path p=new Path();
        int sizeY = canvas.getHeight();
        int sizeX = canvas.getWidth();
        int n=xy.length; if(n<4)return;
        float[] rd = clipLineSegment(xy[0], xy[1], xy[2], xy[3], sizeY, sizeX);  // CLIP first two points
        p.moveTo(rd[0], rd[1]);
        p.lineTo(rd[2], rd[3]);
        n=xy.length;
        for(int i=4;i<n;i+=2)
        {
            if(xy[i-1]<0 && xy[i+1]<0)continue;         // line is above
            if((xy[i - 1] > sizeY) && (xy[i + 1] > sizeY))continue;   // line is below
            rd = clipLineSegment(xy[i-2], xy[i-1], xy[i], xy[i+1], sizeY, sizeX);  // CLIP segment
            if (!avoidTopEdge) {
                p.moveTo(rd[0], rd[1]);
            }
            p.lineTo(rd[2], rd[3]);
        }

        if (avoidTopEdge) {
            p.lineTo(xy[0], xy[1]);
        }


        canvas.drawPath(p, paint);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // Only mode 1 draws the line and markers. The line is a 5 px stroke under the filled
        // markers, which use the animated pointRadius.
        if (mode == 1)
        {
            paint.setStrokeWidth(5f);
            paint.setColor(lineColor);
            paint.setStyle(Paint.Style.STROKE);
            if(path != null)
            {
                canvas.drawPath(path, paint);
            }
            BgReading cp;
            paint.setStyle(Paint.Style.FILL);

            for(int i = 0; i < drawnPoints.size(); i++)
            {
                cp = drawnPoints.get(i);

                paint.setColor(cp.getColor());
                switch (cp.getMarkerShape()) {
                    case DIAMOND:
                        drawDiamond(canvas, paint, new float[8], cp.getPositionX(), cp.getPositionY(), pointRadius);
                        break;
                    default:
                        canvas.drawCircle(cp.getPositionX(), cp.getPositionY(), pointRadius, paint);
                        break;
                }
                paint.setColor(whiteColor);

                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(textSize);
                paint.setTypeface(typeface);
                // The value is centred on the marker with the same ascent and descent adjustment
                // used for overlay labels.
                if(cp.formatGlucose() != null) {
                    canvas.drawText(cp.formatGlucose(), cp.getPositionX(), cp.getPositionY() - ((paint.descent() + paint.ascent()) / 2), paint);
                }
                // mini markers sit at the lower right of the point, loose markers are centred on it
                switch(cp.getMarkerIcon())
                {
                    // Only the codes listed here draw an icon; -1 and any other code draw none.
                    case 4:
                        canvas.drawBitmap(miniNoteIcon,  cp.getPositionX() + notePadding - miniNoteIcon.getWidth()/2, cp.getPositionY() + notePadding - miniNoteIcon.getHeight()/2, null);
                        break;
                    case 5:
                        canvas.drawBitmap(miniActivityIcon,  cp.getPositionX() + notePadding - miniActivityIcon.getWidth()/2, cp.getPositionY() + notePadding - miniActivityIcon.getHeight()/2, null);
                        break;
                    case 6:
                        // With the carb row shown, food markers use the coloured icon so they
                        // match the row.
                        if(showCarb) {
                            canvas.drawBitmap(miniFoodColorIcon,  cp.getPositionX() + notePadding - miniFoodColorIcon.getWidth()/2, cp.getPositionY() + notePadding - miniFoodColorIcon.getHeight()/2, null);
                        } else {
                            canvas.drawBitmap(miniFoodIcon,  cp.getPositionX() + notePadding - miniFoodIcon.getWidth()/2, cp.getPositionY() + notePadding - miniFoodIcon.getHeight()/2, null);
                        }
                        break;
                    case 7:
                        canvas.drawBitmap(miniInsulinIcon,  cp.getPositionX() + notePadding - miniInsulinIcon.getWidth()/2, cp.getPositionY() + notePadding - miniInsulinIcon.getHeight()/2, null);
                        break;
                    case 16:
                        canvas.drawBitmap(miniPhotoIcon,  cp.getPositionX() + notePadding - miniPhotoIcon.getWidth()/2, cp.getPositionY() + notePadding - miniPhotoIcon.getHeight()/2, null);
                        break;
                    case 17:
                        canvas.drawBitmap(looseNoteIcIcon,  cp.getPositionX() - looseNoteIcIcon.getWidth()/2, cp.getPositionY() - looseNoteIcIcon.getHeight()/2, null);
                        break;
                    case 18:
                        canvas.drawBitmap(looseNoteIIcon,  cp.getPositionX() - looseNoteIIcon.getWidth()/2, cp.getPositionY() - looseNoteIIcon.getHeight()/2, null);
                        break;
                    case 19:
                        canvas.drawBitmap(looseNoteCIcon,  cp.getPositionX() - looseNoteCIcon.getWidth()/2, cp.getPositionY() - looseNoteCIcon.getHeight()/2, null);
                        break;
                    case 22:
                        canvas.drawBitmap(looseNoteIcon,  cp.getPositionX() - looseNoteIcon.getWidth()/2, cp.getPositionY() - looseNoteIcon.getHeight()/2, null);
                        break;
                    case 33:
                        canvas.drawBitmap(loosePhotoIcon,  cp.getPositionX() - loosePhotoIcon.getWidth()/2, cp.getPositionY() - loosePhotoIcon.getHeight()/2, null);
                        break;
                    case 44:
                        canvas.drawBitmap(looseActivityIcon,  cp.getPositionX() - looseActivityIcon.getWidth()/2, cp.getPositionY() - looseActivityIcon.getHeight()/2, null);
                        break;
                    case 55:
                        if(showCarb) {
                            canvas.drawBitmap(looseFoodColorIcon,  cp.getPositionX() - looseFoodColorIcon.getWidth()/2, cp.getPositionY() - looseFoodColorIcon.getHeight()/2, null);
                        } else {
                            canvas.drawBitmap(looseFoodIcon,  cp.getPositionX() - looseFoodIcon.getWidth()/2, cp.getPositionY() - looseFoodIcon.getHeight()/2, null);
                        }
                        break;
                    case 66:
                        canvas.drawBitmap(looseMedsIcon,  cp.getPositionX() - looseMedsIcon.getWidth()/2, cp.getPositionY() - looseMedsIcon.getHeight()/2, null);
                        break;
                    case 68:
                        canvas.drawBitmap(miniPlaneIcon,  cp.getPositionX() + notePadding - miniPlaneIcon.getWidth()/2, cp.getPositionY() + notePadding - miniPlaneIcon.getHeight()/2, null);
                        break;
                    case 69:
                        canvas.drawBitmap(miniNoteIcIcon,  cp.getPositionX() + notePadding - miniNoteIcIcon.getWidth()/2, cp.getPositionY() + notePadding - miniNoteIcIcon.getHeight()/2, null);
                        break;
                    case 70:
                        canvas.drawBitmap(miniNoteIIcon,  cp.getPositionX() + notePadding - miniNoteIIcon.getWidth()/2, cp.getPositionY() + notePadding - miniNoteIIcon.getHeight()/2, null);
                        break;
                    case 71:
                        canvas.drawBitmap(miniNoteCIcon,  cp.getPositionX() + notePadding - miniNoteCIcon.getWidth()/2, cp.getPositionY() + notePadding - miniNoteCIcon.getHeight()/2, null);
                        break;
                    case 72:
                        canvas.drawBitmap(miniInsulinColorIcon,  cp.getPositionX() + notePadding - miniInsulinColorIcon.getWidth()/2, cp.getPositionY() + notePadding - miniInsulinColorIcon.getHeight()/2, null);
                        break;
                    case 73:
                        // looseMedsIcon and looseMedsColorIcon are both scaled to the same square,
                        // so the width taken here matches the bitmap drawn.
                        canvas.drawBitmap(looseMedsColorIcon,  cp.getPositionX() - looseMedsIcon.getWidth()/2, cp.getPositionY() - looseMedsColorIcon.getHeight()/2, null);
                        break;
                    case 74:
                        canvas.drawBitmap(miniHeartIcon,  cp.getPositionX() + notePadding - miniHeartIcon.getWidth()/2, cp.getPositionY() + notePadding - miniHeartIcon.getHeight()/2, null);
                        break;
                }
            }
        }
        // overlay drawer
        drawOverlay(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift hit-tests. Every event still redraws and returns true, so the view
        // keeps receiving the rest of each gesture.
        int action = event.getActionMasked();

        int x = (int) event.getX();
        int y = (int) event.getY();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            for(int i = 0; i < drawnPoints.size(); i++)
            {
                BgReading cp = drawnPoints.get(i);
                // The hit area is a square reaching circleSize from the marker centre on each
                // side, whatever radius is being drawn.
                Rect r = new Rect((int)(cp.getPositionX() - circleSize), (int)(cp.getPositionY() - circleSize), (int)(cp.getPositionX() + circleSize), (int)(cp.getPositionY() + circleSize));

                if(r.contains(x, y))
                {
                    if (fragment != null) {
                        // The parent fragment is cast to PointSelectionListener. showPage is given
                        // the index in points of each reading whose event index matches the
                        // marker.
                        PointSelectionListener listener = (PointSelectionListener)fragment.getParentFragment();

                        // the pages are of all points, drawn or not
                        for (int j = 0; listener != null && j < points.size(); j++)
                            if (points.get(j).getEventIndex() == cp.getEventIndex())
                                listener.showPage(j);
                    }
                }
            }

            // check if taps is in any insulin/carb points
            for (int i = 0; i < insulinPoints.size(); i++) {
                // A cell's square is centred on its x and on the row top stored as posY, and a hit
                // opens the page index stored with the cell.
                OverlayPoint comparePoint = insulinPoints.get(i);
                if (comparePoint != null) {
                    Rect r = new Rect((int) (comparePoint.getPosX() - circleSize), (int) (comparePoint.getPosY() - circleSize), (int) (comparePoint.getPosX() + circleSize), (int) (comparePoint.getPosY() + circleSize));
                    if (r.contains(x, y)) {
                        if (fragment != null) {
                            PointSelectionListener listener = (PointSelectionListener) fragment.getParentFragment();

                            if (listener != null) {
                                listener.showPage(comparePoint.getDayIndex());
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < carbPoints.size(); i++) {
                OverlayPoint comparePoint2 = carbPoints.get(i);
                if (comparePoint2 != null) {
                    Rect r = new Rect((int) (comparePoint2.getPosX() - circleSize), (int) (comparePoint2.getPosY() - circleSize), (int) (comparePoint2.getPosX() + circleSize), (int) (comparePoint2.getPosY() + circleSize));
                    if (r.contains(x, y)) {
                        if (fragment != null) {
                            PointSelectionListener listener = (PointSelectionListener) fragment.getParentFragment();

                            if (listener != null) {
                                listener.showPage(comparePoint2.getDayIndex());
                            }
                        }
                    }
                }
            }
        }
        invalidate();
        return true;
    }

    /**
     * Sets the points for the chart
     * @param points
     */
    public void setPoints(Vector<BgReading> points)
    {
        // Only stores the list. Markers are built when setMode runs updateLayout.
        this.points = points;
    }

    /**
     * Needs setChartSize and setRange first. Each call subtracts the overlay rows from the current
     * chartHeight and widens the current range, so calling it again without resetting them
     * compounds both changes. It then lays the chart out again.
     */
    public void setMode(int highlightType, int mode, boolean showInsulin, boolean showCarb) {
        this.highlightType = highlightType;
        this.mode = mode;
        this.showInsulin = showInsulin;
        this.showCarb = showCarb;

        // Reduce chart height when one or more overlay rows are present.
        if(showInsulin && showCarb) {
            chartHeight -= (insulinRowHeight + carbRowHeight + insulinCarbGap * 2);
        } else if (showInsulin && !showCarb) {
            chartHeight -= (insulinRowHeight + insulinCarbGap);
        } else if (!showInsulin && showCarb) {
            chartHeight -= (carbRowHeight + insulinCarbGap);
        }

        // Determines the factor for the range and pads the range so the markers fit at top and bottom
        double factor = 1.0f;
        if(rangeMax - rangeMin > 0)
        {
            factor = (float)((double)chartHeight / ((double)rangeMax - (double)rangeMin));
        }

        // Pad is the circle diameter expressed in value units. The top gains two diameters and the
        // bottom one, so markers fit at both edges. For example, height 600, range 40..240 and
        // circleSize 30 give factor 3, pad 20 and a range of 0..280.
        double pad = (((double)circleSize / factor) * 2);
        rangeMax = rangeMax + (2*pad);
        rangeMin = rangeMin - pad;

        updateLayout();
    }

    public void setChartSize(int width, int height)
    {
        // Pixel size of the drawing area. setMode later takes the overlay rows off the height.
        chartWidth = width;
        chartHeight = height;
    }
    public void setRange(double start, double end)
    {
        // Unpadded value range. setMode adds padding for the markers.
        rangeMin = start;
        rangeMax = end;
    }
}
