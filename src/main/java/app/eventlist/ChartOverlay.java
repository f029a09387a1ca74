/*
 * A custom View that draws one day's readings as markers placed by time of day and glucose value,
 * joins them with a line, and adds small icons for the diary entries attached to each reading.
 * setDateTime reads events from AppContext, turns each into a BgReading with pixel coordinates
 * through createPoint, and builds dayList and connectingPath. onDraw paints dayList. onTouchEvent
 * and openDayAt pass through collectOverlap to choose between a pager dialog and a zoom fragment.
 * The chart width, height and value range must be set before setDateTime, because createPoint
 * reads them. The sizes and icons are static, so all instances share them and each constructor
 * reloads them.
 */
package app.eventlist;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.BondingCallback;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.hk.R;

import app.analytics.AnalyticsTracker;
import app.chart.MarkerShape;
import app.entry.CountryInfo;
import app.entry.DiaryEntry;
import app.entry.EventRecord;
import app.entry.IntPairEntry;
import app.entry.LocationRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class ChartOverlay extends View implements BondingCallback {

	/**
	 * Starts at a default and is replaced by a dimension resource in the constructor. It sizes the
	 * loose icons, the animator's end radius, and the square that hit testing and overlap grouping
	 * draw around each point.
	 */
	private static float circleSize = 50;
	private static float noteCircleSize = 20;
	private static float notePadding = 43;
	private static float textSize = 30;
	private static int whiteColor = -1;
	private static int lineColor = -1;
	/**
	 * The radius onDraw uses for markers. pulseAnimator drives it from 0 up to circleSize, while
	 * touch handling keeps using circleSize.
	 */
	float circleRadius = circleSize;
	private static int animDuration = 100;
	/**
	 * Holds one contour per joined run of points. Each lineTo is followed by a moveTo at the same
	 * point, so segments join only where setDateTime chooses lineTo.
	 */
	private Path connectingPath;
	/**
	 * Points for the current day in the order AppContext lists the events, with positions already
	 * in view pixels. getOverlayDayList returns this same Vector, not a copy.
	 */
	private Vector<BgReading> dayList;
	private ValueAnimator pulseAnimator;

	private AppContext dataManager;

	private int viewMode;
	private long dateTime;
	private static Bitmap miniNoteIcon;
	private static Bitmap miniActivityIcon;
	private static Bitmap miniFoodIcon;
	private static Bitmap miniInsulinIcon;
	private static Bitmap miniPhotoIcon;
	private static Bitmap miniLocationIcon;
	private static Bitmap miniPlaneIcon;
	private static Bitmap miniNoteFlagIcon;
	private static Bitmap miniNoteIIcon;
	private static Bitmap miniNoteCIcon;
	private static Bitmap miniFoodColorIcon;
	private static Bitmap miniInsulinColorIcon;
	private static Bitmap looseNoteIcon;
	private static Bitmap looseActivityIcon;
	private static Bitmap looseFoodIcon;
	private static Bitmap looseMedsIcon;
	private static Bitmap loosePhotoIcon;
	private static Bitmap looseLocationIcon;
	private static Bitmap looseNoteIcIcon;
	private static Bitmap looseNoteIIcon;
	private static Bitmap looseNoteCIcon;
	private static Bitmap looseMedsColorIcon;
	private static Bitmap looseFoodColorIcon;
	private static Bitmap miniHeartIcon;
	private OnyxTextView emptyText;

	private double maxValue;
	private double minValue;

	private int chartHeight;
	private int chartWidth;
	private Typeface typeface;
	private boolean userMajor;
	/**
	 * The value 6 lets every record through the filter in setDateTime. Any other value keeps only
	 * records whose pair entry has that first value.
	 */
	private int filterType = 6;
	private boolean showMeds;
	private boolean showFood;
	/**
	 * Rebuilt by each collectOverlap call and read right after it to decide which popup opens.
	 */
	private Vector<BgReading> overlapGroup;
	private ViewPager pager;
	private OverlayPagerAdapter pagerAdapter;
	private Dialog overlayDialog;

	private Context context;

	public ChartOverlay(Context context, View view, boolean showMeds,
			boolean showFood) {
		super(context);
		this.context = context;
		this.showMeds = showMeds;
		this.showFood = showFood;

		// The dimensions must be read before the icons below are scaled, because the scaled sizes
		// are twice noteCircleSize or twice circleSize.
		circleSize = this.context.getResources().getDimension(
				R.dimen.one_day_circle_size);
		noteCircleSize = this.context.getResources().getDimension(
				R.dimen.one_day_note_circle_size);
		notePadding = this.context.getResources().getDimension(
				R.dimen.one_day_note_padding);
		textSize = this.context.getResources().getDimension(
				R.dimen.one_day_text_size);

		whiteColor = this.context.getResources().getColor(R.color.white);

		emptyText = (OnyxTextView) view.findViewById(R.id.one_day_no_readings);

		lineColor = this.context.getResources().getColor(R.color.one_day_line);

		// Icons drawn beside a marker are scaled to a square of twice noteCircleSize. Icons drawn
		// over a marker use twice circleSize. Each constructor decodes and scales all of them
		// again into the shared static fields.
		ChartOverlay.miniNoteIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_note),
				noteCircleSize * 2);
		ChartOverlay.miniActivityIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_activity),
				noteCircleSize * 2);
		ChartOverlay.miniFoodIcon = scaleBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_mini_food), noteCircleSize * 2);
		ChartOverlay.miniInsulinIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_insulin),
				noteCircleSize * 2);

		ChartOverlay.miniPhotoIcon = scaleBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_mini_photo), noteCircleSize * 2);
		ChartOverlay.miniLocationIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_location),
				noteCircleSize * 2);

		ChartOverlay.looseNoteIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.loose_note),
				circleSize * 2);
		ChartOverlay.looseActivityIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.loose_activity),
				circleSize * 2);
		ChartOverlay.looseFoodIcon = scaleBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.loose_food), circleSize * 2);
		ChartOverlay.looseMedsIcon = scaleBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.loose_meds), circleSize * 2);
		ChartOverlay.loosePhotoIcon = scaleBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.loose_photo), circleSize * 2);
		ChartOverlay.looseLocationIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.loose_location),
				circleSize * 2);

		ChartOverlay.miniPlaneIcon = scaleBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_mini_white_plane), noteCircleSize * 2);

		ChartOverlay.looseNoteIcIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.loose_note_ic),
				circleSize * 2);
		ChartOverlay.miniNoteFlagIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_note_ic),
				noteCircleSize * 2);

		ChartOverlay.looseNoteIIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.loose_note_i),
				circleSize * 2);
		ChartOverlay.miniNoteIIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_note_i),
				noteCircleSize * 2);

		ChartOverlay.looseNoteCIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.loose_note_c),
				circleSize * 2);
		ChartOverlay.miniNoteCIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_note_c),
				noteCircleSize * 2);

		ChartOverlay.looseMedsColorIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.loose_meds_color),
				circleSize * 2);

		ChartOverlay.looseFoodColorIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.loose_food_color),
				circleSize * 2);

		ChartOverlay.miniFoodColorIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_food_color),
				noteCircleSize * 2);
		miniInsulinColorIcon = scaleBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_mini_insulin_color),
				noteCircleSize * 2);

		ChartOverlay.miniHeartIcon = scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.ic_mini_heart),
				noteCircleSize * 2);

		// This runs last, because initChart builds pulseAnimator from circleSize, and circleSize
		// is only final after the resource reads above.
		initChart();
	}

	/**
	 * Moves any endpoint that lies above 0 or below h onto the line through both points. It uses
	 * the line's crossing with that edge, or the left or right edge when that crossing falls
	 * outside 0 to w. The line is y = m*x + y1 - C with C = m*x1. For example, (0,-10) to (10,10)
	 * with h = w = 100 gives m = 2, C = 0, X = 5, so the start becomes (5,0). An endpoint already
	 * inside the band is left as it is.
	 */
	private static float[] computeClippedLine(float x1, float y1, float x2,
			float y2, int h, int w) {
		float m;
		float C;
		float X;
		float startX = x1;
		float startY = y1;

		if (y1 > h) {
			m = (y2 - y1) / (x2 - x1);
			C = m * x1;
			X = (h - y1 + C) / m;
			if (X < 0) {
				startX = 0;
				startY = y1 - C;
			} else {
				if (X > w) {
					startX = w;
					startY = m * w + y1 - C;
				} else {
					startX = X;
					startY = h;
				}
			}
		} else {
			if (y1 < 0) {
				m = (y2 - y1) / (x2 - x1);
				C = m * x1;
				X = (0 - y1 + C) / m;
				if (X < 0) {
					startX = 0;
					startY = y1 - C;
				} else {
					if (X > w) {
						startX = w;
						startY = m * w + y1 - C;
					} else {
						startX = X;
						startY = 0;
					}
				}
			}
		}

		// The same clipping is applied to the end point, using the original x1 and y1 for the
		// slope, so the two ends are clipped independently.
		if (y2 > h) {
			m = (y2 - y1) / (x2 - x1);
			C = m * x1;
			X = (h - y1 + C) / m;
			if (X < 0) {
				x2 = 0;
				y2 = y1 - C;
			} else {
				if (X > w) {
					x2 = w;
					y2 = m * w + y1 - C;
				} else {
					x2 = X;
					y2 = h;
				}
			}
		} else {
			if (y2 < 0) {
				m = (y2 - y1) / (x2 - x1);
				C = m * x1;
				X = (0 - y1 + C) / m;
				if (X < 0) {
					x2 = 0;
					y2 = y1 - C;
				} else {
					if (X > w) {
						x2 = w;
						y2 = m * w + y1 - C;
					} else {
						x2 = X;
						y2 = 0;
					}
				}
			}
		}

		return new float[] { startX, startY, x2, y2 };
	}

	/**
	 * Opens a full-screen pager dialog of day views at selectedDay. The adapter and page count
	 * come from the field dayList, and the parameter only decides whether the arrows show. The
	 * dialog is kept in overlayDialog so that dismissDialog and blurBackground can reach it.
	 */
	private void showDayDialog(Vector<BgReading> dayList, int selectedDay) {

		overlayDialog = new Dialog(context, R.style.ZoomDailog);
		LayoutInflater layoutInflater;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout diaLayout = (RelativeLayout) layoutInflater.inflate(
				R.layout.day_overlay_pager, null);

		ImageView navigationLeft = (ImageView) diaLayout
				.findViewById(R.id.navigationLeft);
		ImageView navigationRight = (ImageView) diaLayout
				.findViewById(R.id.navigationRight);
		// A single page has nowhere to go, so both arrows are hidden while keeping their layout
		// space.
		int visibility = (dayList.size() == 1) ? View.INVISIBLE : View.VISIBLE;
		navigationLeft.setVisibility(visibility);
		navigationRight.setVisibility(visibility);

		overlayDialog.setContentView(diaLayout);
		overlayDialog.setTitle(null);

		// Must come after overlayDialog is created, because blurBackground sets the background of
		// that dialog's window.
		blurBackground();

		pager = (ViewPager) overlayDialog.findViewById(R.id.myviewpager);

		pagerAdapter = new OverlayPagerAdapter(context, this.dayList,
				dataManager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(selectedDay);

		ViewPagerHelper.configure(pager, overlayDialog, this.dayList.size(),
				context);

		overlayDialog.show();
		AnalyticsTracker.trackEvent(getContext(), "ScatterPlotChart", "ModalDayView", "Reading");

	}

	/**
	 * Sorts the readings within the overlapping group in time order.
	 */
	private void sortOverlapByTime() {
		if (overlapGroup != null && overlapGroup.size() > 0) {
			// Sorts by event timestamp, earliest first. Equal timestamps compare as 0, and
			// Collections.sort is stable, so tied readings keep their dayList order.
			Collections.sort(overlapGroup, new Comparator<BgReading>() {
				@Override
				public int compare(BgReading point1, BgReading point2) {
					EventRecord r1 = dataManager.getEvent(point1
							.getEventIndex());
					EventRecord r2 = dataManager.getEvent(point2
							.getEventIndex());
					if (r1.getTimestamp() < r2.getTimestamp())
						return -1;
					if (r1.getTimestamp() == r2.getTimestamp())
						return 0;
					return 1;
				}
			});
		}
	}

	/**
	 * Does nothing when no day dialog has been opened yet.
	 */
	public void dismissDialog() {
		if (overlayDialog != null) {
			overlayDialog.dismiss();
			overlayDialog.cancel();
		}
	}

	/**
	 * Called from the animator's update listener. postInvalidate schedules a redraw that uses the
	 * new radius.
	 */
	private void setCircleRadius(float num) {
		circleRadius = num;
		postInvalidate();
	}

	/**
	 * Draws consecutive point pairs as clipped segments. Fewer than 4 values (one point) draws
	 * nothing. A segment whose two y values are both below 0, or both beyond h, is skipped. When
	 * close is true the segments stay joined without a moveTo, and a final unclipped line returns
	 * to the first point, which is how drawDiamond closes its outline.
	 */
	protected void drawPolyline(Canvas canvas, float[] points, Paint linePaint,
			boolean close) {
		Path path = new Path();
		int h = canvas.getHeight();
		int w = canvas.getWidth();
		if (points.length < 4)
			return;
		float[] pts = computeClippedLine(points[0], points[1], points[2],
				points[3], h, w);
		path.moveTo(pts[0], pts[1]);
		path.lineTo(pts[2], pts[3]);
		// The step is 2, so the loop expects an even count. Each pass joins the previous point
		// (n-2, n-1) to point (n, n+1).
		for (int n = 4; n < points.length; n += 2) {
			if ((points[n - 1] < 0 && points[n + 1] < 0)
					|| (points[n - 1] > h && points[n + 1] > h))
				continue;
			float[] pts2 = computeClippedLine(points[n - 2], points[n - 1],
					points[n], points[n + 1], h, w);
			if (!close)
				path.moveTo(pts2[0], pts2[1]);
			path.lineTo(pts2[2], pts2[3]);
		}
		if (close) {
			path.lineTo(points[0], points[1]);
		}
		canvas.drawPath(path, linePaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		// Only mode 1 draws. In other modes the view stays blank apart from whatever the
		// superclass paints.
		if (viewMode == 1) {
			paint.setStrokeWidth(5);
			paint.setColor(lineColor);
			paint.setStyle(Paint.Style.STROKE);

			if (connectingPath != null) {
				canvas.drawPath(connectingPath, paint);
			}

			paint.setStyle(Paint.Style.FILL);

			// For each point the order is: marker in the point's colour, value text in white over
			// it, then the icon. One Paint is reused, so colour, style and text settings are reset
			// inside the loop.
			for (int i = 0; i < dayList.size(); i++) {
				BgReading point = dayList.get(i);

				paint.setColor(point.getColor());
				switch (point.getMarkerShape()) {
				case DIAMOND:
					float[] points = new float[8];
					drawDiamond(canvas, paint, points,
							point.getPositionX(),
							point.getPositionY(), circleRadius);
					break;
				default:
					canvas.drawCircle(point.getPositionX(),
							point.getPositionY(), circleRadius, paint);
					break;
				}
				paint.setColor(whiteColor);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(textSize);
				paint.setTypeface(typeface);

				// Subtracting the average of descent and ascent moves the baseline so that the
				// text is centred vertically on the marker.
				if (point.formatGlucose() != null)
					canvas.drawText(point.formatGlucose(), point.getPositionX(),
							point.getPositionY()
									- ((paint.descent() + paint.ascent()) / 2),
							paint);
				// The y moved here already affects this frame's icon below. The marker and text of
				// this frame were drawn at the previous y.
				if (point.isHighlighted()) {
					point.setPositionY(this.getHeight() / 2);
				}

				float xPos = 0;
				float yPos = 0;
				Bitmap bmp;

				// Icon codes come from setDateTime. Codes 4, 5, 6, 7, 8, 16, 68, 69, 70, 71, 72
				// and 74 draw a small icon shifted notePadding right and down from the point.
				// Codes 17, 18, 19, 22, 33, 44, 55, 66, 73 and 77 centre a large icon on the
				// point. Codes 8 and 77 draw only when userMajor is set. Any other code, including
				// -1, draws no icon.
				switch (point.getMarkerIcon()) {
				case 4:
					bmp = miniNoteIcon;
					xPos = point.getPositionX() + notePadding
							- (miniNoteIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;
				case 5:
					bmp = miniActivityIcon;
					xPos = point.getPositionX() + notePadding
							- (miniActivityIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;
				case 6:
					if (!showFood) {
						bmp = miniFoodIcon;
						xPos = point.getPositionX() + notePadding
								- (miniFoodIcon.getWidth() / 2);
						yPos = point.getPositionY() + notePadding;
					} else {
						bmp = miniFoodColorIcon;
						xPos = point.getPositionX() + notePadding
								- (miniFoodColorIcon.getWidth() / 2);
						yPos = point.getPositionY() + notePadding;
					}

					break;
				case 7:
					bmp = miniInsulinIcon;
					xPos = point.getPositionX() + notePadding
							- (miniInsulinIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;
				case 72:
					bmp = miniInsulinColorIcon;
					xPos = point.getPositionX() + notePadding
							- (miniInsulinColorIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;
				case 16:
					bmp = miniPhotoIcon;
					xPos = point.getPositionX() + notePadding
							- (miniPhotoIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;
				case 8:
					if (userMajor) {
						bmp = miniLocationIcon;
						xPos = point.getPositionX() + notePadding
								- (miniLocationIcon.getWidth() / 2);
						yPos = point.getPositionY() + notePadding;
					} else {
						continue;
					}
					break;
				case 22:
					bmp = looseNoteIcon;
					xPos = point.getPositionX() - (looseNoteIcon.getWidth() / 2);
					yPos = point.getPositionY();
					break;
				case 33:
					bmp = loosePhotoIcon;
					xPos = point.getPositionX()
							- (loosePhotoIcon.getWidth() / 2);
					yPos = point.getPositionY();
					break;
				case 44:
					bmp = looseActivityIcon;
					xPos = point.getPositionX()
							- (looseActivityIcon.getWidth() / 2);
					yPos = point.getPositionY();
					break;
				case 55:
					if (!showFood) {
						bmp = looseFoodIcon;
						xPos = point.getPositionX()
								- (looseFoodIcon.getWidth() / 2);
						yPos = point.getPositionY();
					} else {
						bmp = looseFoodColorIcon;
						xPos = point.getPositionX()
								- (looseFoodColorIcon.getWidth() / 2);
						yPos = point.getPositionY();
					}

					break;
				case 66:
					bmp = looseMedsIcon;
					xPos = point.getPositionX()
							- (looseMedsIcon.getWidth() / 2);
					yPos = point.getPositionY();
					break;
				case 77:
					if (userMajor) {
						bmp = looseLocationIcon;
						xPos = point.getPositionX()
								- (looseLocationIcon.getWidth() / 2);
						yPos = point.getPositionY();
					} else {
						continue;
					}
					break;
				case 68:
					bmp = miniPlaneIcon;
					xPos = point.getPositionX() + notePadding
							- (miniPlaneIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;
				case 17:
					bmp = looseNoteIcIcon;
					xPos = point.getPositionX()
							- (looseNoteIcIcon.getWidth() / 2);
					yPos = point.getPositionY();
					break;
				case 69:
					bmp = miniNoteFlagIcon;
					xPos = point.getPositionX() + notePadding
							- (miniNoteFlagIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;
				case 18:
					bmp = looseNoteIIcon;
					xPos = point.getPositionX()
							- (looseNoteIIcon.getWidth() / 2);
					yPos = point.getPositionY();
					break;
				case 70:
					bmp = miniNoteIIcon;
					xPos = point.getPositionX() + notePadding
							- (miniNoteIIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;
				case 19:
					bmp = looseNoteCIcon;
					xPos = point.getPositionX()
							- (looseNoteCIcon.getWidth() / 2);
					yPos = point.getPositionY();
					break;
				case 71:
					bmp = miniNoteCIcon;
					xPos = point.getPositionX() + notePadding
							- (miniNoteCIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;

				case 73:
					bmp = looseMedsColorIcon;
					xPos = point.getPositionX()
							- (looseMedsIcon.getWidth() / 2);
					yPos = point.getPositionY();
					break;

				case 74:
					bmp = miniHeartIcon;
					xPos = point.getPositionX() + notePadding
							- (miniHeartIcon.getWidth() / 2);
					yPos = point.getPositionY() + notePadding;
					break;

				default:
					continue;
				}

				// xPos already removes half the width. Subtracting half the height here centres
				// the bitmap on (xPos, yPos).
				canvas.drawBitmap(bmp, xPos, yPos - (bmp.getHeight() / 2), null);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		chartHeight = h;

		// Widens the stored chart range by the glucose margin on both sides, so the extreme
		// readings do not sit on the edges. The points are then rebuilt, because their y positions
		// depend on chartHeight and this range.
		setValueRange(
				dataManager.getChartMinValue()
						- dataManager.getGlucoseMargin(showMeds, showFood),
				dataManager.getChartMaxValue()
						+ dataManager.getGlucoseMargin(showMeds, showFood));
		setDateTime(dateTime, viewMode, filterType, showMeds, showFood);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Mode 2 takes every touch without acting on it.
		if (viewMode == 2) {
			return true;
		}

		int action = event.getActionMasked();
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Only a finger lifting counts as a tap, checked against a square 2*circleSize wide around
		// each point. The first point in list order that contains the tap wins, and the loop stops
		// there. The method always returns true, so the view keeps receiving the rest of each
		// gesture.
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP) {

			int size = dayList.size();
			for (int i = 0; i < size; i++) {
				BgReading point = dayList.get(i);

				Rect bmpRect = new Rect();
				bmpRect.left = (int) (point.getPositionX() - circleSize);
				bmpRect.top = (int) (point.getPositionY() - circleSize);
				bmpRect.right = (int) (point.getPositionX() + circleSize);
				bmpRect.bottom = (int) (point.getPositionY() + circleSize);
				if (bmpRect.contains(x, y)) {
					collectOverlap(i);
					// A group of more than one reading opens the zoom fragment at its first item.
					// A lone reading opens the day pager at its own index.
					if (overlapGroup.size() > 1) {
						showOverlapDialog(overlapGroup, 0);
					} else {
						showDayDialog(dayList, i);
					}
					break;
				}
			}
		}
		invalidate();
		return true;
	}

	/**
	 * Display a popup showing a group of zoomed day views for readings that
	 * overlap.
	 */
	private void showOverlapDialog(Vector<BgReading> overlapDays,
			int selectedDay) {

		// The host context must be a FragmentActivity, because its support fragment manager shows
		// the zoom fragment.
		ZoomOverlayFragment zoomDialog = ZoomOverlayFragment
				.newInstance(overlapDays);
		zoomDialog.setZoomState(filterType, viewMode, showMeds, showFood);

		zoomDialog.show(((FragmentActivity) context).getSupportFragmentManager(),
				"zoom_dailog");
		AnalyticsTracker.trackEvent(getContext(), "ScatterPlotChart", "ModalDayView", "ReadingOverlap");

	}

	/**
	 * Follows the same path as a tap, but takes the reading's index in dayList directly.
	 */
	public void openDayAt(int position) {
		if (dayList == null)
			return;
		collectOverlap(position);
		if (overlapGroup.size() > 1) {
			showOverlapDialog(overlapGroup, 0);
		} else {
			showDayDialog(dayList, position);
		}
	}

	/**
	 * Setting the adapter again after the notify makes the pager rebuild its pages. This only
	 * happens once showDayDialog has created pagerAdapter.
	 */
	public void refreshAdapter() {
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
			pager.setAdapter(pagerAdapter);
		}
	}

	/**
	 * Find all points whose bounding box overlaps the point in dayList at
	 * 'position' and add the overlapping ones to overlapGroup
	 */
	private void collectOverlap(int position) {
		// Builds a chain rather than a simple neighbour list. Scanning forward, each reading whose
		// square meets the square of the last reading added joins the group and becomes the new
		// reference, and readings that do not meet it are skipped. The backward scan does the
		// same. For example, with circleSize 50 and equal y values, x = 100, 130, 400 gives
		// squares 50–150, 80–180 and 350–450, so only the first two are grouped.
		BgReading point = dayList.get(position);
		overlapGroup = new Vector<BgReading>();

		int count = dayList.size();
		Rect bmpRect = new Rect();
		bmpRect.left = (int) (point.getPositionX() - circleSize);
		bmpRect.top = (int) (point.getPositionY() - circleSize);
		bmpRect.right = (int) (point.getPositionX() + circleSize);
		bmpRect.bottom = (int) (point.getPositionY() + circleSize);

		overlapGroup.add(point);

		Rect searchRect = bmpRect;
		for (int a = position + 1; a < count; a++) {
			BgReading pt = dayList.get(a);
			Rect rc = new Rect();
			rc.left = (int) (pt.getPositionX() - circleSize);
			rc.top = (int) (pt.getPositionY() - circleSize);
			rc.right = (int) (pt.getPositionX() + circleSize);
			rc.bottom = (int) (pt.getPositionY() + circleSize);
			if (Rect.intersects(searchRect, rc)) {
				overlapGroup.add(pt);
				searchRect = rc;
			}
		}

		if (position > 0) {
			for (int a = position - 1; a >= 0; --a) {
				BgReading pt = dayList.get(a);
				Rect rc = new Rect();
				rc.left = (int) (pt.getPositionX() - circleSize);
				rc.top = (int) (pt.getPositionY() - circleSize);
				rc.right = (int) (pt.getPositionX() + circleSize);
				rc.bottom = (int) (pt.getPositionY() + circleSize);
				if (Rect.intersects(bmpRect, rc)) {
					overlapGroup.add(pt);
					bmpRect = rc;
				}
			}
		}

		// A group of two or more is widened to a time window. It is sorted, its earliest and
		// latest timestamps are taken, and the group is replaced by every reading in dayList
		// within those times, ends included, whether or not its marker touches the others.
		count = overlapGroup.size();
		if (count > 1) {
			sortOverlapByTime();
			EventRecord e1 = dataManager.getEvent(overlapGroup.get(0)
					.getEventIndex());
			EventRecord e2 = dataManager.getEvent(overlapGroup.get(
					count - 1).getEventIndex());

			long startTime = e1.getTimestamp();
			long endTime = e2.getTimestamp();

			Vector<BgReading> timeFilteredDays = new Vector<BgReading>();
			for (BgReading o : dayList) {
				EventRecord record = dataManager.getEvent(o
						.getEventIndex());
				long recTime = record.getTimestamp();
				if (recTime >= startTime && recTime <= endTime)
					timeFilteredDays.add(o);
			}
			overlapGroup = timeFilteredDays;
		}
	}

	public void setFilters(int filterType, int viewMode, boolean showMeds,
			boolean showFood) {
		this.filterType = filterType;
		this.viewMode = viewMode;
		this.showMeds = showMeds;
		this.showFood = showFood;
		setDateTime(dateTime, viewMode, filterType, showMeds, showFood);
	}

	/**
	 * Maps a time of day and a glucose value to pixels. x covers a window from 00:00 to 25:08 of
	 * one calendar day, and each time is shifted forward by 1h05, which leaves margins at both
	 * ends. For example, with chartWidth 1508 the window is 1508 minutes, so noon becomes 13:05,
	 * that is 785 minutes, at x = 785. The date of recTime is dropped, and only hour, minute and
	 * second are kept.
	 */
	private BgReading createPoint(long recTime, double glucose) {
		double pos = dataManager.toDisplayGlucose(glucose);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(recTime);
		// GregorianCalendar is lenient by default, so an hour of 24 or more rolls over into the
		// next day instead of failing. The same holds for the 25 used as the window's end below.
		GregorianCalendar date = new GregorianCalendar(0, 0, 0,
				c.get(Calendar.HOUR_OF_DAY) + 1, c.get(Calendar.MINUTE) + 5,
				c.get(Calendar.SECOND));
		Date dayTime = date.getTime();
		double timeval = dayTime.getTime();
		GregorianCalendar gc = new GregorianCalendar(0, 0, 0, 0, 0, 0);
		double from = gc.getTimeInMillis();
		gc = new GregorianCalendar(0, 0, 0, 25, 8, 0);
		double to = gc.getTimeInMillis();
		float xPos = (float) ((chartWidth / (to - from)) * (timeval - from));

		// Inverts the axis so that minValue sits at the bottom and maxValue at the top. For
		// example, height 600, range 40 to 400 and a value of 220 give 600 - (600/360)*180 = 300.
		// Both coordinates are truncated to int when the BgReading is built.
		float ydiff = (float) (chartHeight - (float) (chartHeight / (maxValue - minValue))
				* (pos - minValue));

		BgReading p = new BgReading(context, (int) xPos, (int) ydiff);
		return p;
	}

	private void initChart() {
		dataManager = AppContext.getInstance();

		userMajor = dataManager.getServiceCallbacks().isUserMajor();

		dayList = new Vector<BgReading>();

		// On each rebuild the marker radius grows from 0 to circleSize over animDuration ms. Each
		// frame is truncated to a whole pixel in the listener.
		pulseAnimator = ValueAnimator.ofFloat(0, circleSize);
		pulseAnimator.setDuration(animDuration);
		pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						Float radius = (Float) animation.getAnimatedValue();
						setCircleRadius(radius.intValue());
					}
				});

		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/avenir-roman.otf");
		typeface = Typeface.create(typeface, Typeface.BOLD);
	}

	/**
	 * Stores the day and filter settings, then acts on viewMode. Mode 2 only hides the empty text
	 * and redraws. Mode 1 rebuilds dayList and connectingPath from the day's events. Mode 3 only
	 * changes the empty text. Any other mode just stores the values. setFilters and onSizeChanged
	 * both come back through here with the stored dateTime.
	 */
	public void setDateTime(long dateTime, int viewMode, int filterType,
			boolean showMeds, boolean showFood) {
		this.viewMode = viewMode;
		this.dateTime = dateTime;
		this.filterType = filterType;
		this.showMeds = showMeds;
		this.showFood = showFood;

		if (viewMode == 2) {
			emptyText.setVisibility(View.GONE);
			postInvalidate();
			return;
		}

		if (viewMode == 1) {
			dayList.clear();
			Vector<Integer> eventList = dataManager.getEventIds(dateTime, 0, 1);

			connectingPath = new Path();
			boolean isAddedPoint = false;
			for (int i = 0; i < eventList.size(); ++i) {
				EventRecord record = dataManager.getEvent(eventList
						.get(i));
				CountryInfo glucoseEntry = (CountryInfo) dataManager.getEntry(eventList.get(i), 1, 0);
				IntPairEntry pair = (IntPairEntry) dataManager.getEntry(eventList.get(i), 3, 0);
				
				double glucose = 0;
				if (glucoseEntry != null) {
					glucose = glucoseEntry.getValue();					
				}
				
				// Records whose reading type is -1 are logged and left out entirely, so they take
				// no part in the path, the filter or dayList.
				if (record.getReadingType() == -1) {
					AppLog.error("ChartOverlay.setDateTime()", "invalid reading "+eventList.get(i));
					continue;
				}

				BgReading p = null;
				EventRecord before = null;
				EventRecord after = null;
				// records of other types are placed on the line between the
				// nearest readings of type 0 or 1 before and after them
				if (record.getReadingType() != 0
							&& record.getReadingType() != 1) {
					// The first and last events have no neighbour on one side, so they are placed
					// at half the chart maximum and flagged as added. That flag also decides
					// highlighting and breaks the line in front of the point. It is not reset
					// between records, and only adding a point to dayList clears it.
					if (i == 0 || i == eventList.size() - 1) {
						glucose = dataManager.getChartMaxValue() / 2.0F;
						isAddedPoint = true;
					} else {
						// backward
						for (int a = i - 1; a >= 0; a--) {
							EventRecord ret = dataManager.getEvent(eventList.get(a));
							if (ret.getReadingType() == 0
									|| ret.getReadingType() == 1) {
								before = ret;
								break;
							}
						}
						// forward
						for (int j = i + 1; j < eventList.size(); j++) {
							EventRecord ret = dataManager.getEvent(eventList.get(j));
							if (ret.getReadingType() == 0
									|| ret.getReadingType() == 1) {
								after = ret;
								break;
							}
						}

						// Interpolates on the straight line between the pixel positions of the two
						// neighbouring readings. p is created with glucose 0 only to get its x,
						// and then its y is replaced. For example, a before point at (100,300), an
						// after point at (200,200) and p at x 150 give m = -1, C = 400 and y =
						// 250.
						if (before != null && after != null) {
							int beforeValue = 0, afterValue = 0;
							CountryInfo beforeBG = (CountryInfo)before.getEntry(1, 0);
							if (beforeBG != null) {
								beforeValue = (int) beforeBG.getValue();
							}
							CountryInfo afterBG = (CountryInfo)after.getEntry(1, 0);
							if (afterBG != null) {
								afterValue = (int)afterBG.getValue();
							}

							BgReading beforePoint = createPoint(before.getTimestamp(), beforeValue);
							BgReading afterPoint = createPoint(after.getTimestamp(), afterValue);
							p = createPoint(record.getTimestamp(), 0);

							float m = 0;
							// When both neighbours share an x, the y difference is used as the
							// slope instead of dividing by zero.
							if (afterPoint.getPositionX()
									- beforePoint.getPositionX() == 0) {
								m = afterPoint.getPositionY()
										- beforePoint.getPositionY();

							} else {
								m = (afterPoint.getPositionY() - beforePoint
										.getPositionY())
										/ (afterPoint.getPositionX() - beforePoint
												.getPositionX());
							}
							float C = beforePoint.getPositionY() - m
									* beforePoint.getPositionX();
							float y = m * p.getPositionX() + C;
							p.setPositionY(y);

						} else {
							glucose = dataManager.getChartMaxValue() / 2.0F;
							isAddedPoint = true;
						}
					}
				}

				if (p == null) {
					p = createPoint(record.getTimestamp(), glucose);
				}

				p.setEventIndex(eventList.get(i));
				if (record.getReadingType() != 0
						&& record.getReadingType() != 1)
					p.setHighlighted(isAddedPoint);
				// Merges the icon-bearing entry types into one code. Types 1 and 3, and type-8
				// entries whose location is unavailable, are ignored. The first type seen is kept,
				// and any second, different type turns the code into 4. For example, entries of
				// types 5 and 7 give 4, and a lone 16 gives 16. With no such entry the code stays
				// -1.
				int selectedItem = -1;
				ArrayList<DiaryEntry> entries = record.getEntries();
				for (int n = 0; n < entries.size(); n++) {
					DiaryEntry entry = entries.get(n);
					if (entry.getType() == 1
							|| entry.getType() == 3
							|| (entry.getType() == 8 && !((LocationRecord) entry)
									.isAvailable()))
						continue;
					if (selectedItem < 0) {
						selectedItem = entry.getType();
					} else if (selectedItem != entry.getType()) {
						selectedItem = 4;
					}
				}
				// Food counted through getEntryCount(6) is merged the same way, so food plus any
				// other type also gives 4.
				if (record.getEntryCount(6) > 0) {
					if (selectedItem < 0) {
						selectedItem = 6;
					} else {
						if (selectedItem != 6) {
							selectedItem = 4;
						}
					}
				}
				
				p.setMarkerIcon(selectedItem);

				// Categories 0 and 3 share the low colour, and 2 and 4 the high one. Any other
				// category keeps BgReading's default colour.
				int category = dataManager.getRangeCategory(record);
				switch (category) {
				case 0:
					p.setColor(context.getResources().getColor(R.color.low));
					break;
				case 1:
					p.setColor(context.getResources().getColor(
							R.color.inrange));
					break;
				case 2:
					p.setColor(context.getResources().getColor(R.color.high));
					break;
				case 3:
					p.setColor(context.getResources().getColor(R.color.low));
					break;
				case 4:
					p.setColor(context.getResources().getColor(R.color.high));
					break;
				}

				// Reading type 1 changes only the marker shape. Reading type 22 swaps the merged
				// code for the matching large-icon code, and codes outside its switch are left
				// unchanged.
				if (record.getReadingType() == 1)
					p.setMarkerShape(MarkerShape.DIAMOND);
				else if (record.getReadingType() == 22) {
					switch (selectedItem) {
					case 4:
						// note
						p.setMarkerIcon(22);
						break;
					case 5:
						// activity
						p.setMarkerIcon(44);
						break;
					case 16:
						// photo
						p.setMarkerIcon(33);
						break;
					case 6:
						// food
						p.setMarkerIcon(55);
						break;
					case 7:
						// meds
						p.setMarkerIcon(66);
						break;
					case 8:
						// location
						p.setMarkerIcon(77);
						break;
					}
				}
				
				// Later steps overwrite earlier ones: insulin and carb rules first, then the
				// partner source check. A record logged in airplane mode always ends at 68.
				if (record.getEntryCount(7) != 0 && showMeds) {
	    			if (p.getMarkerIcon() == 7) {
						p.setMarkerIcon(72);
					} else if (p.getMarkerIcon() == 66) {
						p.setMarkerIcon(73);
					}
				}
				
				// Insulin and carbs together pick a combined icon according to showMeds and
				// showFood. With neither shown, the icon is left as it was.
				if (record.getEntryCount(7) != 0 && record.getCarbTotal() != 0) {
					if (record.getReadingType() == 22) {
						if (showMeds && !showFood) {
							p.setMarkerIcon(18);
						} else if (!showMeds && showFood) {
							p.setMarkerIcon(19);
						} else if (showMeds && showFood) {
							p.setMarkerIcon(17);
						}
					} else {
						if (showMeds && !showFood) {
							p.setMarkerIcon(70);
						} else if (!showMeds && showFood) {
							p.setMarkerIcon(71);
						} else if (showMeds && showFood) {
							p.setMarkerIcon(69);
						}
					}
				
				}else if (record.getEntryCount(7) == 0 && record.getCarbTotal() != 0) {

					if (record.getReadingType() == 22) {
						if (showFood && p.getMarkerIcon() != 55) {
							p.setMarkerIcon(19);
						}
					} else {
						if (p.getMarkerIcon() == 4 && showFood) {
							p.setMarkerIcon(71);
						}
					}

				} else if (record.getEntryCount(7) != 0 && record.getCarbTotal() == 0) {
					if (record.getReadingType() == 22) {
						if (showMeds && p.getMarkerIcon() != 73) {
							p.setMarkerIcon(18);
						}
					} else {
						if (p.getMarkerIcon() == 4 && showMeds) {
							p.setMarkerIcon(70);
						}
					}
				}

				// Only records with a glucose entry carry a value and time slot for the text
				// onDraw writes over the marker. An entry whose source equals "HK" overrides every
				// icon chosen so far with 74, except that airplane mode below still wins.
				if (glucoseEntry != null) {
					p.setGlucoseValue(glucoseEntry.getValue());
					p.setTimeSlot(record.getTimeSlot());
					if (glucoseEntry.getSource().equals("HK")) {
							p.setMarkerIcon(74);
					}
				}

				if (record.isAirplaneMode()) {
					p.setMarkerIcon(68);
				}

				// Both branches update the path and the list in the same way. A record without a
				// pair entry is shown only when filterType is 6. A record with one is shown when
				// its first value matches filterType, or when filterType is 6. Records that are
				// filtered out leave the path untouched.
				if (pair == null) {
					if (this.filterType == 6) {
						if (dayList.size() == 0) {
							connectingPath.moveTo(p.getPositionX(), p.getPositionY());
						} else if (isAddedPoint == false) {
							connectingPath.lineTo(p.getPositionX(), p.getPositionY());
							connectingPath.moveTo(p.getPositionX(), p.getPositionY());
						} else {
							connectingPath.moveTo(p.getPositionX(), p.getPositionY());
							isAddedPoint = false;
						}
						
						dayList.add(p);
					}
				} else {
					if (pair.getFirst() == this.filterType || this.filterType == 6) {
						if (dayList.size() == 0) {
							connectingPath.moveTo(p.getPositionX(), p.getPositionY());
						} else if (isAddedPoint == false) {
							connectingPath.lineTo(p.getPositionX(), p.getPositionY());
							connectingPath.moveTo(p.getPositionX(), p.getPositionY());
						} else {
							connectingPath.moveTo(p.getPositionX(), p.getPositionY());
							isAddedPoint = false;
						}
						
						dayList.add(p);
					}
				}
			}

			connectingPath.close();
			postInvalidate();
			// The no-readings text shows only when the filter left nothing to plot.
			if (dayList.size() == 0) {
				emptyText.setVisibility(View.VISIBLE);
			} else {
				emptyText.setVisibility(View.GONE);

				// A running pulse is cancelled so that the start below restarts the radius from 0.
				// The pulse starts even when dayList is empty.
				if (pulseAnimator.isRunning()) {
					pulseAnimator.cancel();
				}
			}
			pulseAnimator.start();

		} else if (viewMode == 3) {
			emptyText.setText(context.getResources().getString(
					R.string.modaldaynoreadingstxt));
		}
	}

	public Vector<BgReading> getOverlayDayList() {
		return dayList;
	}

	/**
	 * Scales to a square newSize by newSize whatever the source's aspect ratio, with filtering on.
	 * For example, a 48x32 source at newSize 40 uses factors 0.833 and 1.25, giving 40x40.
	 */
	private Bitmap scaleBitmap(Bitmap mBitmap, float newSize) {

		float scaleWidth = newSize / mBitmap.getWidth();
		float scaleHeight = newSize / mBitmap.getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
				mBitmap.getHeight(), matrix, true);

		return mBitmap;
	}

	/**
	 * Must be called before setDateTime, because createPoint divides by the chart range using
	 * chartWidth. Until then x positions come out as 0. onSizeChanged later replaces the height
	 * with the view's own height.
	 */
	public void setDimensions(int width, int height) {
		this.chartWidth = width;
		this.chartHeight = height;
	}

	/**
	 * onSizeChanged replaces these with AppContext's chart range widened by the glucose margin.
	 */
	public void setValueRange(double minRange, double maxRange) {
		this.minValue = minRange;
		this.maxValue = maxRange;
	}

	/**
	 * Fills points with the top, left, bottom and right corners and draws them as a closed
	 * polyline. For example, centre (100,100) with radius 20 gives (100,80), (80,100), (100,120)
	 * and (120,100). Callers pass an array of at least 8 floats.
	 */
	private void drawDiamond(Canvas canvas, Paint paint, float[] points,
			float centerX, float centerY, float radius) {
		points[0] = centerX;
		points[1] = centerY - radius;
		points[2] = centerX - radius;
		points[3] = centerY;
		points[4] = centerX;
		points[5] = centerY + radius;
		points[6] = centerX + radius;
		points[7] = centerY;
		drawPolyline(canvas, points, paint, true);
	}

	/**
	 * @description blurBackground for dialog implementation
	 */
	public void blurBackground() {
		try {
			Bitmap screenBmp = BlurUtil.capture(((Activity) context).getWindow()
					.getDecorView());
			Bitmap blurredBitmap = BlurUtil.blur(screenBmp, 23);
			// A null blur result leaves the dialog's default background in place.
			if (blurredBitmap != null) {
				BitmapDrawable dr = new BitmapDrawable(getResources(), blurredBitmap);
				overlayDialog.getWindow().setBackgroundDrawable(dr);
			}
		} catch (Exception e) {
			AppLog.error("", "setbackground exception");
			if (AppLog.debugEnabled)
				e.printStackTrace();
			// Any failure in capturing or blurring falls back to a fully transparent colour
			// drawable.
			overlayDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0));
		}
	}
	
}
