/*
 * Tests the shared AppContext store directly. setUp sets the US locale so that numbers format as
 * in "10.0", and binds the singleton to the application. The setting helper commits the change so
 * the next call sees it, and category parses a reading stamped 1000 and asks for its range
 * category.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

import app.entry.EventRecord;
import app.eventlist.BlurUtil;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private AppContext store;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        Application app = RuntimeEnvironment.getApplication();
        store = AppContext.getInstance();
        store.setContext(app);
    }

    private void setting(String key, String value) {
        store.getPreferences().edit().putString(key, value).commit();
    }

    private int category(String content) {
        return store.getRangeCategory(EventRecord.parse(0, "1000\n" + content));
    }

    @Test
    public void rangeFollowsTheMealMarksTarget() {
        // With no meal mark, 150 gives 2; marks 1 and 2 pick the after-meal and before-meal
        // targets, so 150 gives 2 and then 1, and 69 gives 0.
        assertEquals(2, category("1;150.0;"));
        // after a meal the after-meal target (70-180) applies, else the before-meal one (70-130)
        assertEquals(2, category("1;150.0;\n3;1;0"));
        assertEquals(1, category("1;150.0;\n3;2;0"));
        assertEquals(0, category("1;69.0;\n3;2;0"));
        assertEquals(3, category("1;19.0;"));
        assertEquals(4, category("1;601.0;"));
        setting("BeforeMealHighBG", "160");
        assertEquals(1, category("1;150.0;\n3;3;0"));

        assertEquals(0, store.getEventColor(EventRecord.parse(0, "1000\n1;19.0;")));
        assertEquals(2, store.getEventColor(EventRecord.parse(0, "1000\n1;601.0;")));

        setting("bgunits", "1");
        // With bgunits 1, values are shown in mmol/L: 180 / 18 = 10.0. Unit 0 rounds 180.6 to a
        // whole 181.
        assertEquals(10.0, store.toDisplayGlucose(180), 1e-9);
        assertEquals("10.0", BlurUtil.formatGlucose(180f, 1));
        assertEquals("181", BlurUtil.formatGlucose(180.6f, 0));
    }

    @Test
    public void eventsKeepTimeOrderIdsAndTheirEntries() {
        long now = System.currentTimeMillis();
        String text = (now - 1000) + ";1\n1;120.0;HK\n3;2;3\n4;<<UTSTART>>a; b<<UTEND>>\n5;2;30;min;Walk\n6;12.5;Bread\n6;30.0;Rice\n"
                + "<<UTSTART>>Fast-acting Insulin<<UTEND>>@4.5@units@1@0.0\n8;1;Main Street 1\n16;photo.jpg";
        // Events are kept in time order, not in the order they were added. The 80 reading (now -
        // 5000) gets index 0, this event index 1 and the note index 2, so there is no index 3.
        store.addEvent(1, text);
        store.addEvent(0, (now - 5000) + "\n1;80.0;");
        store.addEvent(22, now + "\n1;0;\n4;<<UTSTART>>note<<UTEND>>");

        EventRecord event = store.getEvent(1);
        assertEquals(1, event.getIndex());
        // serialize gives back the exact text, including the semicolon inside the note markers and
        // the unprefixed insulin line, which reads back as entry type 7 with unit "U".
        assertEquals(text, event.serialize());
        // The carb total sums both type-6 entries: 12.5 + 30.0 = 42.5.
        assertEquals(42.5f, event.getCarbTotal(), 0f);
        assertEquals(2, event.getEntryCount(6));
        assertEquals("a; b", ((app.entry.NoteEntry) event.getEntry(4, 0)).getText());
        assertEquals("U", ((app.entry.MeasurementEntry) event.getEntry(7, 0)).getUnit());
        assertEquals(event.isAirplaneMode(), true);
        assertEquals(80.0f, ((app.entry.CountryInfo) store.getEntry(0, 1, 0)).getValue(), 0f);
        assertEquals(22, store.getEvent(2).getReadingType());
        assertNull(store.getEvent(3));

        // the week block counts readings only (not the note) in each period
        assertEquals(Arrays.asList("100.0", "2"), store.getListSettings().get("currentweek"));
        assertEquals(Arrays.asList("0", "2", "0"), store.getListSettings().get("lowhighrangeweek"));
        store.addEvent(0, (now - 10 * DAY) + "\n1;300.0;");
        assertEquals(Arrays.asList("100.0", "2"), store.getListSettings().get("currentweek"));
        // The previous-week figures cover all three readings: (120 + 80 + 300) / 3 = 166.66667.
        assertEquals(Arrays.asList("166.66667", "3"), store.getListSettings().get("previousweek"));
    }
}
