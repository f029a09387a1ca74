/*
 * Draws a floating "pill" label over a chart; it grows out of a tapped row's pill toward a drag
 * origin. A small and a big pill are inflated once and parked off-screen as chart overlays.
 * bindReading picks one by size, copies the row pill's size, background and reading content onto
 * it, hides the row pill and calls showPill, which derives the path slopes from the origin stored
 * by setDragOrigin. updateDrag then moves and scales the pill along that path, and resetPills or
 * hideOffscreen park it again and clear the highlighted id in AppSettings.
 */
package app.eventlist;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.hk.R;

import app.entry.AppSettings;
import app.entry.CountryInfo;
import app.entry.IntPairEntry;

public class PillMarker implements BondingCallback {
    /**
     * Shared by all instances and subtracted from both the pill centre and the drag origin y, so
     * both ends of the path shift equally.
     */
    public static int verticalOffset;
    Context context;
    ChartViewGroup dayActivityChart;
    float progress;
    float startX, startY;
    float currentX, endY;
    float pillWidth, pillHeight;
    LinearLayout activePill;


    View iconView;
    TextView valuePart1View;
    TextView valuePart2View;
    View dividerView;
    View anchoredView;
    int pillSize;
    LinearLayout smallPill = null;
    LinearLayout bigPill = null;
    boolean active;
    boolean expanded;
    float dragSlopeY;
    float dragSlopeX;
    float progressStep;
    /**
     * Height of the row view given to bindReading; it is the drag distance over which the pill
     * covers its whole path and reaches full scale.
     */
    float anchorHeight = 0;

    public PillMarker(Context c, ChartViewGroup chart) {
        this.progress = 0;
        this.expanded = false;
        this.activePill =null;

        this.context = c;
        this.dayActivityChart = chart;
        active = true;

        this.activePill = smallPill = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pill, null);
        this.bigPill = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.big_pill, null);
        // Negative positions keep both overlays out of sight until a reading is bound.
        activePill.setY(-300.0f);
        bigPill.setY(-600.0f);
        chart.addOverlayView(bigPill);
        chart.addOverlayView(activePill);
    }

    private void showPill(float x, float y, float width, float height, int pillWidth, int pillVerticalOffset,boolean showExpanded) {
        this.progress = 0;
        this.currentX = x;
        this.startY = y;

        // All three values are per unit of drag: after anchorHeight units, the pill has moved from
        // (x, y) to (startX, endY) and its scale has grown by 1.
        this.progressStep = 1.0f / anchorHeight;
        this.dragSlopeY = (endY - y) / anchorHeight;
        this.dragSlopeX = (x - startX) / anchorHeight;

        this.pillWidth = pillWidth;
        pillHeight = pillVerticalOffset;
        this.expanded = showExpanded;
        // Expanded pills appear at the drag origin at full size; others start at the tapped point,
        // shrunk almost to nothing, for updateDrag to grow.
        if(showExpanded) {
            setPillX(startX);
            setPillY(endY);
            activePill.setScaleX(1.0f);
            activePill.setScaleY(1.0f);
        }else{
            setPillX(currentX);
            setPillY(startY);
            activePill.setScaleX(0.03f);
            activePill.setScaleY(0.01f);
        }

        // These views are cached for updateDrag's fades, so updateDrag needs a prior bindReading.
        iconView = activePill.findViewById(R.id.ic_meal);
        valuePart1View = activePill.findViewById(R.id.unit_part1);
        valuePart2View = activePill.findViewById(R.id.unit_part2);
        dividerView = activePill.findViewById(R.id.unitDivider);
        // A "bgunits" value of 0 selects the mg / dL strings and 1 selects mmol / L; any other
        // value leaves the unit text as it was.
        if(AppContext.getInstance().getIntPreference("bgunits") == 0){
            valuePart1View.setText(this.context.getString(R.string.comm_mg));
            valuePart2View.setText(this.context.getString(R.string.comm_dlunit));
        }else if(AppContext.getInstance().getIntPreference("bgunits") == 1){
            valuePart1View.setText(this.context.getString(R.string.comm_mmolunit));
            valuePart2View.setText(this.context.getString(R.string.comm_lunit));
        }
    }

    /**
     * Positions are centres: half the pill's width or height is taken off before setting the
     * view's left or top.
     */
    private void setPillX(float x) {
        activePill.setX(x - pillWidth / 2);
    }

    private void setPillY(float y) {
        activePill.setY(y - pillHeight / 2);
    }

    public void bindReading(View view, int readingId, boolean showExpanded, ReadingEntry record,
                            Point pillPoint, int size) {
        int centerX = pillPoint.x;
        int centerY = pillPoint.y;

        AppSettings.getInstance().setHighlightedPill(readingId);
        // Size 3 selects the big pill; every other size uses the small one.
        this.pillSize = size; activePill =  (this.pillSize == 3)?bigPill:smallPill;
        float vh = view.getHeight();
        anchorHeight = vh;
        View anchor = view.findViewById(R.id.pill);
        int pillWidth = anchor.getWidth();
        int pillHeight = anchor.getHeight();
        activePill.setLayoutParams(new RelativeLayout.LayoutParams(pillWidth, pillHeight));
        activePill.setBackgroundDrawable(anchor.getBackground());
        int level = com.soltetix.contour.AppContext.getInstance().getRangeCategory(record.getReading());
        // Range categories 3 and 4 replace the icon, number and unit with a single text:
        // comm_hibtn for 4 and comm_lobtn for 3.
        if (level == 4 || level == 3) {
            activePill.findViewById(R.id.ic_meal).setVisibility(View.GONE);
            activePill.findViewById(R.id.reading).setVisibility(View.GONE);
            activePill.findViewById(R.id.unit).setVisibility(View.GONE);
            activePill.findViewById(R.id.low_high_text).setVisibility(View.VISIBLE);
            ((TextView) activePill.findViewById(R.id.low_high_text)).setText( (level == 4)?this.context.getString(R.string.comm_hibtn):this.context.getString(R.string.comm_lobtn));
        } else {
            activePill.findViewById(R.id.ic_meal).setVisibility(View.VISIBLE);
            activePill.findViewById(R.id.reading).setVisibility(View.VISIBLE);
            activePill.findViewById(R.id.unit).setVisibility(View.VISIBLE);
            activePill.findViewById(R.id.low_high_text).setVisibility(View.GONE);
            String reading = BlurUtil.formatGlucose(record.getGlucose(), AppContext.getInstance().getIntPreference("bgunits"));
            ((TextView) activePill.findViewById(R.id.reading)).setText(reading);
            ImageView mealView = (ImageView) activePill.findViewById(R.id.ic_meal);
            // The first value of entry (3,0) picks the icon: 1 gives pre_apple_white, 2 gives
            // post_apple_white and 3 gives fastingicon, with the _big variants for size 3. Any
            // other value, or no entry, hides the icon but keeps its space.
            IntPairEntry mealFactor = (IntPairEntry) record.getReading().getEntry(3,0);
            if (mealFactor != null) {
                if (mealFactor.getFirst() == 1) {
                    mealView.setVisibility(View.VISIBLE);
                    mealView.setImageResource((size == 3)? R.drawable.pre_apple_white_big : R.drawable.pre_apple_white);

                } else if (mealFactor.getFirst() == 2) {
                    mealView.setVisibility(View.VISIBLE);
                    mealView.setImageResource((size == 3)? R.drawable.post_apple_white_big : R.drawable.post_apple_white);
                } else if (mealFactor.getFirst() == 3) {
                    mealView.setVisibility(View.VISIBLE);
                    mealView.setImageResource((size == 3)? R.drawable.fastingicon_big : R.drawable.fastingicon);
                } else {
                    mealView.setVisibility(View.INVISIBLE);
                }
            } else {
                mealView.setVisibility(View.INVISIBLE);
            }
        }
        CountryInfo ci = (CountryInfo) record.getReading().getEntry(1,0);
        // The partner icon shows only for source "HK"; with no entry (1,0), its visibility stays
        // as the previous binding left it.
        if(ci!=null){
            if(ci.getSource().equals("HK")){
                activePill.findViewById(R.id.ic_partner).setVisibility(View.VISIBLE);
            }else{
                activePill.findViewById(R.id.ic_partner).setVisibility(View.INVISIBLE);
            }
        }

        // While the floating copy is shown, the record is disabled and the row's own pill is
        // hidden; resetPills makes that pill visible again.
        record.setEnabled(false);
        anchor.setVisibility(View.INVISIBLE);
        this.anchoredView = anchor;
        // The centre is raised by verticalOffset, the same shift setDragOrigin applies to endY.
        this.showPill(centerX, centerY - verticalOffset, 1f, 1f, pillWidth, pillHeight,showExpanded);

    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Unlike hideOffscreen, this also makes the hidden row pill visible again.
     */
    public void resetPills() {
        this.activePill.setX(-600);
        this.bigPill.setX(-1600);
        this.bigPill.setY(-1600);
        if(this.anchoredView!=null)
            this.anchoredView.setVisibility(View.VISIBLE);

        AppSettings.getInstance().setHighlightedPill(-1);
    }


    /**
     * Sets the end of the pill's path; it must be called before bindReading, because showPill
     * computes its slopes from these values.
     */
    public void setDragOrigin(float dragOriginX, float dragOriginY) {
        startX = dragOriginX;
        endY = dragOriginY - verticalOffset;
        if (dragOriginX != 0 && dragOriginY != 0)
            active = false;
    }

    public void hideOffscreen() {
        this.activePill.setY(-600.0f);
        this.bigPill.setX(-1600);
        this.bigPill.setY(-1600);
        AppSettings.getInstance().setHighlightedPill(-1);
    }

    /**
     * Moves and scales the pill for a drag of progress units. Example: with startY 500, endY 100
     * and anchorHeight 400, dragSlopeY is -1, so progress 200 puts the centre at y 300, halfway
     * along. scaleX on the small pill is then 200/400 + 0.08 = 0.58.
     */
    public void updateDrag(float progress, Point location) {
        // A new touch x becomes the path start and the x slope is recomputed, so the path still
        // ends at startX when progress reaches anchorHeight.
        if (location.x != currentX) {
            currentX = location.x;
            dragSlopeX = (currentX - startX) / anchorHeight;
        }
        this.progress = progress;
        // Progress above anchorHeight is clamped to anchorHeight; zero or negative values become
        // 1, not 0.
        if (this.progress > anchorHeight)
            this.progress = anchorHeight;
        else if (this.progress <= 0)
            this.progress = 1;
        float y = startY + (this.progress * dragSlopeY);
        float x = currentX - this.progress * dragSlopeX;

        setPillY(y);
        setPillX(x);
        float scaleX = (this.progress * progressStep) + 0.08f;
        float eX = 1.0f;
        float scaleY = (this.progress * progressStep) + 0.22f;
        float eY = 1.0f;
        // The big pill starts from smaller scale offsets; both sizes are capped at 1.
        if(this.pillSize == 3){
            scaleX = (this.progress * progressStep) + 0.03f;
            eX = 1;
            scaleY = (this.progress * progressStep) + 0.09f;
            eY = 1;
        }
        if (scaleX > eX) scaleX = eX;
        if (scaleY > eY) scaleY = eY;
        activePill.setScaleX(scaleX);
        activePill.setScaleY(scaleY);

        // The icon and unit texts fade in with the horizontal scale.
        iconView.setAlpha(scaleX);
        valuePart1View.setAlpha(scaleX);
        valuePart2View.setAlpha(scaleX);
        dividerView.setAlpha(scaleX);

    }
}
