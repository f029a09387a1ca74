/*
 * Draws the glucose readings of a range of days on one 24-hour scatter chart, and keeps the list
 * of days that an overlay panel uses to pick a day. setDateRange must run before the view is
 * created: it fills the per-day arrays with the newest day last, and the layout callback in
 * onCreateView reads them to choose the opening day. populateChartData moves every reading onto
 * one shared reference date, so only its time of day sets its x value, and it records that x value
 * against the reading id so the renderer's style callbacks can find each point's event.
 * applySettings filters the series again, swaps the point palette and the y range, and passes the
 * same filters to the overlay. isFasting, isPostMeal and selectedIndex are static, so all
 * instances share them.
 */
package app.eventlist;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.hk.R;

import app.entry.CountryInfo;
import app.entry.EventRecord;
import app.entry.IntPairEntry;

import app.chart.MarkerShape;
import app.chartdata.PointStyleProvider;
import app.chartdata.ReadingsSeries;
import app.chartdata.SeriesCollection;
import app.chartrender.ChartRenderer;
import app.chartrender.GlucoseSeriesRenderer;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class ChartFragment extends Fragment implements BondingCallback {

    private int selectedType = 6; // 6 shows readings of every marker
    /**
     * Static, so every instance reads whatever newInstanceWithOptions or applySettings wrote last;
     * both flags widen the y axis through getGlucoseMargin.
     */
    private static boolean isFasting;
    private static boolean isPostMeal;
    private AppContext appState;
    private org.achartengine.c_2 chartView;
    private ChartRenderer chartRenderer;
    private int chartWidth;
    private int chartHeight;
    ReadingsSeries readingsSeries;
    private long startTimestamp; // epoch
    private int dayCount; // day count
    private long selectedTimestamp; // epoch
    private int selectedDayIndex;
    private View rootView;
    private String[] dayNumbers; // day numbers
    private String[] dayLabels;
    private long[] dayTimestamps;
    private int chartMode = 1; // 1: translucent point colors, 2: solid point colors
    private GlucoseSeriesRenderer glucoseRenderer;
    /**
     * Maps a point's x value (time-of-day millis on the reference date) to its event index;
     * entries are only added here, and a later reading with the same time of day replaces the
     * earlier id.
     */
    private HashMap<Double, Integer> timeToReadingId = new HashMap<>();
    private ChartOverlay chartPanel;
    /**
     * A negative value makes the posted layout callback open on the last slot, which holds the
     * start day.
     */
    private static int selectedIndex = -1;

    private org.achartengine.c_2 createChart() {
        // The series must exist before populateChartData runs, since that method returns early
        // while it is null.
        readingsSeries = new ReadingsSeries("Readings");

        populateChartData(selectedType);

        SeriesCollection seriesSet = new SeriesCollection();
        seriesSet.addSeries(readingsSeries);

        glucoseRenderer = new GlucoseSeriesRenderer();
        glucoseRenderer.setColor(getResources().getColor(R.color.chart_dotted_line));
        glucoseRenderer.setPointSize(getResources().getDimension(R.dimen.chart_point_size));
        glucoseRenderer.setPointShape(MarkerShape.CIRCLE);

        // Starts with the translucent palette, which matches the default chartMode 1.
        glucoseRenderer.setRangeColors(getResources().getColor(R.color.low_tr), getResources().getColor(R.color.inrange_tr), getResources().getColor(R.color.high_tr));


        glucoseRenderer.setPointStyleProvider(new PointStyleProvider() {
            @Override
            public MarkerShape getPointShape(double x) {
                // x is a key that populateChartData stored; a point with no recorded reading falls
                // back to a circle.
                Integer reading_id = timeToReadingId.get(x);
                if (reading_id != null) {
                    EventRecord er = appState.getEvent(reading_id);
                    // A manual reading is drawn as a diamond instead of a circle.
                    if (er != null && er.getReadingType() == 1) {
                        return MarkerShape.DIAMOND;
                    }
                }
                return MarkerShape.CIRCLE;
            }

            @Override
            public boolean isPointFilled(double y) {
                return true;
            }

            @Override
            public int getPointColor(double x){
                // On a miss it logs a warning and returns -1, which as an ARGB int is opaque
                // white.
                Integer reading_id = timeToReadingId.get(x);
                if(reading_id != null) {
                    EventRecord er = appState.getEvent(reading_id);
                    if(er != null) {
                        return appState.getEventColor(er);
                    }
                }
                AppLog.warn("","Chart glucose level calculation miss match");
                return -1;
            }
        });

        glucoseRenderer.setShowPoints(true);

        chartRenderer = new ChartRenderer();
        chartRenderer.addSeriesRenderer(glucoseRenderer);

        chartRenderer.setShowGrid(true);
        chartRenderer.setXLabels(0);
        chartRenderer.setYLabels(0);
        chartRenderer.setLabelsAlign(0);
        chartRenderer.setMargins(new int[]{0,0,0,0});
        chartRenderer.setPanEnabled(false, false);
        chartRenderer.setZoomEnabled(false, false);
        chartRenderer.setShowLegend(false);
        chartRenderer.setShowAxes(false);
        chartRenderer.setShowCustomGrid(false);
        chartRenderer.setApplyBackgroundColor(true);
        // The y range is the app's chart bounds widened by the same margin on both ends, and that
        // margin depends on the fasting and post-meal flags.
        chartRenderer.setYAxisMin(appState.getChartMinValue() - appState.getGlucoseMargin(isFasting, isPostMeal));
        chartRenderer.setYAxisMax(appState.getChartMaxValue() + appState.getGlucoseMargin(isFasting, isPostMeal));
        // Calendar fields are lenient, so hour -1 rolls back to 23:00 of the day before the
        // reference date; the x axis then starts an hour before midnight and ends at 23:59:59, the
        // span that holds every folded reading.
        GregorianCalendar gc2 = new GregorianCalendar(0,0,0,-1,0,0);
        chartRenderer.setXAxisMin(gc2.getTimeInMillis());
        gc2 = new GregorianCalendar(0,0,0,23,59,59);
        chartRenderer.setXAxisMax(gc2.getTimeInMillis());
        chartRenderer.setShowLabels(true);

        org.achartengine.c_2 cr = org.achartengine.a_2.b(getContext(), seriesSet, chartRenderer,"hh:mm:ss");

        chartRenderer.setLabelCount(10);
        // Needs chartPanel to exist already, as onCreateView arranges, so the overlay scales to
        // the same y range as the chart.
        chartPanel.setValueRange(chartRenderer.getYAxisMin(), chartRenderer.getYAxisMax());

        return cr;
    }

    /**
     * Rebuilds the series for the stored date range. Only reading types 0 and 1 that have a
     * glucose entry (entry 1) are plotted, converted to display units. Type 6 plots all of them;
     * any other type plots only readings whose marker entry (entry 3) has that first value, so
     * readings with no marker appear only under 6.
     */
    private void populateChartData(int type) {
        if (readingsSeries == null) {
            return;
        }
        readingsSeries.clear();
        Vector ids = appState.getEventIds(startTimestamp, 0, dayCount);
        Calendar readingCal = Calendar.getInstance();

        for (int i = 0; i < ids.size(); i++) {
            EventRecord er = appState.getEvent((Integer) ids.get(i));
            readingCal.setTimeInMillis(er.getTimestamp());
            // Keeping only hour, minute and second on a fixed date puts every day on one axis: a
            // reading at 14:30:05 on any day gets the same x.
            GregorianCalendar gc = new GregorianCalendar(0, 0, 0, readingCal.get(Calendar.HOUR_OF_DAY), readingCal.get(Calendar.MINUTE), readingCal.get(Calendar.SECOND));
            CountryInfo ci = (CountryInfo) appState.getEntry((Integer) ids.get(i), 1, 0);
            IntPairEntry pair = (IntPairEntry) appState.getEntry((Integer) ids.get(i), 3, 0);


            if (ci != null) {
                double key = gc.getTimeInMillis();
                // The id is recorded even when the type filter leaves the point out of the series.
                timeToReadingId.put(key, er.getIndex());
                double value = ci.getValue();

                if (er.getReadingType() == 0 || er.getReadingType() == 1) {
                    double dataValue = appState.toDisplayGlucose(value);
                    if (pair == null) {
                        if (type == 6) {
                            readingsSeries.add(gc.getTimeInMillis(), dataValue);
                        }
                    } else if (pair.getFirst() == type || type == 6) {
                        readingsSeries.add(gc.getTimeInMillis(), dataValue);
                    }
                }
            }
        }
    }

    public static final ChartFragment newInstance(Context context) {
        ChartFragment cf = new ChartFragment();
        return cf;
    }

    /**
     * Writes the static fields, so the values affect every ChartFragment, not only the one
     * returned.
     */
    public static final ChartFragment newInstanceWithOptions(Context context, int selectedIndex, boolean isFasting, boolean isPostMeal) {
        ChartFragment cf = new ChartFragment();
        ChartFragment.selectedIndex = selectedIndex;
        ChartFragment.isFasting = isFasting;
        ChartFragment.isPostMeal = isPostMeal;

        return cf;
    }

    public ChartFragment() {
        appState = AppContext.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chartPanel != null) {
            chartPanel.refreshAdapter();
        }
    }

    /**
     * Mode 2 switches to the solid palette and mode 1 to the translucent one; any other mode keeps
     * the current colors but is still stored and passed to the overlay. Before onCreateView the
     * renderers, view and panel are null, so an early call only stores the settings.
     */
    public void applySettings(int type, int mode, boolean isFasting, boolean isPostMeal) {
        this.selectedType = type;
        this.chartMode = mode;
        ChartFragment.isFasting = isFasting;
        ChartFragment.isPostMeal = isPostMeal;
        populateChartData(type);

        if(chartMode == 2) {
            if(glucoseRenderer != null)
                glucoseRenderer.setRangeColors(getResources().getColor(R.color.low), getResources().getColor(R.color.inrange), getResources().getColor(R.color.high));
        }
        else if(chartMode == 1) {
            if(glucoseRenderer != null)
                glucoseRenderer.setRangeColors(getResources().getColor(R.color.low_tr), getResources().getColor(R.color.inrange_tr), getResources().getColor(R.color.high_tr));
        }


        if(chartRenderer != null) {
            chartRenderer.setYAxisMin(appState.getChartMinValue() - appState.getGlucoseMargin(isFasting, isPostMeal));
            chartRenderer.setYAxisMax(appState.getChartMaxValue() + appState.getGlucoseMargin(isFasting, isPostMeal));
        }

        if(chartView != null)
            chartView.c();

        if (chartPanel != null) {
            chartPanel.setFilters(type, mode, isFasting, isPostMeal);
        }
    }

    /**
     * Only dismisses the overlay's dialog; the chart data is not rebuilt here.
     */
    public void refreshChart() {
        if (chartPanel != null) {
            chartPanel.dismissDialog();
        }
    }

    public int getChartHeight() {
        return chartHeight;
    }

    public int getChartWidth() {
        return chartWidth;
    }



    public String[] getDayNumbers() {
        return dayNumbers;
    }

    public String[] getDayLabels() {
        return dayLabels;
    }



    /**
     * Returns -1 when the selected position is negative or past the end; dayTimestamps must
     * already be filled by setDateRange.
     */
    public long getSelectedTimestamp() {
        return selectedDayIndex >= 0 && selectedDayIndex < dayTimestamps.length ? dayTimestamps[selectedDayIndex] : -1;
    }

    public long getTimestamp(int index) {
        return dayTimestamps != null && index >= 0 && index < dayTimestamps.length ? dayTimestamps[index] : -1;
    }

    /**
     * Uses selectedTimestamp, which setDateRange sets to the start day and selectDay updates.
     */
    public String getSelectedDateText() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedTimestamp);
        return formatDate(cal);
    }

    /**
     * DateUtils formats with the default locale, so for this one call the default becomes the
     * app's language (plus its script, if it has one) with the device's country, and is then
     * restored. The text shows an abbreviated weekday and the date, without a year.
     */
    public String formatDate(Calendar cal){
        Locale currentLocale = Locale.getDefault();
        Locale newLocale;
        if (!AppContext.getInstance().getLocale().getScript().isEmpty()) {
            newLocale = new Locale.Builder().setLanguage(AppContext.getInstance().getLocale().getLanguage())
                    .setRegion(currentLocale.getCountry())
                    .setScript(AppContext.getInstance().getLocale().getScript())
                    .build();
        }
        else {
            newLocale = new Locale(AppContext.getInstance().getLocale().getLanguage(), currentLocale.getCountry());
        }
        Locale.setDefault(newLocale);
        String dateText = DateUtils.formatDateTime(getContext(), cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY);
        //Restoring default local
        Locale.setDefault(currentLocale);
        return dateText;

    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * Fills the three day arrays from the end, stepping one day earlier each time, so the start
     * day lands at the last index and the oldest day at index 0. For dayCount 3 starting on the
     * 10th, dayNumbers becomes {"8","9","10"}. A count of zero gives empty arrays, and a negative
     * count throws when the arrays are allocated.
     */
    public void setDateRange(long startTimestamp, int dayCount) {
        this.startTimestamp = startTimestamp;
        this.dayCount = dayCount;
        this.selectedTimestamp = startTimestamp;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTimestamp);
        dayNumbers = new String[dayCount];
        dayLabels = new String[dayCount];
        dayTimestamps = new long[dayCount];

        for (int i = 0; i < dayCount; i++) {
            int date_day = cal.get(Calendar.DAY_OF_MONTH);
            int satday = cal.get(Calendar.DAY_OF_WEEK);
            int sunday = cal.get(Calendar.YEAR);
            if (date_day == satday || date_day == sunday) {
                AppLog.info("WHEEL", " Happy Weekend !! " + date_day + " satday :" + satday + " sunday " + sunday);
            }
            dayNumbers[dayCount - i - 1] = Integer.toString(date_day);
            dayTimestamps[dayCount - i - 1] = cal.getTimeInMillis();

            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(AppContext.getInstance().getLocale());
            // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK (1 to 7), so that value picks
            // the name directly.
            String weekDay = dateFormatSymbols.getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
            String month = dateFormatSymbols.getMonths()[cal.get(Calendar.MONTH)];
            String sdate = weekDay + ", " + month + " " + date_day;
            dayLabels[dayCount - i - 1] = sdate;

            cal.add(Calendar.DAY_OF_MONTH, -1);

        }
    }

    /**
     * Positions past the end fall back to the last day, but selectedDayIndex keeps the raw value,
     * so getSelectedTimestamp then returns -1.
     */
    public void selectDay(int position) {
        selectedDayIndex = position;
        position = (position < dayTimestamps.length) ? position : dayTimestamps.length - 1;
        this.selectedTimestamp = dayTimestamps[position];
        if (chartPanel != null) {
            chartPanel.setDateTime(dayTimestamps[position], chartMode, selectedType, isFasting, isPostMeal);
        }
    }

    public void setHighlightedIndex(int index) {
        if (chartPanel != null) {
            chartPanel.openDayAt(index);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view or chart is built and the
        // view fields stay null.
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.chartfragment_layout, container, false);
        RelativeLayout chart_container = (RelativeLayout) rootView.findViewById(R.id.chart_container);
        RelativeLayout chart_container_root = (RelativeLayout) rootView.findViewById(R.id.chart_container_root);
        NumberPicker dayPicker = (NumberPicker) rootView.findViewById(R.id.dayPicker);
        // The overlay is built before createChart, because createChart sets its value range.
        chartPanel = new ChartOverlay(getContext(), rootView, isFasting, isPostMeal);
        chartView = createChart();
        chart_container.addView(chartView, 0);
        chart_container_root.addView(chartPanel, 1);

        // Posted so it runs after the view has been laid out, when the chart view reports its real
        // width and height.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                chartWidth = chartView.getWidth();
                chartHeight = chartView.getHeight();
                chartPanel.setDimensions(chartView.getWidth(), chartView.getHeight());

                // Reads dayTimestamps, so setDateRange must have run before this callback; the
                // cast also needs the activity to be a MainActivity.
                selectDay(selectedIndex < 0 ? dayTimestamps.length - 1 : selectedIndex);
                ((MainActivity) appState.getActivity()).UpdateChartHeightWidth(chartView.getWidth(), chartView.getHeight());
            }
        });

        return rootView;
    }
}
