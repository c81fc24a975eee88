/*
 * Three ordered error levels, each with a display name, a numeric severity and colors for dark and
 * light backgrounds.
 */
package com.callazo.green.toolscommon.properties.foundation;

import java.awt.Color;

public enum ErrorLevel {
    None("None", 0, Color.white, Color.black),
    /**
     * Warning text on a light background uses yellow darkened twice.
     */
    Warning("Warning", 1, Color.yellow, Color.yellow.darker().darker()),
    Fatal("Fatal", 2, Color.red, Color.red);

    private String type;
    private int severity;
    private Color color;
    private Color lightBackgroundColor;

    private ErrorLevel(String type, int severity, Color color, Color lightBackgroundColor) {
        this.type = type;
        this.severity = severity;
        this.color = color;
        this.lightBackgroundColor = lightBackgroundColor;
    }

    public String toString() {
        return type;
    }

    public int getSeverity() {
        return severity;
    }

    public Color getColor() {
        return color;
    }

    public Color getColorOverLightBackground() {
        return lightBackgroundColor;
    }


    public static ErrorLevel getMostSevereErrorLevel(ErrorLevel errorLevel1, ErrorLevel errorLevel2) {
        // Compares severity only; on a tie the second argument is returned, so Warning and Warning
        // gives errorLevel2.
        if (errorLevel1.severity > errorLevel2.severity) {
            return errorLevel1;
        } else {
            return errorLevel2;
        }
    }
}
