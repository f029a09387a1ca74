/*
 * The only line pattern; GlucoseSeriesRenderer.setStroke selects it.
 */
package app.chartrender;

/**
 * Line patterns of the charts; a renderer without one draws solid lines.
 */
public enum LineStroke {
    DOTTED
}
