/*
 * Shows a full-screen dialog over a blurred capture of the activity, holding two pagers. The zoom
 * pager holds one ZoomChartFragment and is shown first; the day pager is backed by
 * OverlayPagerAdapter. When showPage is called with an index, the dialog hides the zoom pager and
 * opens the day pager at that page. The arrow clicks, the swipe listener and
 * updateNavigationButtons keep arrow visibility in step with the current page, treating
 * readings.size() - 1 as the last page. Readings come from newInstance and the mode from
 * setZoomState; both are needed before onCreateView passes them to the chart.
 */
package app.eventlist;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.hk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.analytics.AnalyticsTracker;

public class ZoomOverlayFragment extends DialogFragment implements
		BondingCallback, PointSelectionListener {
	private com.soltetix.contour.AppContext contourManager;

	private Vector<BgReading> readings = null;

	private int filterType;
	private int viewMode;
	private boolean showMeds;
	private boolean showFood;

	private ZoomChartFragment chartFragment;
	private FragmentListPagerAdapter pagerAdapter;
	private ViewPager zoomPager;
	private ViewPager dayOverlayPager;
	/**
	 * Holds the previously selected position, which onPageSelected compares with the new one to
	 * tell a backward move from a forward one.
	 */
	private int lastPageIndex;
	private OverlayPagerAdapter zoomAdapter;
	public ImageButton leftButton;
	public ImageButton rightButton;

	public static ZoomOverlayFragment newInstance(Vector<BgReading> readings) {
		ZoomOverlayFragment f = new ZoomOverlayFragment();
		f.setReadings(readings);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contourManager = com.soltetix.contour.AppContext.getInstance();
		// setStyle runs here, before the dialog is created, so the ZoomDailog theme applies.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.ZoomDailog);
	}

	private void setReadings(Vector<BgReading> readings) {
		this.readings = readings;
	}

	public void setZoomState(int filterType, int viewMode, boolean showMeds,
			boolean showFood) {
		this.filterType = filterType;
		this.viewMode = viewMode;
		this.showMeds = showMeds;
		this.showFood = showFood;
	}

	private View.OnClickListener leftClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // Moving back always leaves a page to the right, so the right arrow is shown first. On
            // page 0 the click only hides the left arrow; reaching page 0 through this click hides
            // it via onPageSelected instead.
            rightButton.setVisibility(View.VISIBLE);
			int curPage = dayOverlayPager.getCurrentItem();

			if (curPage > 0) {
				dayOverlayPager.setCurrentItem(curPage - 1);

			} else {
				leftButton.setVisibility(View.GONE);
			}

		}
	};

	private View.OnClickListener rightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            leftButton.setVisibility(View.VISIBLE);
			int curPage = dayOverlayPager.getCurrentItem();

			// Mirrors the left arrow, bounded by readings.size() - 1.
			if (curPage < readings.size() - 1) {
                dayOverlayPager.setCurrentItem(curPage + 1);

			} else {
				rightButton.setVisibility(View.GONE);
			}

		}
	};


	@SuppressWarnings("deprecation")
    public void applyBlurredBackground() {

		try {
			View sourceView = getActivity().getWindow().getDecorView();
			Bitmap originalBitmap = BlurUtil.capture(sourceView);
			// A null result leaves the dialog's default background; any exception, including a
			// missing activity or dialog, is logged and ignored.
			Bitmap blurredBitmap = BlurUtil.blur(originalBitmap, 23);

			if (blurredBitmap != null) {
				BitmapDrawable backgroundDrawable = new BitmapDrawable(
						getResources(), blurredBitmap);
				getDialog().getWindow().setBackgroundDrawable(
						backgroundDrawable);
			}
		} catch (Exception e) {
			AppLog.error("", "setbackground exception");
			if (AppLog.debugEnabled) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void showPage(int activePageIndex) {

		zoomPager.setVisibility(View.GONE);
		dayOverlayPager.setVisibility(View.VISIBLE);
		dayOverlayPager.setCurrentItem(activePageIndex);
		AppLog.debug("viewPager", "page counter " + readings.size());
		// updateNavigationButtons shows the right arrow on page 0 even when there is a single
		// reading. The branch below therefore hides both arrows when there is only one reading;
		// with several, it re-shows the arrow that points toward existing pages.
		updateNavigationButtons();
		if(readings.size()>1){
			if (activePageIndex > 0) {
				leftButton.setVisibility(View.VISIBLE);
			} else if (activePageIndex < readings.size() - 1) {
				rightButton.setVisibility(View.VISIBLE);
			}
		}else{
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		}
		AnalyticsTracker.trackEvent(getContext(),
				"ScatterPlotChart",
				"ModalDayView",
				"Reading");

	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, such as rotation, closes the dialog; dismissAllowingStateLoss
        // avoids an exception if state has already been saved.
        dismissAllowingStateLoss();
    }

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.zoom_overlay_pager, container,
				false);
		zoomPager = (ViewPager) root.findViewById(R.id.zoom_pager);
		dayOverlayPager = (ViewPager) root.findViewById(R.id.day_overlay_pager);
		ImageButton closeButton  = (ImageButton) root.findViewById(R.id.closeButton);
		leftButton = (ImageButton)root.findViewById(R.id.navigationLeft);
		rightButton = (ImageButton)root.findViewById(R.id.navigationRight);
       leftButton.setOnClickListener(leftClickListener);
	   rightButton.setOnClickListener(rightClickListener);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// To hide left & right button on scroll
		dayOverlayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position,
				float positionOffset, int positionOffsetPixels) {	
					
				}

				@Override
				public void onPageSelected(int position) {
					// Example: moving from page 2 to page 1 shows the right arrow and keeps the
					// left; moving from page 1 to page 0 also hides the left arrow.
					if (lastPageIndex > position) {
						rightButton.setVisibility(View.VISIBLE);
						if (dayOverlayPager.getCurrentItem() <= 0) {
							leftButton.setVisibility(View.GONE);

						}
					} else {
						leftButton.setVisibility(View.VISIBLE);
						if (dayOverlayPager.getCurrentItem() >= readings.size() - 1) {
							rightButton.setVisibility(View.GONE);

						}
					}
					lastPageIndex = position;
				}

				@Override
				public void onPageScrollStateChanged(int state) {

		}
		});



		zoomAdapter = new OverlayPagerAdapter(getActivity(),
				readings, contourManager);
		dayOverlayPager.setAdapter(zoomAdapter);
		dayOverlayPager.setCurrentItem(0);

		chartFragment = ZoomChartFragment.newInstance(getActivity());

		List<Fragment> fragments = new ArrayList<Fragment>();

		fragments.add(chartFragment);
		// The chart fragment receives the same readings vector and the mode stored by
		// setZoomState.
		chartFragment.setData(readings, filterType, viewMode, showMeds, showFood);

		pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(),
				fragments);
		zoomPager.setAdapter(pagerAdapter);
		zoomPager.setCurrentItem(0);
		zoomPager.setVisibility(View.VISIBLE);
		// The zoom chart is shown first; showPage later swaps it for the day pager.
		dayOverlayPager.setVisibility(View.GONE);

		// The blur runs at the end of view creation, capturing the activity's window as it looks
		// at that moment.
		applyBlurredBackground();
		return root;
	}
	public void updateNavigationButtons(){
		if (dayOverlayPager.getCurrentItem() == 0) {
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);

		} else if (dayOverlayPager.getCurrentItem() == readings.size() - 1) {
			rightButton.setVisibility(View.GONE);
			leftButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
	}
}
