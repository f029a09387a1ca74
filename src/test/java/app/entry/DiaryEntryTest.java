/*
 * Checks how diary entries serialise, copy and track their changed and done flags. It also checks
 * how measurements round and format their values and map units to their serialised names.
 */
package app.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltetix.contour.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DiaryEntryTest {

    @Before
    public void setUp() {
        // The US locale makes decimals format with a period, which the expected strings depend on.
        Locale.setDefault(Locale.US);
        // AppContext gets the Robolectric application before any entry is built.
        AppContext.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void mealMarkSerializesCopiesAndTracksChanges() {
        IntPairEntry mark = new IntPairEntry();
        mark.setValues(12, 40);
        mark.setPosition(2);
        // The expected form is "3;" followed by the first and second values.
        assertEquals("3;12;40", mark.serialize());
        assertTrue(mark.isChanged());

        mark.clearChanged();
        // After clearChanged, setting the same values leaves isChanged false; only a real
        // difference sets it.
        mark.setValues(12, 40);
        assertFalse(mark.isChanged());
        mark.setFirst(1);
        assertTrue(mark.isChanged());

        IntPairEntry copy = (IntPairEntry) mark.copy();
        // The copy carries the later first value, 1, and the position 2.
        assertEquals("3;1;40", copy.serialize());
        assertEquals(2, copy.getPosition());
        mark.markDone();
        // On this entry type, markDone leaves isDone false.
        assertFalse(mark.isDone());
    }

    @Test
    public void noteAndTextSerializeAndTrackDone() {
        NoteEntry note = new NoteEntry();
        note.setText("text");
        assertEquals("4;<<UTSTART>>text<<UTEND>>", note.serialize());
        note.markDone();
        assertTrue(note.isDone());
        DiaryEntry noteCopy = note.copy();
        assertTrue(noteCopy.isChanged());
        assertFalse(noteCopy.isDone());
        assertTrue(new NoteEntry().copy().isChanged());

        TextEntry text = new TextEntry();
        text.setText("Photo.jpg");
        assertEquals("16;Photo.jpg", text.serialize());
        text.markDone();
        text.clearChanged();
        // Case-only edits do not count as changes, so "Photo.jpg" to "photo.jpg" keeps the entry
        // unchanged and done. A different name clears done.
        text.setText("photo.jpg");
        assertFalse(text.isChanged());
        assertTrue(text.isDone());
        text.setText("other.jpg");
        assertTrue(text.isChanged());
        assertFalse(text.isDone());
        // reset empties the text and marks the entry done, leaving only "16;" in the serialised
        // form.
        text.reset();
        assertFalse(text.hasText());
        assertTrue(text.isDone());
        assertEquals("16;", text.serialize());
    }

    @Test
    public void measurementFormatsByUnit() {
        MeasurementEntry insulin = new MeasurementEntry();
        // 5.26 is kept as 5.3. The unit "U" serialises as "units", false as 0 and 0 as 0.0.
        insulin.setValues("Fast-acting Insulin", 5.26f, "U", false, 0);
        assertEquals(5.3f, insulin.getValue(), 0f);
        assertEquals("<<UTSTART>>Fast-acting Insulin<<UTEND>>@5.3@units@0@0.0", insulin.serialize());
        assertEquals("5.3 U", insulin.formatWithUnit());
        assertEquals("U", insulin.getDisplayUnit());
        assertTrue(insulin.matchesKnownLabel());
        assertTrue(insulin.copy().isChanged());

        MeasurementEntry pill = new MeasurementEntry();
        pill.setValues("Pill", 3.25f, "mg", true, 2);
        // With "mg" and the flag true, two decimals survive, giving 3.25. In the serialised form
        // the flag becomes 1 and the 2 becomes 2.0.
        assertEquals("3.25 mg", pill.formatWithUnit());
        pill.setValues("Pill", 3.5f, "mg", true, 2);
        assertEquals("3.5", pill.formatValueText());
        assertFalse(pill.matchesKnownLabel());
        assertEquals("<<UTSTART>>Pill<<UTEND>>@3.5@mg@1@2.0", pill.serialize());

        MeasurementEntry other = new MeasurementEntry();
        other.setValues("Walk", 3.7f, "km", false, 0);
        // An unknown unit such as "km" has index -1, serialises as "other" and shows 3.7 as 3.
        assertEquals("3 km", other.formatWithUnit());
        assertEquals(-1, other.indexOfUnit());
        assertTrue(other.serialize().contains("@other@"));
        // formatValue drops a zero decimal (7.0 gives "7") and rounds to one place (7.46 gives
        // "7.5").
        assertEquals("7", MeasurementEntry.formatValue(7.0f));
        assertEquals("7.5", MeasurementEntry.formatValue(7.46f));
    }
}
