/*
 * Builds one page per reading in the vector, looking up the reading's event in AppContext for its
 * time and entries. Each instantiateItem inflates a fresh page, and the page view itself is the
 * key object. That is why isViewFromObject compares identity and destroyItem removes it. describe
 * turns a diary entry into one line by its type code; entries that give null are left off the
 * page.
 */
package app.eventlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.hk.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import app.entry.CarbRecord;
import app.entry.DiaryEntry;
import app.entry.EventRecord;
import app.entry.ExerciseRecord;
import app.entry.LocationRecord;
import app.entry.MeasurementEntry;
import app.entry.NoteEntry;

/**
 * One page per chart point: its event's time, its value with the unit, and the event's entries.
 */
public class OverlayPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Held as given, not copied; getCount reads its current size each time.
     */
    private final Vector<BgReading> readings;
    private final AppContext appContext;

    public OverlayPagerAdapter(Context context, Vector<BgReading> readings, AppContext appContext) {
        this.context = context;
        this.readings = readings;
        this.appContext = appContext;
    }

    @Override
    public int getCount() {
        return readings.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.overlay_page, container, false);
        BgReading reading = readings.get(position);
        // getEvent gives null for an id out of range, so each reading's event index must refer to
        // a stored event.
        EventRecord event = appContext.getEvent(reading.getEventIndex());
        ((TextView) page.findViewById(R.id.page_time)).setText(
                DateFormat.getTimeInstance(DateFormat.SHORT, appContext.getLocale()).format(new Date(event.getTimestamp())));
        // When formatGlucose gives null, no unit is appended and the value field gets null.
        String value = reading.formatGlucose();
        if (value != null)
            value += " " + context.getString(appContext.getIntPreference("bgunits") == 1 ? R.string.comm_mmolperl : R.string.comm_mgperdl);
        ((TextView) page.findViewById(R.id.page_value)).setText(value);
        StringBuilder entries = new StringBuilder();
        for (DiaryEntry entry : event.getEntries()) {
            String line = describe(context, entry);
            if (line != null)
                entries.append(entries.length() > 0 ? "\n" : "").append(line);
        }
        ((TextView) page.findViewById(R.id.page_entries)).setText(entries);
        // The page must be in the container before it is returned, since the pager keeps only the
        // returned object.
        container.addView(page);
        return page;
    }

    /** An entry as a line of text; null for the reading and the meal mark, which are shown otherwise. */
    public static String describe(Context context, DiaryEntry entry) {
        // The method is static, so the carb unit is read from the shared instance rather than an
        // adapter field.
        AppContext appContext = AppContext.getInstance();
        switch (entry.getType()) {
            case 4:
                return ((NoteEntry) entry).getText();
            case 5:
                ExerciseRecord exercise = (ExerciseRecord) entry;
                return exercise.getName() + " " + exercise.getValue() + " " + exercise.getUnit();
            case 6:
                CarbRecord carbs = (CarbRecord) entry;
                // At most two decimals, e.g. 45.0 prints as "45" and 12.345 as "12.35".
                return carbs.getName() + " " + BlurUtil.formatDecimal(carbs.getAmount(), 2) + " "
                        + appContext.getStringPreference("carbUnitString");
            case 7:
                MeasurementEntry measurement = (MeasurementEntry) entry;
                return measurement.getLabel() + " " + measurement.formatWithUnit();
            case 8:
                return ((LocationRecord) entry).getAddress();
            case 16:
                return context.getString(R.string.comm_photo);
            default:
                return null;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
