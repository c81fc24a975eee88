// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.chart;

import java.util.HashMap;
import java.util.Map;

/** A chart's axis scales, kept per axis type and axis number. */
public class ChartModel {
    private static final class Scale {
        boolean autoMin = true, autoMax = true, autoMajor = true, autoMinor = true;
        double min = 0, max = 100, major = 10, minor = 2;
        short unit = 0;
        int interval = 1, labelFrequency = 1;
    }

    private final Map<String, Scale> scales = new HashMap<String, Scale>();

    private Scale scale(short type, int axis) {
        Scale s = scales.get(type + "." + axis);
        if (s == null) scales.put(type + "." + axis, s = new Scale());
        return s;
    }

    public void setAxisScaleAutomatic(short t, int a, boolean auto) {
        Scale s = scale(t, a);
        s.autoMin = s.autoMax = s.autoMajor = s.autoMinor = auto;
    }
    public void setAxisScaleAutoMinimum(short t, int a, boolean v) { scale(t, a).autoMin = v; }
    public void setAxisScaleAutoMaximum(short t, int a, boolean v) { scale(t, a).autoMax = v; }
    public void setAxisScaleAutoMajorUnit(short t, int a, boolean v) { scale(t, a).autoMajor = v; }
    public void setAxisScaleAutoMinorUnit(short t, int a, boolean v) { scale(t, a).autoMinor = v; }
    public boolean isAxisScaleAutoMinimum(short t, int a) { return scale(t, a).autoMin; }
    public boolean isAxisScaleAutoMaximum(short t, int a) { return scale(t, a).autoMax; }
    public boolean isAxisScaleAutoMinorUnit(short t, int a) { return scale(t, a).autoMinor; }
    public double getAxisScaleMinimum(short t, int a) { return scale(t, a).min; }
    public double getAxisScaleMaximum(short t, int a) { return scale(t, a).max; }
    public double getAxisScaleMinorUnit(short t, int a) { return scale(t, a).minor; }
    public void setAxisScaleValueRange(short t, int a, double min, double max) {
        Scale s = scale(t, a);
        s.min = min;
        s.max = max;
    }
    public void setAxisScaleMajorUnit(short t, int a, double v) { scale(t, a).major = v; }
    public void setAxisScaleMinorUnit(short t, int a, double v) { scale(t, a).minor = v; }
    public void setAxisScaleUnitAndInterval(short t, int a, short unit, int interval) {
        Scale s = scale(t, a);
        s.unit = unit;
        s.interval = interval;
    }
    public short getAxisScaleUnit(short t, int a) { return scale(t, a).unit; }
    public int getAxisScaleUnitInterval(short t, int a) { return scale(t, a).interval; }
    public void setAxisScaleTickLabelFrequency(short t, int a, int f) { scale(t, a).labelFrequency = f; }
}
