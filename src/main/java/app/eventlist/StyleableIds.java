/*
 * Holds fixed int id arrays grouped under pill, chart, gauge and axis names, plus an empty array
 * with no entries.
 */
package app.eventlist;

public final class StyleableIds {

    public static final int [] pillStyleableIds = {
            2130969589,
            2130969620,
    };

    public static final int [] chartStyleableIds = {
            2130968989,
            2130968990,
            2130968991,
            2130968992,
    };

    public static final int [] emptyIds = {

    };

    public static final int [] gaugeStyleableIds =
            {2130969124};
    public static final int[] axisStyleableIds = {
		2130968724,
		2130968725,
		2130968726};
}
