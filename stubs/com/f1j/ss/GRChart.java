// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

import com.f1j.chart.ChartModel;

import java.util.HashMap;
import java.util.Map;

public class GRChart extends GRObject {
    private final ChartModel model = new ChartModel();
    private String title;
    private final Map<String, String> labels = new HashMap<String, String>();

    public GRChart(String name, GRObjectPos pos) {
        super(name, (short) 5, pos, null);
    }

    public ChartModel getChartModel() { return model; }
    public void setTitle(String title) { this.title = title; }
    public void setSeriesName(int series, String name) { labels.put("series" + series, name); }
    public void setAxisTitle(short axisType, int axis, String text) { labels.put("axis" + axisType + "." + axis, text); }
}
