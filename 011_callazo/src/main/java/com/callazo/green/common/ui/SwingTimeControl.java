/*
 * Draws a time or duration editor as a row of fields on a single Swing component and turns
 * keyboard and mouse input into an int value. A pluggable TimeFormat fills the shared field list
 * in display order and converts between those fields and the int. The int is seconds for the
 * duration and hours-minutes-seconds formats, and minutes since midnight for hours-minutes.
 * calculateSize lays the fields out left to right using the font's digit size, and paintComponent
 * draws them in that order before highlighting the selected one. A FocusedTimeField holds the
 * selected field and one shared caret: clicks select a field, key presses go to it, and arrow keys
 * or a completed entry move selection to the next editable neighbour, skipping separators.
 */
package com.callazo.green.common.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A Time Control which will work with any time format it can be passed.
 */
public class SwingTimeControl extends JComponent {

    /**
     * Extra pixels added to each field's measured width so adjacent fields do not touch; the AM/PM
     * field adds it twice.
     */
    private static final int TIME_FIELD_BUFFER = 2;

    /**
     * Default colours come from the current look and feel's text field entries, so the control
     * matches a plain text field until the setters change them.
     */
    private Color foreground = UIManager.getColor("TextField.foreground");
    private Color background = UIManager.getColor("TextField.background");
    /**
     * Selection colours are used only to paint the highlight over the selected field while the
     * component has focus.
     */
    private Color focusForeground = UIManager.getColor("TextField.selectionForeground");
    private Color focusBackground = UIManager.getColor("TextField.selectionBackground");
    /**
     * Fields in left-to-right display order, filled by the TimeFormat; index order drives layout,
     * painting and arrow-key navigation.
     */
    private List timeFields = new ArrayList();
    private FocusedTimeField focusedTimeField = new FocusedTimeField();

    private String separatorString = ":";
    private String amString = "am";
    private String pmString = "pm";
    /**
     * Width and height of the digit 0 in the current font; numeric fields and highlights size
     * every digit cell from it.
     */
    private Dimension characterSize = new Dimension();
    /**
     * Y position used to draw all field text, set by calculateSize to the digit height minus
     * three.
     */
    private int baseline = 0;
    private Font font;
    private TimeFormat timeFormat;
    /**
     * Size reported for every size query; starts at 20 by 20 and is replaced once calculateSize
     * measures the fields and border.
     */
    private Dimension realSize = new Dimension(20, 20);

    /**
     * The font must be read before setupUI, because calculateSize measures with it; the format
     * must create at least one field, since setupUI selects the first one.
     */
    public SwingTimeControl(TimeFormat timeFormat)
    {
        font = UIManager.getFont("TextField.font");
        this.timeFormat = timeFormat;
        timeFormat.createFields(timeFields, this);
        setupUI();

    }

    /**
     * Zero aligns the control to the left edge when a layout such as BoxLayout uses the alignment.
     */
    public float getAlignmentX()
    {
        return 0.0f;
    }

    /**
     * Reporting focusable lets the control receive focus and so the key events handled in setupUI.
     */
    public boolean isFocusable()
    {
        return true;
    }

    private void setupUI(){

        // The border is set before calculateSize so its insets are included in the measured size.
        setBorder(BorderFactory.createLoweredBevelBorder());
        calculateSize();
        addMouseListener(new MouseAdapter(){

            // Disabled controls ignore clicks; otherwise focus is requested and the field under
            // the pointer becomes selected, or none if the click misses every editable field.
            public void mousePressed(MouseEvent e) {
                if (!isEnabled())
                {
                    return ;
                }

                requestFocus();
                selectTimeField(e.getPoint());
            }
        });

        addKeyListener(new KeyAdapter(){
            // Key presses are forwarded to whichever field is selected, together with the shared
            // caret.
            public void keyPressed(KeyEvent e)
            {
                if (!isEnabled())
                {
                    return ;
                }

                focusedTimeField.keyTyped(e);
            }

        });

        // Repainting on each focus change shows or hides the selection highlight, which is only
        // painted while the component has focus.
        addFocusListener(new FocusListener(){

            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });

        // The first field is selected initially, with the caret at 0; in each of the three formats
        // below that is an editable numeric field.
        focusedTimeField.setTimeField((TimeField)timeFields.get(0));

    }

    /**
     * Returns the format's own conversion of the current field values, so the unit depends on the
     * TimeFormat in use.
     */
    public int getValue(){
        return timeFormat.getValue();
    }

    /**
     * The format clamps each part to its field's range; the repaint shows the new digits.
     */
    public void setValue(int value) {
        timeFormat.setValue(value);
        repaint();
    }

    /**
     * Fills the reported size with the background, then shifts the origin by the border's top-left
     * insets so field x positions, which start at 1, are relative to the content area.
     */
    public void paintComponent(Graphics g)
    {
        Dimension size = getSize();


        g.setColor(background);
        g.fillRect(0,0, size.width, size.height);


        int borderOffsetX = 0;
        int borderOffsetY = 0;
        Border border = getBorder();
        if(border != null) {
            Insets borderInsets = border.getBorderInsets(this);
            borderOffsetX = borderInsets.left;
            borderOffsetY = borderInsets.top;
        }

        g.translate(borderOffsetX, borderOffsetY);
        g.setColor(foreground);
        for(int index = 0; index < timeFields.size(); index++)
        {
            TimeField timeField = (TimeField)timeFields.get(index);
            timeField.paint(g);
        }
        // The highlight is drawn after all fields so it paints over the plain text of the selected
        // field.
        focusedTimeField.paint(g, hasFocus());
        // The origin is restored before the border is painted at 0,0 over the full size.
        g.translate(-borderOffsetX, -borderOffsetY);

        if (getBorder() != null) {
            getBorder().paintBorder(this, g, 0, 0, size.width, size.height);
        }
    }

    /**
     * The field classes are non-static inner classes that need an enclosing control, so the static
     * format classes create them through these methods.
     */
    private NumericTimeField createNumericTimeField(int maximum, int minimum) {
        return new NumericTimeField(maximum, minimum);
    }

     private AMPMTimeField createAMPMTimeField() {
        return new AMPMTimeField();
    }

    private SeparatorTimeField createSeparatorTimeField(){
        return new SeparatorTimeField();
    }


    public Font getFont(){
        return font;
    }

    /**
     * Re-measures the digit size and every field width with the new font.
     */
    public void setFont(Font font){
        this.font = font;
        calculateSize();
    }

    /**
     * Public entry to calculateSize, for use after the separator, AM or PM strings change, since
     * those setters do not re-measure.
     */
    public void recalculateSize(){

        calculateSize();

    }

    /**
     * Measures the digit 0, then gives each field its x position and width in list order starting
     * at 1, so each field begins where the previous one ends. For example, with a 7-pixel digit a
     * two-digit hours field is 7*2+2 = 16 pixels wide, so the following separator starts at x =
     * 17. The border insets are then added to the total width and to the digit height.
     */
    private void calculateSize()
    {
        // A default render context with no transform, antialiasing or fractional metrics, the same
        // one passed to every field's initializeSize.
        FontRenderContext fontRenderContext = new FontRenderContext(null, false, false);
        Rectangle2D timeFieldBounds = font.getStringBounds("0", fontRenderContext);
        characterSize.setSize(timeFieldBounds.getWidth(), timeFieldBounds.getHeight());

        // If the digit 0 measures 15 pixels high, text is drawn with its baseline at y = 12.
        baseline = (int)timeFieldBounds.getHeight() - 3;

        int x = 1;
        for(int index = 0; index < timeFields.size(); index++)
        {
            TimeField timeField = (TimeField)timeFields.get(index);
            timeField.setX(x);
            timeField.initializeSize(fontRenderContext);
            x+=timeField.getWidth();
        }

        int height = characterSize.height;
        Border border = getBorder();
        if(border != null) {
            Insets borderInsets = border.getBorderInsets(this);
            x += borderInsets.left + borderInsets.right;
            height += borderInsets.top + borderInsets.bottom;
        }

        // setRealSize stores the size and invalidates the component so the layout asks for the new
        // size.
        setRealSize(x, height);

    }

    /**
     * A miss passes null, leaving no field selected until the next click; the caret is reset
     * either way.
     */
    private void selectTimeField(Point point) {
        focusedTimeField.setTimeField(getEditableTimeFieldAt(point));
    }

    /**
     * Returns the first field in list order whose horizontal span contains the point and that is
     * editable, or null. Separators are never returned, so a click on one selects nothing.
     */
    private TimeField getEditableTimeFieldAt(Point point)
    {
        TimeField foundTimeField = null;
        for(int index = 0; index < timeFields.size() && foundTimeField == null; index++)
        {
            foundTimeField = (TimeField)timeFields.get(index);
            if (!isOnTimeField(point, foundTimeField) || !foundTimeField.isEditable())
            {
                foundTimeField = null;
                continue;
            }
        }

        return foundTimeField;
    }

    /**
     * Only x is tested, so a click at any height matches. Both ends are inclusive, so a point on
     * the boundary between two fields matches the earlier one, which getEditableTimeFieldAt checks
     * first.
     */
    public boolean isOnTimeField(Point point, TimeField timeField)
    {
        if (point.x < timeField.getX())
        {
            return false;
        }

        if (point.x > (timeField.getX() + timeField.getWidth()))
        {
            return false;
        }

        return true;
    }

     /**
      * Steps from the given field one index left or right and selects the first editable field
      * found, recursing past non-editable ones. For example, pressing right at the end of hours
      * (index 0) reaches the separator at 1, recurses, and selects minutes at 2. Stepping past
      * either end of the list changes nothing, so the current field stays selected.
      */
     private void focusTimeField(TimeField timeField, boolean moveLeft)
     {
        int index = timeFields.indexOf(timeField);

         int newIndex;
         if (moveLeft)
         {
            newIndex = index - 1;
         }
         else
         {
            newIndex = index + 1;
         }

        if (newIndex >=0 && newIndex < timeFields.size())
        {
            TimeField newTimeField = (TimeField)timeFields.get(newIndex);

            if (!newTimeField.isEditable())
            {
                focusTimeField(newTimeField, moveLeft);
            }
            else
            {
                focusedTimeField.setTimeField(newTimeField);
            }
        }
     }

    /**
     * Changing this string, or the AM or PM string, does not re-measure field widths;
     * recalculateSize does that.
     */
    public void setSeparatorString(String separator){
        separatorString = separator;
    }

    public void setPMString(String pmValue){
        pmString = pmValue;
    }

    public void setAMString(String amValue){
        amString = amValue;
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * The colour setters only store the value; no repaint is requested here.
     */
    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getFocusForeground() {
        return focusForeground;
    }

    public void setFocusForeground(Color focusForeground) {
        this.focusForeground = focusForeground;
    }

    public Color getFocusBackground() {
        return focusBackground;
    }

    public void setFocusBackground(Color focusBackground) {
        this.focusBackground = focusBackground;
    }

    /**
     * Updates the shared realSize in place and invalidates so the layout re-queries it.
     */
    void setRealSize(int width, int height) {
        this.realSize.setSize(width, height);
        invalidate();
    }

    /**
     * All size getters return the same realSize object, so maximum, minimum and preferred size are
     * always equal.
     */
    public Dimension getMaximumSize() {
        return realSize;
    }

    public Dimension getMinimumSize() {
        return realSize;
    }

    public Dimension getPreferredSize() {
        return realSize;
    }

    /**
     * Width, height and getSize report realSize rather than the bounds assigned by the layout, so
     * paintComponent fills and borders exactly the measured area.
     */
    public int getWidth() {
        return realSize.width;
    }

    public int getHeight() {
        return realSize.height;
    }

    public Dimension getSize() {
        return realSize;
    }

    /**
     * Copies realSize into the caller's Dimension instead of handing out the shared one.
     */
    public Dimension getSize(Dimension rv) {
        rv.setSize(realSize);
        return rv;
    }

    /**
     * A fixed-width, zero-padded run of digits for one bounded number, edited one digit at a time
     * at the caret.
     */
    private class NumericTimeField implements TimeField{

        private int x;
        private int width;
        private int value;
        /**
         * Digits shown for the value, as many cells as the maximum has decimal digits; each edit
         * writes into this array.
         */
        private char[] stringValue;
        private int maximumValue;
        private int minimumValue;

        /**
         * The value field is still 0 here, so setValue clamps it to the minimum: an hours field
         * with range 1 to 12 starts at 1 and shows 01.
         */
        public NumericTimeField(int maximumValue, int minmumValue){
            this.maximumValue = maximumValue;
            this.minimumValue = minmumValue;

            // Array length comes from the maximum's digit count, so 59, 23 and 12 each give two
            // cells.
            String temp = Integer.toString(maximumValue);
            stringValue = new char[temp.length()];

            setValue(value);

        }

        public int getValue(){
            return value;
        }

        /**
         * Clamps to the range, then right-aligns the digits over zeros: with maximum 59, value 7
         * becomes 07 and 75 becomes 59.
         */
        public void setValue(int value) {
            if (value > maximumValue)
            {
                value = maximumValue;
            }

            if (value < minimumValue)
            {
                value = minimumValue;
            }

            this.value = value;

            Arrays.fill(stringValue, '0');

            String tempValue = Integer.toString(value);
            int realStartingIndex = stringValue.length - tempValue.length();
            for (int index = 0; index < tempValue.length(); index++)
            {
                 stringValue[index + realStartingIndex] = tempValue.charAt(index);
            }

        }

        public char[] getStringValue(){
            return stringValue;
        }

        public int getX() {
            return x;
        }

        public int getWidth() {
            return width;
        }

        public boolean isEditable() {   
            return true;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void paint(Graphics g) {
            g.setFont(font);
            g.drawChars(stringValue, 0, stringValue.length, x, baseline);
        }

        /**
         * Highlights from the caret cell to the end of the field, redrawing those digits in the
         * focus colours; with caret 1 in a two-digit field only the last digit is highlighted.
         */
        public void highlight(Graphics g, Caret caret) {
            int startingX = getX() + caret.location() * characterSize.width;
            int highlightWidth = characterSize.width * (stringValue.length - caret.location());

            g.setColor(focusBackground);
            g.fillRect(startingX, 0, highlightWidth, characterSize.height);

            g.setColor(focusForeground);
            g.setFont(font);
            g.drawChars(stringValue, caret.location(), stringValue.length - caret.location(), startingX, baseline);
        }

        /**
         * Width is one digit cell per digit of the maximum plus the buffer, e.g. 2 cells of a
         * 7-pixel digit plus 2 gives 16.
         */
        public void initializeSize(FontRenderContext fontRenderContext) {
            String maximumSizeString = Integer.toString(maximumValue);
            width = characterSize.width * maximumSizeString.length() + TIME_FIELD_BUFFER;
        }

        /**
         * Digits overwrite the cell at the caret; any other key is treated as a possible arrow
         * key.
         */
        public void keyTyped(KeyEvent e, Caret caret)
        {
            if (Character.isDigit(e.getKeyChar()))
            {
                setCharacterAtLocation(e.getKeyChar(), caret);
                repaint();
            }
            else
            {
                handleArrowKey(e, caret);
            }
        }

        /**
         * Writes the digit at the caret, reparses the whole array and lets setValue clamp and
         * rewrite it. For example, minutes 07 with caret 0 and a typed 9 gives 97, clamped to 59,
         * and the caret then moves to cell 1. Typing in the last cell moves selection to the next
         * editable field instead, whose caret starts at 0.
         */
        public void setCharacterAtLocation(char numericValue, Caret caret)
        {
            // This local is the same array as the field, returned by getStringValue.
            char[] stringValue = getStringValue();

            // A caret past the last cell makes the keystroke do nothing.
            if ((stringValue.length - 1) < caret.location())
            {
                return;
            }

            stringValue[caret.location()] = numericValue;

            int value = Integer.parseInt(new String(stringValue));
            setValue(value);

            if (caret.location() < (stringValue.length - 1))
            {
                caret.increment();
            }            
            else
            {
                focusTimeField(this, false);
            }
        }

        /**
         * Left moves the caret back or, from cell 0, selects the previous editable field; right
         * moves forward or, from the last cell, selects the next one. Other keys change nothing
         * but still repaint.
         */
        private void handleArrowKey(KeyEvent e, Caret caret)
        {
            if (e.getKeyCode() == KeyEvent.VK_LEFT)
            {
                 if (caret.location() > 0)
                 {
                    caret.decrement();
                 }
                 else if (caret.location() == 0)
                 {
                    focusTimeField(this, true);
                 }
            }
            else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
            {
                if (caret.location() == stringValue.length - 1)
                {
                    focusTimeField(this, false);
                }
                else
                {
                    caret.increment();
                }
            }
            repaint();
        }
    }

    /**
     * Index of the edited cell within the selected field; it does no bounds checking, so the field
     * classes keep it within range.
     */
    private class Caret {
        int caretLocation;

        public int location()
        {
            return caretLocation;
        }

        public void reset() 
        {
            caretLocation = 0;
        }

        public void increment() 
        {
           caretLocation++;
        }

        public void decrement()
        {
            caretLocation--;
        }
    }

    /**
     * Pairs the selected field with the single caret shared by all fields; selecting a field
     * always resets the caret to 0 and repaints.
     */
    private class FocusedTimeField
    {
        private TimeField timeField = null;
        private Caret caret = new Caret();

        public void setTimeField(TimeField timeField)
        {
            this.timeField = timeField;
            caret.reset();
            repaint();
        }

        public void paint(Graphics g, boolean hasFocus)
        {
            // Nothing is highlighted when no field is selected or the component lacks focus.
            if (timeField == null || !hasFocus)
            {
                return;
            }
            timeField.highlight(g, caret);
        }

        public void keyTyped(KeyEvent e)
        {
            if (timeField != null)
            {
                timeField.keyTyped(e, caret);
            }
        }
    }

    /**
     * Shows the am or pm string and switches it by key; isAM starts false, so a new field shows pm
     * until a format sets it.
     */
    private class AMPMTimeField implements TimeField
    {
        boolean isAM;
        private int x;
        private int width;

        public AMPMTimeField()
        {
        }

        public boolean isAM() {
            return isAM;
        }

        public void setAM(boolean AM) {
            isAM = AM;
        }

        public int getX() {
            return x;
        }

        public boolean isEditable() {
            return true;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void paint(Graphics g) {
            g.setFont(font);
            // Text is drawn one pixel in from the field's x, matching the highlight.
            g.drawString(getText(), x + 1, baseline);
        }

        private String getText()
        {
            if (isAM)
            {
                return amString;
            }
            else
            {
                return pmString;
            }
        }

        /**
         * Left and right always leave the field and take priority; space toggles; any other key
         * picks am or pm from the character typed. The caret is not used because the field is
         * edited as a whole.
         */
        public void keyTyped(KeyEvent e, Caret caret) 
        {
            if (handleArrowKey(e))
            {
                return;
            }

            if (e.getKeyCode() == KeyEvent.VK_SPACE)
            {
                isAM = !isAM;
                repaint();
            }
            else
            {
                setAmOrPMFromCharacter(e.getKeyChar());
            }
        }

        /**
         * Picks whichever string contains the character, and if both do, the one where it appears
         * earlier. With am and pm, typing a selects am and p selects pm; m is at index 1 in both,
         * so 1 < 1 is false and pm is chosen. The match is case-sensitive and unmatched characters
         * change nothing.
         */
        private void setAmOrPMFromCharacter(char c)
        {
            int indexInAm = amString.indexOf(c);
            int indexInPm = pmString.indexOf(c);


            if (indexInAm == -1)
            {
                if (indexInPm == -1)
                {
                   return;
                }

                isAM = false;
            }
            else
            {
                if (indexInPm == -1)
                {
                    isAM = true;
                }
                else
                {
                    isAM = (indexInAm < indexInPm);
                }              
            }

            repaint();
        }

        /**
         * Returns true when the key was an arrow, after moving selection to the neighbouring
         * editable field if there is one.
         */
        private boolean handleArrowKey(KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_LEFT)
            {
                 focusTimeField(this, true);
                 return true;
            }
            else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
            {
                focusTimeField(this, false);
                return true;
            }

            return false;
        }

        /**
         * Fills the whole field width, since the caret has no meaning here.
         */
        public void highlight(Graphics g, Caret caret) {
            g.setColor(focusBackground);
            g.fillRect(x, 0, width, characterSize.height);

            g.setColor(focusForeground);
            g.setFont(font);
            g.drawString(getText(), x + 1, baseline);
        }

        /**
         * Sized for the wider of the two strings so switching between them never changes the
         * layout; the buffer is added on both sides.
         */
        public void initializeSize(FontRenderContext fontRenderContext)
        {
            Rectangle2D amBounds = font.getStringBounds(amString, fontRenderContext);
            Rectangle2D pmBounds = font.getStringBounds(pmString, fontRenderContext);

            int amPmMaximum = (int) Math.max(amBounds.getWidth(), pmBounds.getWidth());

            width = amPmMaximum + TIME_FIELD_BUFFER*2;
        }
    }

    /**
     * Fixed text between numbers; not editable, so clicks and arrow navigation skip over it, and
     * its key and highlight methods do nothing.
     */
    private class SeparatorTimeField implements TimeField
    {
        int x;
        int width;

        public int getWidth() {
            return width;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void initializeSize(FontRenderContext fontRenderContext)
        {
            Rectangle2D separatorBounds = font.getStringBounds(separatorString, fontRenderContext);
            // Width is the measured string width, truncated to whole pixels, plus the buffer.
            width = (int)separatorBounds.getWidth() + TIME_FIELD_BUFFER;
        }

        public boolean isEditable() {
            return false;
        }

        public void keyTyped(KeyEvent e, Caret caret)
        {
        }

        public void paint(Graphics g)
        {
            g.setFont(font);
            g.drawString(separatorString, x, baseline);
        }

        public void highlight(Graphics g, Caret caret)
        {
        }

    }

    /**
     * Contract shared by the field kinds: calculateSize calls setX then initializeSize,
     * paintComponent calls paint, and the selected field receives highlight and keyTyped with the
     * shared caret.
     */
    private interface TimeField
    {
        public boolean isEditable();

        public void setX(int x);

        public int getX();

        public int getWidth();

        public void keyTyped(KeyEvent e, Caret caret);

        public void paint(Graphics g);

        public void highlight(Graphics g, Caret caret);

        public void initializeSize(FontRenderContext fontRenderContext);
    }

    /**
     * Builds the fields and converts between them and an int; createFields runs in the control's
     * constructor and must run before setValue or getValue, which use the fields it stores.
     */
    public interface TimeFormat
    {
        /**
         * Fields must be added in display order, and at least one, since the control selects the
         * first.
         */
        public void createFields(List timeFields, SwingTimeControl swingTimeControl);

        public void setValue(int value);

        public int getValue();

    }

    /**
     * Minutes and seconds of a duration, stored as a total in seconds; minutes range from 0 to the
     * given maximum.
     */
    public static class MinutesSecondsDurationFormat implements TimeFormat
    {
        private NumericTimeField minutesField;
        private NumericTimeField secondsField;
        private int maximumMinutes;

        public MinutesSecondsDurationFormat(int maximumMinutes)
        {
            this.maximumMinutes = maximumMinutes;
        }

        public void createFields(List timefields, SwingTimeControl swingTimeControl) {
            minutesField = swingTimeControl.createNumericTimeField(maximumMinutes, 0);
            secondsField = swingTimeControl.createNumericTimeField(59, 0);
            timefields.add(minutesField);
            timefields.add(swingTimeControl.createSeparatorTimeField());            
            timefields.add(secondsField);
        }

        /**
         * For example, 2 minutes 5 seconds gives 125.
         */
        public int getValue()
        {
            int mSeconds = minutesField.getValue() * 60;
            return mSeconds + secondsField.getValue();
        }

        /**
         * Splits seconds into minutes and remainder: 125 gives 2 and 5. Minutes above the maximum
         * are clamped, so with maximum 99 a value of 6000 shows 99:00 and reads back as 5940.
         */
        public void setValue(int value)
        {
            int minutes = value / 60;
            int seconds = value - (60*minutes);

            minutesField.setValue(minutes);
            secondsField.setValue(seconds);
        }
    }

    /**
     * Time of day in seconds since midnight, shown as hours, minutes and seconds, with an AM/PM
     * field and hours 1 to 12 unless 24-hour mode is chosen, which uses 0 to 23.
     */
    public static class HoursMinutesSecondsTimeFormat implements TimeFormat
    {
        private NumericTimeField hoursField;
        private NumericTimeField minutesField;
        private NumericTimeField secondsField;
        private AMPMTimeField ampmField;
        private boolean isMilitaryTime;

        public HoursMinutesSecondsTimeFormat(boolean isMilitaryTime)
        {
            this.isMilitaryTime = isMilitaryTime;
        }

        public void createFields(List timefields, SwingTimeControl swingTimeControl) {
            int maximum = 12;
            int minimum = 1;
            
            if (isMilitaryTime)
            {
                maximum = 23;
                minimum = 0;
            }

            hoursField = swingTimeControl.createNumericTimeField(maximum, minimum);
            minutesField = swingTimeControl.createNumericTimeField(59, 0);
            secondsField = swingTimeControl.createNumericTimeField(59, 0);


            // Only 12-hour mode has an AM/PM field; the later null checks on it select the
            // conversion.
            if (!isMilitaryTime)
            {
                ampmField = swingTimeControl.createAMPMTimeField();
            }

            timefields.add(hoursField);
            timefields.add(swingTimeControl.createSeparatorTimeField());
            timefields.add(minutesField);
            timefields.add(swingTimeControl.createSeparatorTimeField());
            timefields.add(secondsField);

            if (ampmField != null)
            {            
                timefields.add(ampmField);
            }
        }

        /**
         * Converts 12-hour input back to 0 to 23 before summing: 12 am becomes 0, 1 pm becomes 13
         * and 12 pm stays 12. For example 1:05:30 pm gives 13*3600 + 5*60 + 30 = 47130.
         */
        public int getValue()
        {
            int hours = hoursField.getValue();

            if (ampmField != null)
            {
                if (ampmField.isAM())
                {
                    if (hours == 12)
                    {
                        hours = 0;
                    }
                }
                else
                {
                    if (hours != 12)
                    {
                        hours += 12;
                    }
                }
            }

            int hSeconds = hours * 60 * 60;
            int mSeconds = minutesField.getValue() * 60;

            return hSeconds + mSeconds + secondsField.getValue();
        }

        /**
         * Splits seconds into hours, minutes and seconds, wrapping hours at 24. In 12-hour mode
         * 45296 gives 12, 34 and 56, which is pm and stays 12, shown as 12:34:56 pm; 0 gives hour
         * 0, am, shown as 12.
         */
        public void setValue(int value)
        {
            int hours = (value / (60*60))%24;
            value -= (hours * 60 * 60);

            int minutes = (value / 60);
            value -= (minutes * 60);

            int seconds = (value);

            if (ampmField != null)
            {
                if (hours >= 12)
                {
                    ampmField.setAM(false);
                }
                else
                {
                    ampmField.setAM(true);
                }

                if (hours > 11)
                {
                    hours -= 12;
                }

                if (hours == 0)
                {
                    hours = 12;
                }
            }            
            else
            {
                if (hours == 24)
                {
                    hours = 0;
                }
            }

            hoursField.setValue(hours);
            minutesField.setValue(minutes);
            secondsField.setValue(seconds);
        }

        /**
         * Sets hour of day, minute and second on the calendar from seconds since midnight, leaving
         * its date and other fields as they were; 47130 sets 13, 5 and 30.
         */
        public static void fillInCalendarValue(Calendar calendar, int	time)
        {
            int hours = (time / (60*60))%24;
            time -= (hours * 60 * 60);

            int minutes = (time / 60);
            time -= (minutes * 60);

            int seconds = time;

            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, seconds);
        }

        /**
         * Inverse of fillInCalendarValue, reading the 24-hour hour of day; 13:05:30 gives 47130.
         */
        public static int getHoursMinutesSecondsFromCalendar(Calendar calendar)
        {
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            return (hours * 60 * 60) + (minutes * 60) + seconds;
        }
    }

    /**
     * Time of day in minutes since midnight, shown as hours and minutes with the same 12- or
     * 24-hour choice as the seconds format.
     */
    public static class HoursMinutesTimeFormat implements TimeFormat
    {
        private NumericTimeField hoursField;
        private NumericTimeField minutesField;
        private AMPMTimeField ampmField;
        private boolean isMilitaryTime;

        public HoursMinutesTimeFormat(boolean isMilitaryTime)
        {
            this.isMilitaryTime = isMilitaryTime;
        }

        public void createFields(List timefields, SwingTimeControl swingTimeControl) {
            int maximum = 12;
            int minimum = 1;

            if (isMilitaryTime)
            {
                maximum = 23;
                minimum = 0;
            }

            hoursField = swingTimeControl.createNumericTimeField(maximum, minimum);
            minutesField = swingTimeControl.createNumericTimeField(59, 0);

            if (!isMilitaryTime)
            {
                ampmField = swingTimeControl.createAMPMTimeField();
            }

            timefields.add(hoursField);
            timefields.add(swingTimeControl.createSeparatorTimeField());
            timefields.add(minutesField);

            if (ampmField != null)
            {
                timefields.add(ampmField);
            }
        }

        /**
         * Applies the same 12-hour conversion, then counts minutes: 1:30 pm gives 13*60 + 30 =
         * 810.
         */
        public int getValue()
        {
            int hours = hoursField.getValue();

            if (ampmField != null)
            {
                if (ampmField.isAM())
                {
                    if (hours == 12)
                    {
                        hours = 0;
                    }
                }
                else
                {
                    if (hours != 12)
                    {
                        hours += 12;
                    }
                }
            }
            int hMinutes = hours * 60;
            int minutes = minutesField.getValue();
            return hMinutes + minutes;
        }

        /**
         * Splits minutes into hours and remainder; 754 gives 12 and 34, shown as 12:34 pm, and 30
         * gives hour 0, shown as 12:30 am.
         */
        public void setValue(int value)
        {
            int hours = (value / (60))%24;
            int minutes = value - (hours * 60);

            if (ampmField != null)
            {
                if (hours >= 12)
                {
                    ampmField.setAM(false);
                }
                else
                {
                    ampmField.setAM(true);
                }

                if (hours > 11)
                {
                    hours -= 12;
                }

                if (hours == 0)
                {
                    hours = 12;
                }
            }
            else
            {
                if (hours == 24)
                {
                    hours = 0;
                }
            }

            hoursField.setValue(hours);
            minutesField.setValue(minutes);
        }

        /**
         * Sets only hour of day and minute; seconds and the date keep their values. 810 sets 13
         * and 30.
         */
        public static void fillInCalendarValue(Calendar calendar, int time)
        {
            int hours = (time / (60))%24;
            int minutes = time - (hours * 60);
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
        }

        /**
         * Inverse of fillInCalendarValue for this format; 13:30 gives 810.
         */
        public static int getHoursMinutesFromCalendar(Calendar calendar)
        {
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            return (hours * 60) + minutes;
        }
    }
}
