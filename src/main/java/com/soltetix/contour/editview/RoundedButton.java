package com.soltetix.contour.editview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.hk.R;

import app.eventlist.AppLog;
import app.eventlist.StyleableIds;

public class RoundedButton extends LinearLayout {
    boolean selected;
    boolean selectable;
    ImageView iconView;
    int layoutMode;
    OnyxTextView labelView;
    int mealType;
/**
* This method is fetch the initialization values to build the screen  .
*/
    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        /*
         * Get the style attributes from Rounded_Button
         */
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.axisStyleableIds, 0, 0);
        try {
        /*
         * Check whether the button can be selected
         * and read the layout type and the meal mark of the button
         */
            selectable = a.getBoolean(0, false);
            layoutMode = a.getInt(2, 1);
            // A mealType of 0 or any value other than 1, 2 or 3 matches no branch below, so the
            // icon has no image and the label no text.
            mealType = a.getInt(1, 0);
        } finally {
            a.recycle();
        }
        selected = false;
        /*
         * Build the layout and/ or Text and/ or image view
         * For different resolutions, layout should take the appropriate dimension
         * below is the very basic layout dimension setup.
         */
        DimensionHelper frequentlyUseDialogHelper = DimensionHelper.getInstance(context);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the button spans its parent's width while
        // the centered subWrapper wraps its content.
        setLayoutParams(new LayoutParams(-1, -2));
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout subWrapper = new LinearLayout(context);
        subWrapper.setLayoutParams(new LayoutParams(-2, -2));
        subWrapper.setGravity(Gravity.CENTER);
        subWrapper.setOrientation(LinearLayout.HORIZONTAL);
        iconView = new ImageView(context);
        iconView.setPadding(0,0,0,0);

        int ro = frequentlyUseDialogHelper.scaleSize(20);
        // Icon height is 36% of screen height, e.g. 1920 * 0.90 = 1728, * 0.4 = 691.2, truncated
        // to 691 px.
        int ht = (int) ((1.0*frequentlyUseDialogHelper.getScreenHeight()*0.90)*0.4);
        labelView = new OnyxTextView(context);
        labelView.setTextColor(Color.WHITE);
        labelView.setTypeface(frequentlyUseDialogHelper.typeface);

        AppLog.log("RoundedButton.RoundedButton()", "font size : " + getResources().getInteger(R.integer.mealmark_rounded_button_fontsize)  + "ht : " + ht);
        // The integer resource is taken as a size in dip.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,getResources().getInteger(R.integer.mealmark_rounded_button_fontsize));
        LayoutParams imageViewLayoutParams;
        /*
         To identify the correct meal mark based on the layout definition
         MealMark Identifiers ...
         1 = before meal
         2 = after meal
         3 = fasting
         */
        if (mealType == 3) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.fastingicon));
            labelView.setText(getResources().getString(R.string.comm_fastingbtn));
            imageViewLayoutParams = new LayoutParams(frequentlyUseDialogHelper.scaleSize(getResources().getInteger(R.integer.edit_mealmark_fasting_icon_width)), ht);
            imageViewLayoutParams.rightMargin = ro;
            iconView.setLayoutParams(imageViewLayoutParams);
        } else if (mealType == 1) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.pre_apple_white));
            labelView.setText(getResources().getString(R.string.comm_beforemealbtn));
            imageViewLayoutParams = new LayoutParams(frequentlyUseDialogHelper.scaleSize(getResources().getInteger(R.integer.edit_mealmark_fasting_icon_width)), ht);
            imageViewLayoutParams.rightMargin = ro;
            iconView.setLayoutParams(imageViewLayoutParams);
        } else if (mealType == 2) {
            iconView.setImageDrawable(getResources().getDrawable(R.drawable.post_apple_white_rb));

            labelView.setText(getResources().getString(R.string.comm_aftermealbtn));
            imageViewLayoutParams = new LayoutParams(frequentlyUseDialogHelper.scaleSize(getResources().getInteger(R.integer.edit_mealmark_fasting_icon_width)), ht);
            imageViewLayoutParams.rightMargin = ro;
            iconView.setLayoutParams(imageViewLayoutParams);
        }
        // The icon is added first so it sits left of the label, with ro as the gap between them.
        subWrapper.addView(iconView);
        subWrapper.addView(labelView);
        addView(subWrapper);

    }

    public void toggleSelected() {
    /*
     check for the flag whether the button is selected or not
     and set the background active or inactive accordingly
     */
        if (selected) {
            selected = false;
            labelView.setTextColor(getResources().getColor(R.color.mealmark_mealmarker_button_active_bg));
            iconView.setColorFilter(getResources().getColor(R.color.mealmark_mealmarker_button_active_bg));
            setBackground(getResources().getDrawable(R.drawable.editview_nobg_grayborder));
        } else {
            selected = true;
            labelView.setTextColor(getResources().getColor(R.color.mealmark_mealmarker_button_inactive_bg));
            iconView.setColorFilter(getResources().getColor(R.color.mealmark_mealmarker_button_inactive_bg));
            setBackground(getResources().getDrawable(R.drawable.editview_rounded_whitebg));
        }
    }
}
