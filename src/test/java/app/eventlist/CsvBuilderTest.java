/*
 * Checks that rows come out as quoted CSV under the header row, with one-based columns, and that
 * build can be called again after more rows are added.
 */
package app.eventlist;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CsvBuilderTest {

    @Test
    public void buildsQuotedRowsUnderTheHeaders() {
        CsvBuilder csv = new CsvBuilder();
        csv.addRow("Date", "Value", "Note");
        csv.putValue(1, "2026-12-01");
        csv.putValue(2, "120");
        csv.putValue(3, "said \"hi\"");
        csv.endRow();
        csv.putValue(1, "2026-12-02");
        csv.putValue(3, "x");
        // Column 4 is past the three headers, so it is dropped; column 2 was never set, so that
        // row holds an empty, unquoted field between the commas.
        csv.putValue(4, "beyond the headers");
        csv.endRow();
        String expected = "\"Date\",\"Value\",\"Note\"\n"
                + "\"2026-12-01\",\"120\",\"said \"\"hi\"\"\"\n"
                + "\"2026-12-02\",,\"x\"\n";
        assertEquals(expected, csv.build());

        // building leaves the rows as they were for the next row and the next build
        csv.putValue(1, "2026-12-03");
        csv.endRow();
        assertEquals(expected + "\"2026-12-03\",,\n", csv.build());
    }
}
