/*
 * Builds a day-grouped list of glucose readings and a pannable chart of the same readings from the
 * events held by AppContext, and keeps the two in step. setupView must run first. It fills the
 * shared items vector, builds the chart, creates the EventListView and adapter over that vector,
 * and then selects the newest event. Selection goes through setSelectedPosition, which scrolls the
 * list, sets the chart's x range to a three-day window ending at the selected day, and sets
 * pointFillX, which the point style provider compares with each point's event. Chart callbacks map
 * an x value back to an event index through findIndexForValue, and setCurrentTime turns a change
 * of day into a chart scroll.
 */
package app.eventlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.hk.R;

import app.entry.AppSettings;
import app.entry.CountryInfo;
import app.entry.EventRecord;

import app.chart.MarkerShape;
import app.chartdata.PointStyleProvider;
import app.chartdata.ReadingsSeries;
import app.chartdata.SeriesCollection;
import app.chartrender.ChartRenderer;
import app.chartrender.GlucoseSeriesRenderer;
import app.chartrender.LineStroke;
import app.tour.IntroTourManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class MyReadingPortView extends RelativeLayout implements ChartViewGroup,  PositionResolver, BondingCallback {

	private EventListView listView;
	private EventListAdapter adapter;
	private AppContext dataManager;
    /**
     * Replaced each time buildChart runs, together with chartRenderer and pointSeries, so other
     * methods null-check it only for the time before setupView.
     */
    private org.achartengine.c_2 chartView;
    /**
     * Holds only events of reading type 0 or 1, with the event timestamp as x; deleteListItem
     * finds a point by matching that x.
     */
    ReadingsSeries readingSeries;
    private ChartRenderer chartRenderer;
    private GlucoseSeriesRenderer pointSeries;
    /**
     * Shared with the adapter and with dataManager.setListItems; buildList clears and refills this
     * same vector, so the adapter sees the new rows after notifyDataSetChanged.
     */
    private Vector<ReadingEntry> items = new Vector<ReadingEntry>();
    /**
     * Midnight of the day last passed to setCurrentTime; -1 makes the next setCurrentTime record
     * the day without scrolling the chart.
     */
    private long lastSelectedDay = -1;
    /**
     * Timestamp of the event that opened the current day section while buildList runs; -1 means no
     * event has been added yet.
     */
    private long lastEventDay = -1;
    /**
     * Timestamp of the first event of the current section, used as the start point when filling
     * skipped days with header rows.
     */
    private long firstEventTime = -1;
    /**
     * Last time passed to setCurrentTime; getCurrentDate counts dayOffset back from it.
     */
    private long selectedTime = -1;
    private boolean hasReadings;  
    private ImageView addButton;
    private IntroTourManager tourManager;
    private boolean manualSyncPending = false;
    /**
     * Maps an event timestamp, as the double used for chart x values, to the event index. Every
     * event with a glucose entry is put here, including types not plotted. Two events with equal
     * timestamps keep only the later index.
     */
    private HashMap<Double, Integer> indexByTime = new HashMap<Double, Integer>();
    private ProgressDialog progressDialog;
    /**
     * Local-time cutoff for filled points: a point whose event local time is greater is drawn
     * unfilled, and a negative value leaves every point unfilled.
     */
    private double pointFillX;
 
    public MyReadingPortView(Context context) {
		super(context);
		// Stored before initData, because the IntroTourManager created there reads this field.
		this.context = context;
		inflateLayout(context);
		initData();
	}

    /**
     * Appends the rows for event i to items. Calls must run in ascending i from 0 after buildList
     * resets lastEventDay and lastItemIndex, since day sections are found by comparing each event
     * with the section opened before it.
     */
    private void addListItem(int i){
        Calendar cal = Calendar.getInstance();  
        
        EventRecord event = dataManager.getEvent(i);
        
        if(event == null) {
     	   AppLog.debug("", "event is null for "+i+" total: "+dataManager.getEventCount());
     	   return;
        }
        
        // The entry at (1, 0) is read as the glucose value; an event without it adds no row at
        // all.
        CountryInfo glucose = (CountryInfo)event.getEntry(1, 0);

        if(glucose == null) {
     	   AppLog.debug("", "glucose is null for "+i+" total: "+dataManager.getEventCount());
     	   AppContext.getInstance().getServiceCallbacks().logMessage(5, "ANDROID", 23, "MyReadingPortView.addListItem() Glucose is null for index : " + i + " mDataManager.getEventCount() : " + dataManager.getEventCount());
     	   return;
        }
        cal.setTimeInMillis(event.getTimestamp());
        long eventDay = cal.getTimeInMillis();
        Calendar lcal = Calendar.getInstance();
        lcal.setTimeInMillis(0);
        if(lastEventDay!=-1)
        	lcal.setTimeInMillis(lastEventDay);
        boolean newSection = false;
        // The first event only starts the first section and adds no title row; later sections get
        // a title row when day, month or year differs, so the same date in two different years
        // still starts a new section.
        if(lastEventDay==-1) {
        	lastEventDay = eventDay;
        	firstEventTime = event.getTimestamp();
        }else if(lcal.get(Calendar.MONTH)!=cal.get(Calendar.MONTH) || lcal.get(Calendar.DAY_OF_MONTH)!=cal.get(Calendar.DAY_OF_MONTH)
        		|| lcal.get(Calendar.YEAR)!=cal.get(Calendar.YEAR)) {
        	newSection = true;        	
        	lastEventDay = eventDay;	
        	 //fill empty date headers
        	addDayHeaders(firstEventTime, event.getTimestamp());
        	
        	firstEventTime = event.getTimestamp();
        	ReadingEntry re = new ReadingEntry(dataManager.getEventTitleAt(i));
        	re.setTimestamp(event.getTimestamp());
        	items.add(re);
        }
        
        ReadingEntry readingEntry = new ReadingEntry(event, i);
        
        // The newest event's row gets type 3; any earlier type 3 row is set back to 0.
        // lastItemIndex is taken before the add, so it is this row's index.
        if(i==dataManager.getEventCount()-1) {
        	if(lastItemIndex>=0) {
        		items.get(lastItemIndex).setType(0);
        	}
        	lastItemIndex = items.size();
        	readingEntry.setType(3);
        }
        //don't show the pill of the first record of the day or the header
        if(newSection || i==0)
        	readingEntry.setVisible(false);
        readingEntry.setPointIndex(event.getIndex());
        String time = "";
        // A TimeFormat of zero or less selects 12-hour time, with hour 0 shown as 12, so 00:15
        // becomes "12:15". "%2d" pads with a space, so 9:05 becomes " 9:05". The AM/PM label is
        // set in both modes.
        if(dataManager.getIntPreference("TimeFormat")<=0) {
        	int hour = cal.get(Calendar.HOUR);
        	if(hour==0) hour = 12;
        	time = String.format("%2d:%02d", hour, cal.get(Calendar.MINUTE));
        }else{
        	time = String.format("%2d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
        readingEntry.setText(time);
        DateFormatSymbols dfs = new DateFormatSymbols(AppContext.getInstance().getLocale());
        
        readingEntry.setLabel(dfs.getAmPmStrings()[cal.get(Calendar.AM_PM)]);
        
        items.add(readingEntry);
        if(lastItemIndex>0) {
        	ReadingEntry re = items.get(lastItemIndex);
        	AppLog.debug("", "");
        }


	}

    /**
     * Adds one date title row and one type 4 row for each whole day strictly between the two
     * times, only when daysBetween is above 1. The date is stepped with Calendar from fromTime, so
     * every row keeps fromTime's time of day.
     */
    private void addDayHeaders(long fromTime, long toTime) {
		int days = BlurUtil.daysBetween(fromTime, toTime);
		if(days > 1) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(fromTime);
			for(int i = 1; i < days;i++){
				cal.add(Calendar.DAY_OF_MONTH,1);
				ReadingEntry re = new ReadingEntry(dataManager.getDateTitle(cal.getTimeInMillis()));
				re.setTimestamp(cal.getTimeInMillis());
				items.add(re);
				
				ReadingEntry re1 = new ReadingEntry(4);
				re1.setTimestamp(cal.getTimeInMillis());
				items.add(re1);
			}
		}
		
	}

	/**
	 * Rebuilds the series, renderer and chart view from the current events and places the chart in
	 * chart_container, replacing any previous chart.
	 */
	private void buildChart(){
    	readingSeries = new ReadingsSeries("Readings");
    	// With no events, one placeholder point 30 days back at value 50 gives the chart data to
    	// lay out.
    	if(dataManager.getEventCount()==0) {
    		Calendar cal = Calendar.getInstance();
    		cal.add(Calendar.DAY_OF_MONTH, -30);
    		readingSeries.add((double)cal.getTimeInMillis(), 50);
    	}
    	else {
	    	for(int i=0; i<dataManager.getEventCount(); i++) {
	    		EventRecord event = dataManager.getEvent(i);
	    		if(event==null) continue;
	            CountryInfo glucose = (CountryInfo)dataManager.getEntry(i, 1, 0);
	    		double evtIndex = (double)event.getTimestamp();
	    		if(glucose!=null) {
	    			// The glucose value is cut to an int before toDisplayGlucose converts it for
	    			// the chart.
	    			int gluc = (int)glucose.getValue();
	    			    			
	    			if(event.getReadingType()==0 || event.getReadingType()==1)
	    				readingSeries.add((double)event.getTimestamp(), dataManager.toDisplayGlucose(gluc));
	     			indexByTime.put(evtIndex, event.getIndex());
	    		}
	    	}
    	}

    	SeriesCollection dataset = new SeriesCollection();
    	dataset.addSeries(readingSeries);
    	
        pointSeries = new GlucoseSeriesRenderer();
        
        pointSeries.setColor(getResources().getColor(R.color.chart_dotted_line));
        pointSeries.setPointSize(getResources().getDimension(R.dimen.chart_point_size));
        pointSeries.setPointShape(MarkerShape.CIRCLE);
        // Target ranges are passed as after-meal low and high, then before-meal low and high, each
        // converted to display units.
        pointSeries.setTargetRanges(dataManager.toDisplayGlucose(dataManager.getIntPreference("AfterMealLowBG")), 
      		 dataManager.toDisplayGlucose(dataManager.getIntPreference("AfterMealHighBG")),
		  		 dataManager.toDisplayGlucose(dataManager.getIntPreference("BeforeMealLowBG")),
		  		 dataManager.toDisplayGlucose(dataManager.getIntPreference("BeforeMealHighBG")));
		pointSeries.setRangeColors(getResources().getColor(R.color.low),
		  		 getResources().getColor(R.color.inrange),
		  		 getResources().getColor(R.color.high));
		// Each callback receives a point's x value and finds its event through indexByTime; lookup
		// needs an exact match, which holds because both sides come from the same long timestamp.
		pointSeries.setPointStyleProvider(new PointStyleProvider() {
			@Override
			public boolean isPointFilled(double value) {
				if(pointFillX<0) return false;
				Integer i = indexByTime.get(value);
				double iValue = -1;
				if(i!=null){
					EventRecord e = dataManager.getEvent(i.intValue());
					if(e!=null)
						iValue = e.getLocalTime();
				}
				return !(iValue>pointFillX);
			}
			@Override
			public int getPointColor(double value) {
				Integer i = indexByTime.get(value);
				if(i!=null){
					EventRecord e = dataManager.getEvent(i.intValue());
					if(e!=null){
						return dataManager.getEventColor(e);
					}
				}
				// -1 is returned when no event maps to the point.
				return -1;
			}
			@Override
			public MarkerShape getPointShape(double value) {
				Integer i = indexByTime.get(value);
				if(i!=null){
					EventRecord e = dataManager.getEvent(i.intValue());
					if(e!=null && e.getReadingType()==1){
						return MarkerShape.DIAMOND; 
					}
				}
				return MarkerShape.CIRCLE;
			}
		});
		
		pointSeries.setLineVisible(true);
        pointSeries.setStroke(LineStroke.DOTTED);
        pointSeries.setLineWidth(getResources().getDimension(R.dimen.chart_dotted_line_width));
        
        chartRenderer = new ChartRenderer();
        
        chartRenderer.addSeriesRenderer(pointSeries);

        chartRenderer.setShowAxes(true);
        // Colour 0 is fully transparent in Android's ARGB ints, so axes and margins are not drawn
        // in a visible colour.
        chartRenderer.setAxesColor(0);
        chartRenderer.setLabelsTextSize((int)getResources().getDimension(R.dimen.chart_label_text_size));
        chartRenderer.setLabelsColor(getResources().getColor(R.color.chart_label));

        chartRenderer.setLocale(dataManager.getLocale());

        Typeface tf = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.chart_label_font));
        chartRenderer.setTypeface(tf);

        chartRenderer.setMarginsColor(0);
        
        int margin = 0;
        
        chartRenderer.setMargins(new int[]{margin, margin, margin, margin});
        
        chartRenderer.setPanEnabled(true, false);
        chartRenderer.setZoomEnabled(false, false);
        
        chartRenderer.setShowLegend(false);
        chartRenderer.setShowGridX(false);
        chartRenderer.setShowGridY(true);
        chartRenderer.setGridColor(Color.DKGRAY);
        chartRenderer.setShowLabels(false);
        chartRenderer.setShowCustomGrid(true);
        
        chartRenderer.setYAxisMin(dataManager.getChartMinValue());
        chartRenderer.setYAxisMax(dataManager.getChartMaxValue());
        
        chartRenderer.setAntialiasing(true);
        
        //set horizontal scroll view height
        ScrollView horizontalScrollView = (ScrollView)findViewById(R.id.horizontalScrollView);  

    	ViewGroup.LayoutParams params = horizontalScrollView.getLayoutParams();
    	// chartHeightOffset grows by the change from the old layout height; with an old height of
    	// 300 and h of 360 it gains 60, and a later rebuild with the same h adds nothing.
    	int h = (int)BlurUtil.getScaledHeight(context, 20, true);
    	ViewMetrics.chartHeightOffset = ViewMetrics.chartHeightOffset+(h-params.height);
    	params.height = h;
    	
    	RelativeLayout chartContainer = (RelativeLayout) findViewById(R.id.chart_container);
        
        chartView = org.achartengine.a_2.c(context, dataset, chartRenderer, "dd-MMM-yyyy hh:mm:ss");
        //set label count after the chart view is created
        chartRenderer.setLabelCount(10);
        
        // Clearing first keeps a single chart in the container when onResume rebuilds it.
        chartContainer.removeAllViews();
        chartContainer.addView(chartView);
        
        //attach listener to chartView
        chartView.setOnDragListener(chartListener);
        
        // The y axis is widened so labels fit above and points below. yScale is pixels per data
        // unit; with h 400, labelHeight 40 and a range of 0 to 400, yScale is 0.9 and delta is
        // about 44.4, so the maximum becomes about 444.4.
        float labelHeight = getResources().getDimension(R.dimen.chart_label_text_size)+getResources().getDimension(R.dimen.chart_label_text_size_margin_vertical)+getResources().getDimension(R.dimen.chart_point_size);
        double yScale = (h-labelHeight)/(dataManager.getChartMaxValue()-dataManager.getChartMinValue());
        double delta = labelHeight/yScale;  

        float pointSize = getResources().getDimension(R.dimen.chart_point_size)+6;
        double yScale1 = (h-pointSize)/(dataManager.getChartMaxValue()-dataManager.getChartMinValue());
        double delta1 = pointSize/yScale1;  
        
        chartRenderer.setYAxisMax(dataManager.getChartMaxValue()+delta);
        chartRenderer.setYAxisMin(dataManager.getChartMinValue()-delta1);  
        
        
    }
    
    /**
     * Rebuilds items from scratch and resets the section state that addListItem depends on. With
     * no events it adds a hidden type 4 row, writes today's date into listTitle and adds a type 2
     * row with offset 100. Otherwise it ends with a type 2 row of offset 0, whose offset
     * updateLayoutHeight later sets.
     */
    private void buildList(){

        items.clear();
        AppSettings.getInstance().unmarkRows();
        lastEventDay = -1;
    	lastItemIndex = -1;
        Calendar cal = Calendar.getInstance();

        if (context instanceof MainActivity) {
        	BlurUtil.updateHeader((MainActivity) context);
        }

        if(dataManager.getEventCount()==0) {
        	ReadingEntry re = new ReadingEntry(4);
        	re.setVisible(false);
        	items.add(re);
    		DateFormatSymbols dfs = new DateFormatSymbols(AppContext.getInstance().getLocale());
    		
    		// Calendar's DAY_OF_WEEK (1 to 7) and MONTH (0 to 11) match the indexing of
    		// DateFormatSymbols' weekday and month arrays.
    		String timestamp = getResources().getString(R.string.comm_modaldaytodayhdr) + ", "
    				+ dfs.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)] + ", "
    				+ dfs.getMonths()[cal.get(Calendar.MONTH)]
    				+ " " + cal.get(Calendar.DAY_OF_MONTH);
    		TextView listTitle = (TextView) findViewById(R.id.listTitle);
    		listTitle.setText(timestamp);
    		re = new ReadingEntry(2);
    		re.setOffset(100);
    		items.add(re);
    	}else{
	        for(int i=0; i<dataManager.getEventCount(); i++) {            
	            addListItem(i);
	        }
    	}
        if(dataManager.getEventCount()>0) {
        	ReadingEntry re = new ReadingEntry(2);
        	hasReadings = true;
        	re.setOffset(0);
    		items.add(re);
        }
      
        
    }
   
    
    private void inflateLayout(Context context){
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.myreading_port, this);
	}
    
	
	private void initData(){
		dataManager = AppContext.getInstance();
        tourManager = new IntroTourManager(context, this);
	}
	
	
	/**
	 * Chart callbacks: a selects the event for an x value and moves both list and chart, c clears
	 * the saved manual reading time and moves only the list, and b stores the day offset for
	 * getCurrentDate before asking MainActivity to change orientation.
	 */
	org.achartengine.b_2 chartListener = new org.achartengine.b_2() {
        
        @Override
        public void a(double maxValue) {
        	int key = findIndexForValue(maxValue);
        	AppLog.info("ISSUES10", "key : "+key+" maxValue : "+maxValue);
        	setSelectedPosition(key, true, true);
        }
        
        @Override
        public void c(double maxValue) {
        	// a drag of the chart chooses the reading instead of a saved manual reading
        	dataManager.setManualReadingTime(0);
        	int key = findIndexForValue(maxValue);
        	setSelectedPosition(key, true, false);
        }
        
        @Override
        public void b(int daysOffset) {
        	dayOffset = daysOffset;
            ((MainActivity)context).changeOrientation();
        }
    };
    
	/**
	 * True when the time three days earlier was in daylight saving and this time is not, meaning
	 * daylight saving ended within the chart's three-day window.
	 */
	private boolean isDstTransition(long time) {
		Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(time);
	    TimeZone tz = cal.getTimeZone();
	    boolean date1InDST = tz.inDaylightTime(cal.getTime());
	    cal.add(Calendar.DAY_OF_MONTH, -3);
	    boolean date2InDST = tz.inDaylightTime(cal.getTime());
	    return (date2InDST && !date1InDST);
		
	}
	
    /**
     * Selects event index position. It sets the title, scrolls the list to the matching row if
     * setPanel is true, sets the chart window if setChart is true, and always updates the fill
     * cutoff, except when no events exist, where only the default window is set.
     */
    private void setSelectedPosition(final int position, boolean setPanel, boolean setChart){
    	
        if(dataManager.getEventCount()==0) {
        	// With no events, the window runs from three days before today's 23:59:59 to that
        	// time.
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.HOUR_OF_DAY, 23);
    		cal.set(Calendar.MINUTE, 59);
    		cal.set(Calendar.SECOND, 59);
    		
    		boolean isDST = isDstTransition(cal.getTimeInMillis());
    		if(isDST) {
    			cal.add(Calendar.HOUR_OF_DAY, -1);
    		}
            chartRenderer.setXAxisMax(cal.getTimeInMillis());
            
            if(isDST) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
            }
    		
    		cal.add(Calendar.DAY_OF_MONTH, -3);
    		
    		long firstTimestamp = cal.getTimeInMillis();

    		chartRenderer.setXAxisMin(firstTimestamp);
    		((ListView)listView).setSelectionFromTop(0, 0);
        	return;
        }
        
    	
    	EventRecord t = dataManager.getEvent(position);

        if (t == null) return;
        
        TextView listTitle = (TextView) findViewById(R.id.listTitle);
        
    	listTitle.setText(dataManager.getEventTitleAt(position));
    	
    	long savedReadingTime = dataManager.getManualReadingTime();
    	
    	int pos = -1;
    	
    	double maxTime = -1;
    	
    	// A saved manual reading time takes priority: the row with that exact timestamp is
    	// selected. If none is found, the method logs and returns without moving list or chart.
    	if(savedReadingTime>0){
    		for(int i=0; i<adapter.getCount(); i++){
				ReadingEntry re = adapter.getItem(i);
    			if(re!=null){
    				EventRecord e = re.getReading();
    	    		if(e!=null && dataManager.getManualReadingTime()==e.getTimestamp()){
    	    			pos = i;
    	    			t = e;
        	    		listTitle.setText(dataManager.getEventTitleAt(re.getPosition()));
    	    			break;
    	    		}
    	    		if(e!=null){
						long time = (long) re.getReading().getTimestamp();
						maxTime = re.getReading().getLocalTime();
    				}
    			}
    		}
			// maxTime holds the local time of the last reading row before the match, because the
			// loop breaks before updating it. When the match is the first reading, maxTime stays
			// -1 and no point is filled.
			if(pos<0){
				AppLog.debug("", "could not find manual reading index with timestamp");
				AppContext.getInstance().getServiceCallbacks().logMessage(4, "ANDROID", 23, "MyReadingPortView.setSelectedPosition() could not find manual reading index with timestamp");
				return;
			}
    	}else{
    	
	    	// Selects the first row whose reading is at or after the event's local time; maxTime
	    	// again ends on the reading before it.
	    	for(int i=0; i<adapter.getCount(); i++){
				ReadingEntry re = adapter.getItem(i);
	    		if(re!=null && re.getReading()!=null && re.getReading().getLocalTime()>=t.getLocalTime()){
					pos = i;
	    			break;
	    		}
	    		if(re!=null && re.getReading()!=null){
	    			long time = (long) re.getReading().getTimestamp();
	    			maxTime = re.getReading().getLocalTime();
	    		}
	    	}
    	}

    	if(setPanel) {
	    	final int scrollIndex = pos;
	    	final int titleIndex = t.getIndex();
	        ((ListView)listView).setSelectionFromTop(pos, 0);
			// The selection is applied again from a posted runnable so it also holds after any
			// layout pass already queued by the adapter change.
			listView.post(new Runnable() {
	            @Override
	            public void run()  {
	            	((TextView) findViewById(R.id.listTitle)).setText(dataManager.getEventTitleAt(titleIndex));
	            	((ListView)listView).setSelectionFromTop(scrollIndex, 0);
	        	}
	        });
    	}

        // Reset so the setCurrentTime call below only records the day and does not also scroll the
        // chart by a day difference.
        lastSelectedDay = -1;

        if(setChart) {
	    	setCurrentTime(t.getTimestamp());

	    	Calendar cal = Calendar.getInstance();
	    	cal.setTimeInMillis(t.getTimestamp());
	    	cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			
			// When daylight saving ended in the window, the maximum is pulled back an hour, then
			// restored before stepping back three days, so the minimum lands at 23:59:59 three
			// days earlier.
			boolean isDST = isDstTransition(cal.getTimeInMillis());
			if(isDST) cal.add(Calendar.HOUR_OF_DAY, -1);
		
			TimeZone tz = cal.getTimeZone();
			
            chartRenderer.setXAxisMax(cal.getTimeInMillis());
            
            if(isDST) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
            }

			cal.add(Calendar.DAY_OF_MONTH, -3);

			
			long firstTimestamp = cal.getTimeInMillis();
    		chartRenderer.setXAxisMin(firstTimestamp);
    	}
        
		setPointFillX(maxTime);
		
    }
    
    private void showIntroTour(){
    	if(tourManager!=null)
    		tourManager.startTour();
    }

	/**
	 * Acts only for data type 1 and needs an Activity context. It shows a spinner dialog while
	 * bgunits is neither 0 nor 1, and dismisses and clears it once bgunits is 0 or 1.
	 */
	private void updateProgress(int dataType){
		
        if(dataType != 1) return;
        
		if(context==null) return;
		
        if(((Activity)context).isFinishing()) return;

		if(progressDialog==null){
			if(dataManager.getIntPreference("bgunits") == 1 || dataManager.getIntPreference("bgunits") == 0){
				
			}else{
				progressDialog = ProgressDialog.show(context, "", "");
				progressDialog.setContentView(new ProgressBar(context));
			}
		}else{
			if(dataManager.getIntPreference("bgunits") == 1 || dataManager.getIntPreference("bgunits") == 0){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * The flag is stored and passed on only once the adapter exists.
	 */
	private void setManualSyncStatus(boolean status) {
		if(adapter!=null) {
			manualSyncPending = status;
			adapter.setManualSyncPending(manualSyncPending);
			adapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Shows demo text for flags "1" and "2", turned along the screen diagonal. For 1080 by 1920
     * the diagonal is 2202, asin(1920/2202) is about 60.7 degrees, truncated to 60 and raised to
     * 61, so the rotation is -61.
     */
    private void updateDemoText() {
		TextView tv = (TextView)findViewById(R.id.demoText);
		
		int visibility = View.GONE;
		
        String bldDemo=MainActivity.getAppDemoFlag();

        if (bldDemo.equals("1") || bldDemo.equals("2")) {
        	if(bldDemo.equals("2")) tv.setText(R.string.comm_demo2);
        	WindowManager mg = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        	Display dis = mg.getDefaultDisplay();
        	
        	Point size = new Point();
        	
        	dis.getSize(size);
        	int cx = size.x;
        	int cy = size.y;
        	int dgh = (int) Math.sqrt(cx*cx + cy*cy);
        	float val = (float)size.y/dgh;
        	float deg = -((int)Math.toDegrees(Math.asin(val))+1);
        	tv.setRotation(deg);
        	
        	visibility = View.VISIBLE;
        }
        tv.setVisibility(visibility);
    }
	
	/**
	 * Set by the chart's b callback; getCurrentDate uses it once and resets it to 0.
	 */
	int dayOffset = 0;
    
    private Context context;

	/**
	 * Index in items of the newest event's type 3 row, or -1 when none has been added.
	 */
	private int lastItemIndex = -1;

	/**
	 * Measured height of line1 in the type 3 row, updated by updateLayoutHeight.
	 */
	private int bigPillHeight;


	/**
	 * The order matters: items are filled before the adapter is built on them, and chart and
	 * adapter both exist before setSelectedPosition, which uses chartRenderer and scans the
	 * adapter.
	 */
	public void setupView() {
		initData();
        buildList();
   	    buildChart();
        updateDemoText();
        
   	    listView = new EventListView(context, this);
        LinearLayout layout = (LinearLayout)findViewById(R.id.root);
   	    layout.addView(listView);
   	    
   	    addButton = (ImageView) findViewById(R.id.ic_add);   	    
   	    
       adapter = new EventListAdapter(context, items, listView);
       dataManager.setListItems(items);
       adapter.setSummaryData(dataManager.getListSettings());
       
       setManualSyncStatus(false);
       
       adapter.setActionHandler(this);
       dataManager.setEventView(this);
       
       listView.setEventListListener(this);

       listView.setAdapter(adapter);

       setSelectedPosition(dataManager.getEventCount()-1, true, true);
       
       //used to make the list more damping
       float frictionCoefficient = ViewConfiguration.getScrollFriction();
       // Three times the system scroll friction makes flings stop sooner.
       listView.setFriction(frictionCoefficient*3);

	}
	
	/**
	 * pos is an index into items. A reading's chart point is removed by exact timestamp, first
	 * match only. Any exception is logged, and if it occurs before the row is removed, the list is
	 * left as it was.
	 */
	public void deleteListItem(int pos) {
		//remove event x axis record from chart
		
		ReadingEntry re = items.get(pos);
		try{
			if(re != null && re.getReading()!= null){
				EventRecord e = re.getReading();

			if(e!=null && (e.getReadingType()==0 || e.getReadingType()==1)) {
				// the series holds only readings, so the point is found by its x value
				for (int s = 0; s < readingSeries.getItemCount(); s++) {
					if (readingSeries.getX(s) == e.getTimestamp()) {
						readingSeries.remove(s);
						break;
					}
				}
			}
			if(chartView != null)
				chartView.c();
			}
			items.remove(pos);	
			adapter.notifyDataSetChanged();
			
		
			
		}
		catch(Exception e){
			if(AppLog.debugEnabled) {
				e.printStackTrace();
			}
			AppLog.info("deleteListItem", "Event is NULL !!");
			AppContext.getInstance().getServiceCallbacks().logMessage(4, "ANDROID", 23, "MyReadingPortView.deleteListItem() Event is null");
		}
	}
	
	/**
	 * The dismissed dialog stays in the field, so updateProgress will not show a new one until
	 * resetProgressDialog clears it.
	 */
	public void hideProgress() {
		 if(context==null) return;
	        if(((Activity)context).isFinishing()) return;
	        if(progressDialog != null) progressDialog.dismiss();
	}
	   public void updateAddButton() {
	        boolean enabled = BlurUtil.canAddReading(context);
	        ImageView iv = (ImageView) findViewById(R.id.ic_add);
	        if (iv != null) {
	            iv.setEnabled(enabled);
	            if (enabled) {
	                iv.clearColorFilter();
	            } else {
	                iv.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
	            }
	        }
	    }

	
	/**
	 * Maps a chart x value to an event index. A value past the newest event returns the newest
	 * index. Otherwise it finds the last type 0 row before the value and walks back to the
	 * earliest type 0 row of that same day. For a value on Wednesday at 14:00 with readings at
	 * 08:00 and 12:00, it returns the 08:00 event's position. When no row qualifies, or the row
	 * found is the first, it returns 0.
	 */
	public int findIndexForValue(double value) {
    	EventRecord et = dataManager.getEvent(dataManager.getEventCount()-1);
    	if(et!=null && et.getTimestamp()<value)
    		return dataManager.getEventCount()-1;
		int index = 0;
    	int returnIndex = -1;
    		
		for(int i=0; i<adapter.getCount(); i++){
			ReadingEntry re = adapter.getItem(i);
			if(re!=null && re.getType()==0){
		        et = re.getReading();
		        if(et.getTimestamp()>=value) {
		        	break;
		        }
	        	returnIndex = i;
			}
		}
		if(returnIndex>0) {
	        ReadingEntry re = adapter.getItem(returnIndex);
	        if(re!=null){
		    	Calendar cal = Calendar.getInstance();
		    	cal.setTimeInMillis(re.getReading().getTimestamp());
		    	// Setting HOUR to 0 with AM_PM as AM gives midnight at the start of the reading's
		    	// day.
		    	cal.set(Calendar.HOUR, 0);
		        cal.set(Calendar.MINUTE, 0);
		        cal.set(Calendar.SECOND, 0);
		        cal.set(Calendar.MILLISECOND, 0);
		        cal.set(Calendar.AM_PM, Calendar.AM);
		        long firstEventTime = cal.getTimeInMillis();
		        
		        for(int i=returnIndex; i>=0; i--){
		        	re = adapter.getItem(i);
		        	if(re.getType()==0) {
		        		if(re.getReading().getTimestamp()<firstEventTime) break;
		        		index = re.getPosition();
		        	}
		        }
	        }
		}
		return index;
	}
    
    public boolean isProgressShowing() {
		if(context==null) {return false;}
		if(((Activity)context)
				.isFinishing()) {return false;}
		return (progressDialog != null) ? progressDialog.isShowing() : false;
	}
	

	/**
	 * Computes the content height below the list's top minus the measured height of the
	 * second-to-last row. If that row is the newest event (type 3), the trailing row gets the
	 * remainder as its offset, and the type 3 row's line1 height is stored. For bgunits 0 or 1 it
	 * then runs the MainActivity popup, skipped while the tour is showing, and starts the intro
	 * tour.
	 */
	public void updateLayoutHeight() {
        
        if(listView==null) return;

        View decorView = ((MainActivity)context).getWindow().findViewById(android.R.id.content);
        
        int h = (decorView!=null) ? decorView.getHeight() : 0;
        
        h = (int) (h - listView.getY());

        if(items.size()>=2){
        	int sub = 0;
        	
        	View view = adapter.getView(adapter.getCount()-2, null, listView);
        	if(view!=null){
        		view.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);
            	sub = view.getMeasuredHeight();
        	}
        	h -= sub;

            ReadingEntry re = items.get((items.size()-1));

            if(items.get((items.size()-2)).getType() == 3){
                re.setOffset(h);
            	bigPillHeight = view.findViewById(R.id.line1).getMeasuredHeight();
            }else{
            	re.setOffset(0);
            }

        	if(dataManager.getIntPreference("bgunits") == 1 || dataManager.getIntPreference("bgunits") == 0){
            		if (!tourManager.isShowing()) {
                        ((MainActivity) context).showSamsungHealthPopUp();
                    }
                    showIntroTour();
            }
        }

	}

	/**
	 * Applies pending settings before rebuilding, so the new list and chart reflect them;
	 * notifyDataSetChanged is needed because items was refilled in place.
	 */
	public void onResume() {
		
		if(AppSettings.getInstance().hasPendingChanges()){
			AppSettings.getInstance().applyPendingChanges();
		}
		
		buildList();
   	    buildChart();
    	adapter.notifyDataSetChanged();
        
       setSelectedPosition(dataManager.getEventCount()-1, true, true);
        
        updateLayoutHeight();

        EventListView.needsRefresh = true;
		
	}

	/**
	 * Refreshes without rebuilding rows. Target ranges are read again from preferences so changed
	 * thresholds show on the existing series.
	 */
	public void refreshAll(int dataType) {
		if(adapter!=null) {
	       	updateLayoutHeight();
	        adapter.notifyDataSetChanged();
		}
		if(pointSeries!=null) {
       		pointSeries.setTargetRanges(dataManager.toDisplayGlucose(dataManager.getIntPreference("AfterMealLowBG")), 
       				 dataManager.toDisplayGlucose(dataManager.getIntPreference("AfterMealHighBG")),
			  		 dataManager.toDisplayGlucose(dataManager.getIntPreference("BeforeMealLowBG")),
			  		 dataManager.toDisplayGlucose(dataManager.getIntPreference("BeforeMealHighBG")));
        }
      	if(chartView!=null)
      		chartView.c();
      	
      	updateProgress(dataType);
        
        updateAddButton();

	}

	public void refreshView() {
		refreshAll(1);
		
	}

	public void startIntroTourEdit(int msec) {
		if(tourManager!=null)
			tourManager.setTourListener(new IntroTourManager.TourListener() {
				
				@Override
				public void onEditRequested() {
					((MainActivity)context).openEditView(0, 11);
					tourManager.setTourListener(null);
				}
			});
		
	}

	public void resetProgressDialog() {
		progressDialog = null;
	}

	public void scrollChart(int daysOffset) {
		chartView.a(daysOffset);
	}

	/**
	 * items.size()-2 is the newest event's row because the trailing type 2 row is last. In the
	 * empty state that slot holds the hidden type 4 row, which has no reading, so only the scroll
	 * happens.
	 */
	public void scrollToLast() {
        if(listView != null) {
            if(listView.getFirstVisiblePosition()!=items.size()-1)
            	listView.smoothScrollToPosition(items.size()-1, -2000);
            ReadingEntry re = items.get(items.size()-2);
            if(re!=null) {
            	EventRecord et = re.getReading();
            	if(et!=null) {
            		setCurrentTime(et.getTimestamp());
            		setPointFillX(et.getLocalTime());
            		TextView listTitle = (TextView) findViewById(R.id.listTitle);
            		listTitle.setText(dataManager.getDateTitle(et.getLocalTime()));
            	}
            }
            
        }
	}

	@Override
	public void clickItem(View view, int itemPosition) {
		if(listView!=null && view!=null)
			listView.doDefaultItemClick(view, itemPosition);
		
	}

	@Override
	public View getChildView(int viewId) {
		return this.findViewById(viewId);
	}

	@Override
	public boolean animateViews(View viewToMove, View endView, View midView, View bottomView,
			TranslateAnimation a) {
		if(listView!=null)
			listView.setAnimationViews(viewToMove, endView, midView, bottomView, a);
		return false;
	}

	@Override
	public int getListPositionForView(View o) {
		int pos = listView.getPositionForView((View)o.getParent());
		return pos;
	}

	@Override
	public void openEntry(int pos, int code) {
		// Code 12 scrolls to the newest reading instead of opening the editor.
		if(code==12){
			scrollToLast();
		}else{
			((MainActivity)context).openEditView(pos, code);
		}
	}

	public int getBigPillHeight() {
		return bigPillHeight;
	}

	/**
	 * Returns selectedTime moved back by dayOffset days and clears the offset, so the offset
	 * applies once: a Thursday with an offset of 2 gives Tuesday.
	 */
	public long getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(selectedTime);
		cal.add(Calendar.DAY_OF_MONTH, -dayOffset);
		dayOffset = 0;
		return cal.getTimeInMillis();
	}

	//get the status of Intro Tour
	public boolean getIntroTourStatus() {
		if(tourManager!=null) {
			return tourManager.getStatus();
		}
		return false;
	}

	public int getSelectedRecordIndex() {
    	if(listView!=null){
    		return listView.getSelectedItemPosition();
    	}
		return -1;
	}

	/**
	 * Records the time and, after the first call, scrolls the chart by the whole-day difference
	 * from the previously recorded day. Rounding absorbs 23 and 25 hour days at daylight saving
	 * changes. Going from Wednesday back to Monday gives +2.
	 */
	@Override
	public void setCurrentTime(long timeMillis) {
		selectedTime = timeMillis;
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(timeMillis);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);
        if(lastSelectedDay<0) {
        	lastSelectedDay = cal.getTimeInMillis();
        }else{
        	long diff = lastSelectedDay - cal.getTimeInMillis();
        	int dayDifference = (int) Math.round(diff/(24*60*60*1000.0));
        	long minutes = diff / (1000l*60l);
    		long hours = diff / (1000l*60l*60l);
        	lastSelectedDay = cal.getTimeInMillis();
        	scrollChart((int)dayDifference);
        }
	}

	@Override
	public boolean setEditable(boolean value) {
		
		if(listView!=null) {
			listView.setListSwiped(value);
		}
		
		return value;
	}

	@Override
	public void addOverlayView(View child) {
		((RelativeLayout) findViewById(R.id.parentLayout)).addView(child);
		
	}

	@Override
	public View getListChildAt(int position) {
		int mFirstPosition = listView.getFirstVisiblePosition();
		// Turns an adapter position into a child index by subtracting the first visible position,
		// adjusted by the header count.
		int childPosition = position-(mFirstPosition-listView.getHeaderViewsCount());
		return listView.getChildAt(childPosition);
	}

	/**
	 * Returns the point's screen position by adding the chart view's screen location. When the
	 * event is missing or the chart returns null, it returns a point 300 px right of this view.
	 */
	@Override
	public Point getPointFor(int index) {
		int[] location = new int[2];
		chartView.getLocationOnScreen(location);
		int x = location[0];  
		int y = location[1];
    	EventRecord et = dataManager.getEvent(index);
        Point pos = null;
        if (et != null) {
        	Point pr ;
        	pr = chartView.b(et.getTimestamp());
        	if(pr != null){
        		pos = new Point(pr.x + x, pr.y + y);
        	}else{
        		 pos = new Point(this.getWidth()+300, 0);
        	}
        } else {
            pos = new Point(this.getWidth()+300, 0);
        }
        return pos;
	}

	@Override
	public void setDeleteListener(DeleteCallback listener) {
		if(listView!=null)
			listView.setDeleteListener(listener);
		
	}

	/**
	 * The argument is a time, cut down to midnight of its day; the first row whose reading is at
	 * or after that midnight gives the event index to select.
	 */
	public void setLastVisibleEvent(long index) {
		
		if(index<0) return;
		
		int pos = -1;
    	
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(index);
    	c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 00);
        c.set(Calendar.MILLISECOND, 0);
        index = c.getTimeInMillis();
		
		if(dataManager.getEventCount()==0) {
        	return;
        }
		
		for(int i=0; i < adapter.getCount(); i++){
			ReadingEntry re = adapter.getItem(i);
    		if(re!=null && re.getReading()!=null && re.getReading().getTimestamp()>=index){
				pos = re.getReading().getIndex();
				break;
    		}
    	}
		if(pos>=0) {
	    	setSelectedPosition(pos, true, true);
		}
	}

	@Override
	public void setPointFillX(double time) {
		pointFillX = time;
		// Before buildChart has run, only the field is stored; the chart gets the cutoff when a
		// later call finds pointSeries set.
		if(pointSeries!=null) {
			pointSeries.setFillLimit(pointFillX);
			chartView.c();
		}
		
	}
	
}
