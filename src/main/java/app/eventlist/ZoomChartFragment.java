/*
 * Hosts a ZoomChartView for a readings vector passed in through setData before the view is
 * created. onCreateView fetches the AppContext singleton, sorts the readings in place by their
 * records' timestamps and hands them to a new chart view. Once the activity is created, a task
 * posted with a 400 ms delay sets the chart's value range from minValue and maxValue, then its
 * size and the stored display mode. updateZoom stores a new mode and forwards it only once the
 * chart view exists.
 */
package app.eventlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.hk.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import app.entry.CountryInfo;
import app.entry.EventRecord;

public class ZoomChartFragment extends Fragment implements
		BondingCallback {

	private com.soltetix.contour.AppContext contourManager;
	private Vector<BgReading> readings = null;
	private ZoomChartView chartView;
    private View rootView;
	/**
	 * These defaults apply until setData or updateZoom supplies values.
	 */
	private int filterType = 6;
	private int viewMode = 1;
	private boolean showInsulin;
	private boolean showCarb;

	public static final ZoomChartFragment newInstance(Context context) {
		ZoomChartFragment f = new ZoomChartFragment();
		return f;
	}

	/**
	 * Sorts the passed vector in place by the sort key of each reading's record, so every holder
	 * of the same vector sees the new order. Needs contourManager already set and a record for
	 * every reading.
	 */
	private void sortReadings() {
		if (readings != null && readings.size() > 0) {
			Collections.sort(readings, new Comparator<BgReading>() {

				/*
				 * (non-Javadoc)
				 *
				 * @see Comparator#compare(Object, Object)
				 */
				@Override
				public int compare(BgReading lhs, BgReading rhs) {
					EventRecord lhsRecord = contourManager.getEvent(lhs
							.getEventIndex());
					EventRecord rhsRecord = contourManager.getEvent(rhs
							.getEventIndex());
					// Sorts by ascending timestamp; ties return 0, and Collections.sort is stable,
					// so equal times keep their earlier order.
					if (lhsRecord.getTimestamp() < rhsRecord.getTimestamp()) {
						return -1;
					} else if (lhsRecord.getTimestamp() == rhsRecord.getTimestamp()) {
						return 0;
					}
					return 1;
				}
			});
		}
	}

	/**
	 * Returns the largest display-unit glucose among readings whose event has an entry (1,0).
	 * Readings without one are skipped, and 0.0 is returned if none has it. Example: display
	 * values 5.2, 8.1 and 6.0 give 8.1. Needs setData and onCreateView to have run.
	 */
	public double maxValue() {
		double value = 0.0;

		for (Iterator<BgReading> iterator = readings.iterator(); iterator.hasNext();) {
			BgReading bgReading = iterator.next();
			CountryInfo glucoseData = (CountryInfo) contourManager.getEntry(bgReading.getEventIndex(), 1, 0);

			if(glucoseData != null) {
				var rawValue = glucoseData.getValue();
				var convertedValue = contourManager.toDisplayGlucose(rawValue);

				// 0.0 marks "nothing seen yet", so the first value found is always taken.
				if (value == 0.0 || convertedValue > value) value = convertedValue;
			}

		}
		return value;
	}

	public double minValue() {
		double value = 0.0;

		for (Iterator<BgReading> iterator = readings.iterator(); iterator.hasNext();) {
			BgReading bgReading = iterator.next();
			CountryInfo glucoseData = (CountryInfo) contourManager.getEntry(bgReading.getEventIndex(), 1, 0);

			if(glucoseData != null) {
				var rawValue = glucoseData.getValue();
				var convertedValue = contourManager.toDisplayGlucose(rawValue);

				// Without the 0.0 check, the minimum could never rise above its starting 0.0; with
				// 5.2, 8.1 and 6.0, this returns 5.2.
				if (value == 0.0 || convertedValue < value) value = convertedValue;
			}
		}

		return value;
	}

	public void setData(Vector<BgReading> readings,int filterType,int viewMode,boolean showInsulin,boolean showCarb) {
	
		this.readings = readings;
		this.filterType = filterType;
		this.viewMode = viewMode;
		this.showInsulin = showInsulin;
		this.showCarb = showCarb;
	}

	public void updateZoom(int filterType, int viewMode,boolean showInsulin,boolean showCarb){
		this.filterType = filterType;
		this.viewMode = viewMode;
		this.showInsulin=showInsulin;
		this.showCarb=showCarb;
		if (chartView != null) {
			chartView.setMode(filterType, viewMode,showInsulin,showCarb);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Width and height are read inside the delayed task, since a view reports 0 for
				// both until it has been laid out.
				chartView.setRange(minValue(),maxValue());
				chartView.setChartSize(chartView.getWidth(),chartView.getHeight());
				updateZoom(filterType,viewMode,showInsulin,showCarb);
			}
		},400);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.zoom_fragment_layout, container, false);
		RelativeLayout chartContainer = (RelativeLayout) rootView
				.findViewById(R.id.chart_container);

		// contourManager must be set before sortReadings, because its comparator looks up each
		// reading's event through it.
		contourManager = com.soltetix.contour.AppContext.getInstance();
		sortReadings();
		chartView = new ZoomChartView(getActivity(),this, rootView);
		chartView.setPoints(readings);

		chartContainer.addView(chartView, 0);

		return rootView;
	}

}
