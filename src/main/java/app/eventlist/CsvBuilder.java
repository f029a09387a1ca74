/*
 * Builds CSV text from rows held as JSON objects whose keys are 1-based column positions. addRow
 * clears everything and stores its columns both as the header list and as the first row, so it
 * must be called first. After that, each row is filled with putValue and committed with endRow,
 * and build writes one line per committed row.
 */
package app.eventlist;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsvBuilder {

    private JSONObject currentRow;
    private JSONArray rows;
    private Vector<String> headers;

    public CsvBuilder() {
        reset();
    }

    private void reset() {
        headers = new Vector<String>();
        rows = new JSONArray();
        currentRow = new JSONObject();
    }

    // set headers
    public void addRow(String... columns) {
        reset();
        for (int i = 0; i < columns.length; i++) {
            headers.add(columns[i]);
            putValue(i + 1, columns[i]);
        }
        endRow();
    }

    // append the current row and start a new one
    public void endRow() {
        rows.put(currentRow);
        currentRow = new JSONObject();
    }

    //set value to position
    public void putValue(int position, String value) {
        try {
            currentRow.put(Integer.toString(position), value);
        } catch (JSONException e) {
            AppLog.error("CsvCreator", "addValue value: "+value);
        }
    }

    /**
     * Each line has exactly one field per header: a missing position leaves an empty field, and
     * positions beyond the header count are dropped. With headers A,B,C and a row holding 1=x and
     * 3=y"z, the line is "x",,"y""z".
     */
    public String build() {
        StringBuffer s = new StringBuffer();
        JSONObject row;
        for (int i = 0; i < rows.length(); i++) {
            try {
                row = rows.getJSONObject(i);
                for (int j = 1; j <= headers.size(); j++) {
                    if (row.has(Integer.toString(j))) {
                        // quotes inside a value are doubled so the field stays intact
                        s.append("\"" + String.valueOf(row.get(Integer.toString(j))).replace("\"", "\"\"") + "\"");
                    }
                    if (j != headers.size()) {
                        s.append(",");
                    }
                }
                s.append("\n");

            } catch (JSONException e) {
                AppLog.error("CsvCreator", "Error in getCsvData ");
            }
        }
        return s.toString();
    }
}
