/*
 * Implements a list row that slides left to reveal a delete button after a left swipe or a long
 * press, and confirms before deleting the selected reading. A touch listener sorts down, move and
 * up events into swipes, long presses and taps. Swipes and long presses call openDelete or
 * hideDelete, which slide the row's views by 100 dp and switch the chart group's edit mode, while
 * taps go to handleTap. Whether a delete is active, which row is opened or touched, the marked
 * rows and each row's DeleteRowState live in the shared AppSettings singleton, so a gesture on one
 * row while another is open closes that row rather than opening a second. A confirmed delete sends
 * the app context's selected event to the middleware and cancels a calendar reminder stored for
 * that event.
 */
package com.soltetix.contour.editview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.hk.R;

import java.util.HashMap;
import java.util.Vector;

import app.eventlist.AppLog;
import app.eventlist.ChartViewGroup;
import app.eventlist.DeleteCallback;
import app.eventlist.ReadingEntry;
import app.eventlist.StyleableIds;
import app.entry.AppSettings;
import app.entry.DeleteLayoutManager;
import app.entry.DeleteRowState;
import app.entry.EventRecord;
import app.analytics.AnalyticsTracker;
import reminder.CalendarReminder;

/**
 * Per-row state is deleteOpen and the gesture fields; state other rows must see goes through the
 * AppSettings singleton, and the DeleteLayoutManager singleton mirrors the open and force-hidden
 * flags.
 */
@SuppressLint("ViewConstructor")
public class DeleteTableViewRow<E> extends LinearLayout implements DeleteCallback, com.soltetix.contour.BondingCallback {
	LinearLayout contentLayout;
	LinearLayout rowLayout;
	TextView deleteButton;
	RelativeLayout backRelative;
	protected Vector<ReadingEntry> rowItems;
	private ChartViewGroup chartGroup;
	RelativeLayout contentRelative;
	View frontLayout;
	/**
	 * Set by handleTap from the tapped reading's back rect and used there to choose between
	 * opening the entry and clicking the row; it keeps its last value when no reading is found.
	 */
	boolean tapInDeleteArea = true;
	/**
	 * Reading type from bindRow, -1 until then; only value 1 makes the open and hide animations
	 * move animatedView too.
	 */
	int animationType = -1;
	private com.soltetix.contour.AppContext appContext;

	Context context;
	OnDeletedListener deletedListener;
	OnDeleteTouchListener deleteTouchListener;
	/** Gesture **/
	private float downX, moveX;
	HashMap<Integer, DeleteTableViewRow> rowMap;
	/**
	 * True while this row's views are shifted left; setGlobalDeleteStatus publishes this flag to
	 * AppSettings.
	 */
	boolean deleteOpen;

	private float lastDownX;
	private int lastPosition = -1;
	private int pillMode = 1;
	/**
	 * Set on ACTION_MOVE once the finger has been down over 500 ms within 100 px of downX, and
	 * reset on each ACTION_DOWN; while set, ACTION_UP skips tap and short-move handling.
	 */
	boolean longPressed;
	DeleteViewComponents viewComponents;
	ReadingEntry currentItem;
	View animatedView;
	boolean forceHidden = false;
	/**
	 * handleTap requests a delete for selectedRow - 1; the value stays -1 unless setSelectedRow is
	 * called.
	 */
	int selectedRow = -1;

	/**
	 * Built by openDelete and handed to chartGroup.animateViews together with the views it was
	 * made for.
	 */
	TranslateAnimation hideAnimation;
	boolean deleteInProgress = false;

	public DeleteTableViewRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray sa = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.pillStyleableIds, 0, 0);
		sa.recycle();
		this.context = context;

		// initLayout calls bindChartGroup, so chartGroup and rowItems come from the app context
		// before any bindRow call.
		initLayout(context);
	}

	/**
	 * Reads the shared list items on every call, takes chartGroup from the app context only when
	 * none is set yet, and registers this row as that group's delete listener.
	 */
	private void bindChartGroup() {
		appContext = com.soltetix.contour.AppContext.getInstance();
		rowItems = appContext.getListItems();
		if (chartGroup == null) {
			chartGroup = appContext.getChartViewGroup();
		}
		if (chartGroup != null) {
			chartGroup.setDeleteListener(this);
		}
	}

	/**
	 * trackingEvent false means the do-not-show box was checked: the dialog-hiding setting is
	 * stored as "1" and the layout manager's open flag is cleared. Either way the dialog is
	 * dismissed first.
	 */
	protected void dismissDialog(Dialog dialog, boolean trackingEvent) {
		dialog.dismiss();
		DeleteLayoutManager rManager = DeleteLayoutManager.getInstance();
		if (!trackingEvent) {
			com.soltetix.contour.AppContext.getInstance().getServiceCallbacks().setAppSetting("HideDelManualReadingAlert",
					Integer.toString(1));
			rManager.setDeleteOpen(false);
		}
	}

	/**
	 * Builds this row (vertical) around rowLayout (horizontal), which holds contentLayout and then
	 * the delete button. contentLayout only carries two invisible spacer pills that split 93% of
	 * the screen width 65:35; a 1080 px screen gives 1004.4 px, cut to 652 and 351 px.
	 */
	@SuppressWarnings("deprecation")
	private void initLayout(Context context) {
		this.context = context;
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(HORIZONTAL);
		rowLayout = new LinearLayout(context);
		rowLayout.setOrientation(HORIZONTAL);
		bindChartGroup();
		int small_height = getResources().getInteger(R.integer.delete_manual_list_small_pill_height);
		LinearLayout colorPill = new LinearLayout(context);
		double weight = 1;
		double contentRatio = 0.93;
		double pillDrawRatio = 0.65;
		LinearLayout tagsPill = new LinearLayout(context);
		int firstPillWidth = (int) (com.soltetix.contour.editview.DimensionHelper.getInstance(context).screenWidth
				* contentRatio * pillDrawRatio);
		int tagsPillWidth = (int) (com.soltetix.contour.editview.DimensionHelper.getInstance(context).screenWidth
				* contentRatio * (weight - pillDrawRatio));

		android.widget.LinearLayout.LayoutParams layout1 = new android.widget.LinearLayout.LayoutParams(firstPillWidth,
				com.soltetix.contour.editview.DimensionHelper.getInstance(context).dpToPx(small_height));
		LayoutParams layout = new android.widget.LinearLayout.LayoutParams(tagsPillWidth,
				com.soltetix.contour.editview.DimensionHelper.getInstance(context).dpToPx(small_height));
		colorPill.setLayoutParams(layout1);
		tagsPill.setLayoutParams(layout);

		LinearLayout mainLinear = new LinearLayout(context);
		mainLinear.setOrientation(VERTICAL);
		LayoutParams rParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rParams2.gravity = Gravity.CENTER;
		// An exception while adding the pills is logged, with a stack trace only when debug
		// logging is on, and the row is still built.
		try {
			colorPill.setVisibility(View.INVISIBLE);
			tagsPill.setVisibility(View.INVISIBLE);
			contentLayout.addView(colorPill);
			contentLayout.addView(tagsPill);
		} catch (Exception e) {
			AppLog.debug("ALLDELETE", " Exception of widget : " + e.getMessage());
			if (AppLog.debugEnabled) {
				e.printStackTrace();
			}
		}
		rowLayout.addView(contentLayout);

		deleteButton = new TextView(context);
		deleteButton.setText(getResources().getString(R.string.comm_deletebtn));
		deleteButton.setBackgroundColor(getResources().getColor(R.color.editview_tablerow_deletebtn_bg));
		deleteButton.setTextColor(getResources().getColor(R.color.editview_tablerow_deletebtn_textcolor));
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setTypeface(com.soltetix.contour.editview.DimensionHelper.getInstance(context).typeface);
		// pillMode from the app context picks the button height and start margin below; bindRow
		// later overwrites pillMode with the item type.
		pillMode = appContext.getPillMode();

		int delete_btn_height;
		int delete_btn_margin;

		Resources res = getResources();
		// pill mode 3 uses the big pill dimensions
		if (pillMode == 3) {
			delete_btn_height = res.getInteger(R.integer.delete_manual_list_big_pill_height);
			delete_btn_margin = res.getInteger(R.integer.delete_manual_list_big_pill_margin);
			AppLog.info("HEIGHTISSUE",
					" delete_btn_height " + delete_btn_height + " delete_btn_margin : " + delete_btn_margin);
		} else {
			delete_btn_height = res.getInteger(R.integer.delete_manual_list_small_pill_height);
			delete_btn_margin = res.getInteger(R.integer.delete_manual_list_small_pill_margin);
			AppLog.info("HEIGHTISSUE",
					" delete_btn_height " + delete_btn_height + " delete_btn_margin : " + delete_btn_margin);
		}
		AppLog.verbose("HEIGHTISSUE", " delete_btn_height " + delete_btn_height);

		// The button is 100 dp wide, the same distance that openDelete and hideDelete slide the
		// views.
		int deleteMinusIconWidth = com.soltetix.contour.editview.DimensionHelper.getInstance(context).dpToPx(100);
		LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(deleteMinusIconWidth,
				com.soltetix.contour.editview.DimensionHelper.getInstance(context).dpToPx(delete_btn_height));
		rParams.setMarginStart(com.soltetix.contour.editview.DimensionHelper.getInstance(context).dpToPx(delete_btn_margin));
		rowLayout.addView(deleteButton, rParams);
		setOrientation(VERTICAL);
		addView(rowLayout);

		/**
		 * OnTouchCallback
		 **/

		setOnTouchListener(new OnTouchListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Distances are raw pixels: more than 100 px between down and up counts as a
				// swipe, anything less as a tap unless a long press was seen.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					lastDownX = event.getX();
					longPressed = false;
					break;

				case MotionEvent.ACTION_UP:
					moveX = event.getX();
					// Example: down at 400 and up at 250 gives -150, a left swipe; up at 460 gives
					// 60, handled as a tap.
					float moveXX = moveX - downX;

					// getRowPosition also selects this row's reading in the app context, so it
					// runs before any open, hide or tap handling.
					int newPosition = getRowPosition(v);
					AppSettings.getInstance().setTouchedRow(newPosition);

					if (Math.abs(moveXX) > 100) {
						// A right swipe only closes this row's delete when it is open; otherwise
						// the event is consumed and nothing happens.
						if (moveX > downX) {
							if (!deleteOpen) {
								return true;
							}
							hideDelete();
						} else {
							// A left swipe while any row's delete is active closes the opened row
							// instead of opening this one, after changing the event's action to
							// ACTION_CANCEL. That row is found in the chart group by the stored
							// opened-row index.
							if (getGlobalDeleteStatus()) {
								if (getGlobalDeleteStatus()) {
									AppSettings watchManager = AppSettings.getInstance();
									boolean isMarked = watchManager.isDeleteActive();

									if (isMarked) {
										event.setAction(MotionEvent.ACTION_CANCEL);
										DeleteTableViewRow rowLayout = (DeleteTableViewRow) chartGroup
												.getListChildAt(watchManager.getOpenedRow()).findViewById(R.id.deleteBtnTxtView);
										rowLayout.hideDelete();
									}
								} else {
									return true;
								}
							} else {
								// A marked row, or the row already recorded as opened, is left
								// alone; otherwise this row opens and is stored as the opened row.
								if (isRowMarked(newPosition) || AppSettings.getInstance().getOpenedRow() == newPosition) {

								} else {
									openDelete();
									AppSettings.getInstance().setOpenedRow(newPosition);
								}
							}
						}
					} else {
						// Lifting after a long press is consumed here because ACTION_MOVE has
						// already handled the long press.
						if (longPressed) {
							return true;
						}
						AppSettings watchManager = AppSettings.getInstance();
						// A tap on another row while a delete is open only closes the open row. A
						// tap on the opened row itself, or any tap with no delete active, goes to
						// handleTap.
						if (watchManager.isDeleteActive()) {

							if (AppSettings.getInstance().getOpenedRow() != newPosition) {

								event.setAction(MotionEvent.ACTION_CANCEL);
								DeleteTableViewRow rowLayout = (DeleteTableViewRow) chartGroup
										.getListChildAt(watchManager.getOpenedRow()).findViewById(R.id.deleteBtnTxtView);
								rowLayout.hideDelete();

							} else {
								handleTap(v, event);
							}
						} else {
							handleTap(v, event);
						}
					}

					// updateTouchStatus returns false on every path, so ACTION_UP is reported as
					// not consumed once the row state is synced.
					return updateTouchStatus(v);

				case MotionEvent.ACTION_MOVE:
					// Example: held 600 ms with the finger 40 px from downX sets longPressed; 300
					// ms, or a 120 px drift, does not. Until then every move is consumed and
					// ignored.
					if (event.getEventTime() - event.getDownTime() > 500
							&& (Math.abs(event.getX() - downX) < 100)) {
						longPressed = true;
					}
					if (!longPressed) {
						return true;
					}

					int newPosition2 = getRowPosition(v);
					AppSettings.getInstance().setTouchedRow(newPosition2);
					// A long press does nothing while any delete is active; after the first
					// openDelete the global flag is set, so later moves return here.
					if (getGlobalDeleteStatus()) {
						return true;
					} else {
						if (isRowMarked(newPosition2) || AppSettings.getInstance().getOpenedRow() == newPosition2) {

						} else {
							openDelete();
							AppSettings.getInstance().setOpenedRow(newPosition2);
						}
					}
					return updateTouchStatus(v);
				}
				return true;
			}
		});

	}

	/**
	 * Tracks the delete event on every call. When the HideDelManualReadingAlert setting reads
	 * true, it clears the active delete and opened row and deletes at once; otherwise it shows a
	 * confirmation dialog that cannot be cancelled.
	 */
	private void showDeleteDialog(final int i) {

		AnalyticsTracker.trackEvent(getContext(), "ListView", "ManualEntry", "Delete");

		if (com.soltetix.contour.AppContext.getInstance().getServiceCallbacks().getAppSetting("HideDelManualReadingAlert")) {

			if (AppSettings.getInstance().isDeleteActive()) {
				AppSettings.getInstance().setDeleteActive(false);
				AppSettings.getInstance().setOpenedRow(-1);
			}

			deleteRow(i);

		} else {
			final Dialog dialog = new Dialog(getContext());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.onyx_app_manual_reading_delete_dialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setCancelable(false);

			TextView warningTextView = (TextView) dialog.findViewById(R.id.firstrun_dialog_title);
			warningTextView.setTypeface(com.soltetix.contour.editview.DimensionHelper.getInstance(context).getBoldTypeface(), Typeface.BOLD);

			final CheckBox doNotShow = (CheckBox) dialog.findViewById(R.id.do_not_show_btn);
			doNotShow.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf"));

			final Button positive = (Button) dialog.findViewById(R.id.positive);
			positive.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf"));
			positive.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf"));
			positive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The row is deleted before the active delete and opened row are cleared; the
					// checkbox then decides whether the dialog stays hidden on later calls.
					deleteRow(i);

					if (AppSettings.getInstance().isDeleteActive()) {
						AppSettings.getInstance().setDeleteActive(false);
						AppSettings.getInstance().setOpenedRow(-1);
					}

					if (doNotShow.isChecked()) {
						dismissDialog(dialog, false);
					} else {
						dismissDialog(dialog, true);
					}

				}
			});

			final Button negative = (Button) dialog.findViewById(R.id.negetive);
			negative.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf"));
			negative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel dismisses the dialog without storing the setting and force-closes the
					// opened row through resetDelete(true).
					dismissDialog(dialog, true);
					resetDelete(true);
				}
			});
			dialog.show();
		}
	}

	/**
	 * handleTap passes the reading's entry ID as pos; the chart group gets pos with a fixed 1.
	 */
	private void openReadingEntry(int pos, int length) {

		chartGroup.openEntry(pos, 1);

	}

	/**
	 * The index sent comes from the app context's selected index, not from i; -1 means no
	 * selection, and then nothing is sent or cancelled. Otherwise the event's ID goes to the
	 * middleware with the index and a fixed 0, then is used to find a stored reminder.
	 */
	private void deleteRow(final int i) {
		final int selectedRow;

		selectedRow = appContext.getSelectedIndex();

		if (selectedRow != -1) {

			EventRecord selectedEvent = appContext.getEvent(selectedRow);
			String dateTime = selectedEvent.getEventId();

			appContext.getServiceCallbacks().sendDeleteToMiddleware(selectedRow, dateTime, 0);
			removeReminder(selectedEvent);
		}
	}

	private AppSettings getDeleteWatchManager() {
		return AppSettings.getInstance();
	}

	/**
	 * A reminder is cancelled only when the saved eventID equals this event's ID and contains '@'.
	 * Its key is the third '@'-separated field with spaces turned into 'T', so the saved ID must
	 * hold at least three fields. commit() then writes COUNTER and startTime as 0 and eventID as
	 * empty, synchronously.
	 */
	private void removeReminder(final EventRecord evtDetails) {
		SharedPreferences editviewPreferences = com.soltetix.contour.AppContext.getInstance().getContext()
				.getSharedPreferences("pref_editview_reminders", Context.MODE_PRIVATE);
		String reminderEventDate = editviewPreferences.getString("eventID", "");
		if (reminderEventDate.equals(evtDetails.getEventId()) && reminderEventDate.contains("@")) {
			String[] savedDate = reminderEventDate.split("@");
			reminderEventDate = savedDate[2].replace(" ", "T");

			CalendarReminder calendarReminder = CalendarReminder
					.getInstance(com.soltetix.contour.AppContext.getInstance().getContext());
			calendarReminder.cancelReminder(reminderEventDate);

			SharedPreferences.Editor editor = editviewPreferences.edit();
			editor.putLong("COUNTER", 0L);
			editor.putLong("startTime", 0L);
			editor.putString("eventID", "");
			editor.commit();
		}
	}

	private void setForceHiden(boolean forceHidden) {
		this.forceHidden = forceHidden;
	}
	
	private Rect getFrontRect(int type) {
		DeleteLayoutManager layoutManager = DeleteLayoutManager.getInstance();
		return layoutManager.getFrontRect(type);
	}

	private LinearLayout getBackLayout(int position, int mode) {
		DeleteLayoutManager layoutManager = DeleteLayoutManager.getInstance();
		return layoutManager.getBackLayout(position, mode);
	}
	
	/**
	 * Finds this row's index from its parent in the chart group and selects that reading. It also
	 * records currentItem and registers this row in rowMap. A negative index or an empty list
	 * leaves currentItem null.
	 */
	private int getRowPosition(View v) {

		int position = chartGroup.getListPositionForView((View) v.getParent());
		lastPosition = position;
		ReadingEntry readingRecord = null;
		if ((position >= 0) && rowItems != null && rowItems.size() > 0) {
			readingRecord = rowItems.get(position);

			if (readingRecord != null) {
				appContext.setSelectedReading(readingRecord.getEntryId(), position);

			}
		}
		currentItem = readingRecord;
		if (rowMap != null) {
			rowMap.put(position, this);
		}

		return position;

	}

	private Rect getBackRect(int type, int pos) {
		return DeleteLayoutManager.getInstance().getBackRect(type, pos);
	}

	
	public boolean isDeleteOpen() {
		return deleteOpen;
	}

	/**
	 * Closes the row stored as opened in AppSettings, which may be a different row. That row is
	 * found by the deleteBtnTxtView id inside the chart group's child at that index. It then
	 * clears this row's flag and the global flag, and stores force in this row and in the layout
	 * manager.
	 */
	public void resetDelete(boolean force) {
		
		AppSettings settings = AppSettings.getInstance();
		DeleteTableViewRow deleteRowLayout = (DeleteTableViewRow) chartGroup
				.getListChildAt(settings.getOpenedRow()).findViewById(R.id.deleteBtnTxtView);
		deleteRowLayout.hideDelete();
		deleteOpen = false;
		setGlobalDeleteStatus(false);
		setForceHiden(force);
		DeleteLayoutManager rManager = DeleteLayoutManager.getInstance();
		rManager.setForceHidden(force);
	}

	/**
	 * Ends edit mode and selects and marks the tapped reading. With a delete active, it requests
	 * the delete or force-closes the row; otherwise it opens the entry or clicks the row,
	 * depending on tapInDeleteArea.
	 */
	protected void handleTap(View v, MotionEvent event) {
		Rect frontRect = null;
		Rect backRect = null;
		
		// Any tap first ends edit mode in the chart group.
		chartGroup.setEditable(false);
		
		int position = chartGroup.getListPositionForView((View) v.getParent());
		lastPosition = position;
		ReadingEntry readingRecord = null;

		if ((position >= 0) && rowItems != null && rowItems.size() > 0) {

			readingRecord = rowItems.get(position);

			if (readingRecord != null) {
				appContext.setSelectedReading(readingRecord.getEntryId(), position);
				readingRecord.markSelected();
			}
		}

		if (readingRecord != null) {
			frontRect = getFrontRect(readingRecord.getType());
			backRect = getBackRect(readingRecord.getType(), position);

			if (frontRect != null) {
				tapInDeleteArea = frontRect.contains((int) downX, (int) lastDownX);

			}
			
			// The back-rect test sets the final value. With backRect.left at 500, a down x of 620
			// gives true and 300 gives false. backRect must be non-null whenever a reading was
			// found.
			if (backRect.left < (int) downX) {
				tapInDeleteArea = true;
			}
			else
			{
				tapInDeleteArea = false;
			}

		}

		if ((AppSettings.getInstance().isDeleteActive())) {
			
			int cType = -1;
			
			if (readingRecord != null)
			{
				cType = readingRecord.getType();
			}
			
			// a tap within the right 360 px of the row requests the delete
			if (v.getWidth() - 360 < event.getX()) {
				// Example: on a 1080 px wide row, a tap at x 800 is past 720 and shows the delete
				// dialog; a tap at 500 force-closes the open row instead.
				requestDelete(getSelectedRow() - 1);
			} else {
				resetDelete(true);
			}

		} else {
			

			if ((readingRecord != null) && (position >= 0)) {
				// A tap in the delete area opens the reading's entry (code 1). Otherwise the row at
				// this position is clicked, with the back layout as its view.
				if (tapInDeleteArea) {
					openReadingEntry(readingRecord.getEntryId(), position);
				}

				else {
					chartGroup.clickItem(getBackLayout(position, readingRecord.getEntryId()),
							position);
				}
			}

		}

	}

	/**
	 * The item type becomes the pill mode and the reading type the animation type. Only type 1
	 * also animates the pill. The row state is both added and stored by position.
	 */
	public void bindRow(int position, int value, int itemType, int readingType,
			ChartViewGroup chartGroup, RelativeLayout frontLayout,
			RelativeLayout backLayout, View pillView, LinearLayout rowLayout,
			DeleteTableViewRow rowLayoutBody) {
		// Overrides the chartGroup found by bindChartGroup and the pillMode read in initLayout;
		// frontLayout also serves as contentRelative.
		this.chartGroup = chartGroup;
		this.frontLayout = frontLayout;
		this.pillMode = itemType;
		this.backRelative = backLayout;
		this.animatedView = pillView;
		this.contentRelative = frontLayout;
		animationType = readingType;
		
		// The state carries value, reading type, item type, the front layout, the row body and the
		// row layout, with its last field null.
		DeleteRowState row = new DeleteRowState(value, readingType, itemType, frontLayout, rowLayoutBody, rowLayout,null);
		AppSettings watchManager = getDeleteWatchManager();
		watchManager.addRowState(row);
		watchManager.putRowState(position, row);
	}

	protected void requestDelete(int i) {
		showDeleteDialog(i);
	}

	/**
	 * Slides the back layout, content and delete button 100 dp left over 200 ms. fillAfter keeps
	 * them shifted after the animation ends. The matching hide animation is built here and handed
	 * to the chart group.
	 */
	protected void openDelete() {

		// This row is marked open, published as the active delete and mirrored in the layout
		// manager before any animation starts.
		deleteOpen = true;
		setGlobalDeleteStatus(true);
		DeleteLayoutManager rManager = DeleteLayoutManager.getInstance();
		rManager.setDeleteOpen(deleteOpen);
		/* animation */
		chartGroup.setEditable(true);
		TranslateAnimation moveToLeft = new TranslateAnimation(0.0f,
				-com.soltetix.contour.editview.DimensionHelper.getInstance(context).dpToPx(100), 0.0f,
				0.0f);
		moveToLeft.setDuration(200);
		moveToLeft.setFillAfter(true);
		moveToLeft.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				AppLog.info("ANIMATION", "animation done ");
			}
		});

		// Both animations use absolute pixel deltas, and this one runs from -100 dp back to 0.
		// When it ends, a type 1 pill drops fillAfter and its animation, so the pill returns to
		// its laid-out place.
		TranslateAnimation hideTo = new TranslateAnimation(
				Animation.ABSOLUTE,
				-com.soltetix.contour.editview.DimensionHelper.getInstance(context).dpToPx(100),
				Animation.ABSOLUTE, 0.00f, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);
		hideTo.setDuration(200);
		hideTo.setFillAfter(true);
		hideTo.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				AppLog.info("ANIMATION", "animation done ");

				if ((animatedView != null) && (animationType == 1)) {
					animatedView.getAnimation().setFillAfter(false);
					animatedView.clearAnimation();
				}

			}
		});
		hideAnimation = hideTo;
		
		if (backRelative != null) {
			backRelative.startAnimation(moveToLeft);
		}

		if ((animatedView != null) && (animationType == 1)) {
			animatedView.startAnimation(moveToLeft);
		}
		
		contentLayout.startAnimation(moveToLeft);
		deleteButton.startAnimation(moveToLeft);
		// The chart group receives the same views paired with the hide animation, not the open
		// one.
		chartGroup.animateViews(backRelative, animatedView, contentLayout, deleteButton, hideAnimation);
				
	}

	/**
	 * Recomputes this row's position, copies deleteOpen into the row held by the stored
	 * DeleteRowState and writes the state back; a missing state is put back as null. Returns false
	 * when the row has no parent, and false after every update.
	 */
	protected boolean updateTouchStatus(View v) {

		if (v.getParent() == null)
			return false;

		AppSettings watchManager = getDeleteWatchManager();
		int position = getRowPosition(v);

		lastPosition = position;

		DeleteRowState model = watchManager.getRowState(position);
		AppLog.debug("DeleteRowModel",
				"updateTouchEventStatus Current Row " + position+ " set delete status : ********************** : deleteopen " + deleteOpen);

		if ((model != null) && model.getRow() != null) {

			model.getRow().setDeleteopen(deleteOpen);
		}

		watchManager.putRowState(position, model);

		return false;

	}

	@Override
	public void onDeleteCompleted(boolean deletedSuccessfully) {
		
	}

	/**
	 * Flips the row's mark in AppSettings; marked rows are skipped when a swipe or long press
	 * would otherwise open them.
	 */
	@Override
	public void onRowToggled(int i) {

		AppSettings manager = AppSettings.getInstance();
		if (manager != null && !manager.isRowMarked(i)) {
			manager.markRow(i);
		} else if (manager.isRowMarked(i)) {
			manager.unmarkRow(i);
		}

	}

	/**
	 * Reports whether any row's delete is active, since the flag lives in AppSettings rather than
	 * in this row.
	 */
	protected boolean getGlobalDeleteStatus() {

		AppSettings watchManager = AppSettings.getInstance();
		return watchManager.isDeleteActive();
	}

	public int getSelectedRow() {
		return selectedRow;
	}

	public void setDeleteViewLayoutComponents(DeleteViewComponents compList) {
		viewComponents = compList;

	}

	public void setDeleteopen(boolean open) {
		deleteOpen = open;
	}

	/**
	 * Ignores status and writes deleteOpen to AppSettings, so callers assign deleteOpen first, as
	 * openDelete, hideDelete and resetDelete all do.
	 */
	protected void setGlobalDeleteStatus(boolean status) {

		AppSettings watchManager = AppSettings.getInstance();
		watchManager.setDeleteActive(deleteOpen);

	}

	public void setOnDeleteTouchListener(OnDeleteTouchListener listener) {
		deleteTouchListener = listener;
	}

	public void setOnDeletedListener(OnDeletedListener listener) {
		deletedListener = listener;

	}

	public void setSelectedRow(int selectedRow) {
		this.selectedRow = selectedRow;
	}
	
	/**
	 * Returns false when no AppSettings instance exists.
	 */
	public boolean isRowMarked(int i)
	{
		boolean isMarked = false;
		AppSettings watchManager = AppSettings.getInstance();
		if (watchManager != null) {
			isMarked = watchManager.isRowMarked(i);
		}
		return isMarked;
	}

	/**
	 * Moves the views from -100 dp back to 0 and ends edit mode in the chart group.
	 */
	public void hideDelete(){
		
		// Flags are cleared before animating, so a touch during the 200 ms slide already finds no
		// active delete.
		deleteOpen = false;
		setGlobalDeleteStatus(false);
		DeleteLayoutManager rManager = DeleteLayoutManager.getInstance();
		rManager.setDeleteOpen(deleteOpen);
		
		
		TranslateAnimation hideTo = new TranslateAnimation(
				Animation.ABSOLUTE,
				-com.soltetix.contour.editview.DimensionHelper.getInstance(context).dpToPx(100),
				Animation.ABSOLUTE, 0.00f, Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);
		hideTo.setDuration(200);
		hideTo.setFillAfter(true);
		hideTo.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				AppLog.info("ANIMATION", "animation done ");

				if ((animatedView != null) && (animationType == 1)) {
					animatedView.getAnimation().setFillAfter(false);
					animatedView.clearAnimation();
				}

			}
		});
		
		if (backRelative != null) {
			backRelative.startAnimation(hideTo);
		}

		if ((animatedView != null) && (animationType == 1)) {
			animatedView.startAnimation(hideTo);
		}
		
		contentLayout.startAnimation(hideTo);
		deleteButton.startAnimation(hideTo);
		
		// The chart group gets the same four views and the animation used here.
		chartGroup.animateViews(backRelative, animatedView, contentLayout, deleteButton, hideTo);

		AppLog.debug("APPROACH5", " DeleteTableViewRow : hideTo >> Setting False  : ");
		chartGroup.setEditable(false);
		
	}
	
	public interface OnDeletedListener {
	}

	public interface OnDeleteTouchListener {
	}

	public interface DeleteViewComponents {
	}


}
