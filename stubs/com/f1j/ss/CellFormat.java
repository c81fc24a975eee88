// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

/** The format of a cell; the stand-in keeps no formats, so every cell has the default one. */
public class CellFormat {
    public short getHorizontalAlignment() { return 1; }
    public short getVerticalAlignment() { return 2; }
    public int getPatternFG() { return 0xFFFFFF; }
    public boolean isMergeCells() { return false; }
    public short getTopBorder() { return 0; }
    public short getBottomBorder() { return 0; }
    public short getLeftBorder() { return 0; }
    public short getRightBorder() { return 0; }
    public int getTopBorderColor() { return 0; }
    public int getBottomBorderColor() { return 0; }
    public int getLeftBorderColor() { return 0; }
    public int getRightBorderColor() { return 0; }
    public int getFontColor() { return 0; }
    public String getFontName() { return "Arial"; }
    public double getFontSizeInPoints() { return 10; }
    public boolean isFontBold() { return false; }
    public boolean isFontItalic() { return false; }
    public boolean isFontUnderline() { return false; }
    public boolean isFontStrikeout() { return false; }
}
