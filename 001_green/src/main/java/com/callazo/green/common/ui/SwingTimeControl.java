/*
 * Draws and edits a time or duration as a row of fields (numbers, separators and an am/pm marker),
 * painted directly with a font rather than built from child components. A TimeFormat fills the
 * shared field list in display order and converts the control's single int value into per-field
 * values and back. The control lays those fields out left to right from measured character sizes.
 * Mouse presses pick the editable field under the pointer, and key presses go through
 * FocusedTimeField to that field, with a Caret marking the digit being typed. Fields pass focus
 * among themselves through focusTimeField, which skips fields that are not editable, and static
 * helpers copy the value to and from a Calendar.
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

public class SwingTimeControl extends JComponent
{
        /**
         * Pixels added to the width of each numeric and separator field so that neighbouring
         * glyphs do not touch.
         */
        private final static int TIME_FIELD_BUFFER = 2;

        /**
         * The four colours are read from the look-and-feel's text field keys once, when the
         * control is built; the setters replace them, but only a later paint shows the change.
         */
        private Color foreground = UIManager.getColor("TextField.foreground");
        private Color background = UIManager.getColor("TextField.background");
        private Color focusForeground = UIManager.getColor("TextField.selectionForeground");
        private Color focusBackground = UIManager.getColor("TextField.selectionBackground");
        /**
         * Holds TimeField objects in display order as filled by the TimeFormat; list position
         * drives the layout in calculateSize, the hit testing and the left/right navigation.
         */
        private List timeFields = new ArrayList();
        /**
         * Tracks which field receives keys and is highlighted; setupUI starts it on the first
         * field in the list.
         */
        private FocusedTimeField focusedTimeField = new FocusedTimeField();
        private String separatorString = ":";
        private String amString = "am";
        private String pmString = "pm";
        /**
         * Width and height of the string "0" in the current font; each numeric field is one such
         * cell per digit, and highlights span the full character height.
         */
        private Dimension characterSize = new Dimension();
        /**
         * Y coordinate for drawing text inside the border, set in calculateSize.
         */
        private int baseline = 0;
        private Font font;
        private TimeFormat timeFormat;
        /**
         * Size reported by every size getter; calculateSize keeps it equal to the laid-out fields
         * plus the border insets.
         */
        private Dimension realSize = new Dimension(20,20);

        /**
         * Order matters: the font must be set before fields are sized, and createFields must fill
         * timeFields before setupUI, which computes the layout and focuses element zero; a format
         * that adds no fields makes that get(0) throw.
         */
        public SwingTimeControl(TimeFormat timeFormat)
        {
                font = UIManager.getFont("TextField.font");
                this.timeFormat = timeFormat;
                timeFormat.createFields(timeFields, this);
                setupUI();
        }

        /**
         * Zero means left-aligned when a box layout lines up components along the x axis.
         */
        public float getAlignmentX()
        {
                return 0;
        }

        /**
         * Always focusable, so clicks can request focus and the key listener receives typing.
         */
        public boolean isFocusable()
        {
                return true;
        }

        /**
         * Installs the bevel border before sizing, so calculateSize counts its insets, then wires
         * the mouse, key and focus listeners.
         */
        private void setupUI()
        {
                setBorder(BorderFactory.createLoweredBevelBorder());
                calculateSize();

                addMouseListener(new MouseAdapter()
                {
                        public void mousePressed(MouseEvent e)
                        {
                                if (!isEnabled())
                                        return;
                                // Focus is requested before the field is chosen, so the highlight
                                // painted after the change is visible; hit testing then picks the
                                // field under the click, or none.
                                requestFocus();
                                selectTimeField(e.getPoint());
                        }
                });

                addKeyListener(new KeyAdapter()
                {
                        public void keyPressed(KeyEvent e)
                        {
                                if (!isEnabled())
                                        return;
                                // Key pressed events are routed rather than key typed ones, since
                                // AWT sends no key typed event for arrow keys; digits are read
                                // from the key character of the same event.
                                focusedTimeField.keyTyped(e);
                        }
                });

                addFocusListener(new FocusListener()
                {
                        public void focusGained(FocusEvent e)
                        {
                                // The highlight is drawn only while the control has focus, so
                                // gaining or losing focus needs a repaint.
                                repaint();
                        }

                        public void focusLost(FocusEvent e)
                        {
                                repaint();
                        }
                });
                // Starts on the first field; every format shown puts an editable numeric field
                // first.
                focusedTimeField.setTimeField((TimeField) timeFields.get(0));
        }

        public int getValue()
        {
                // Delegates to the format, which combines the field values; hours-minutes, for
                // instance, returns total minutes.
                return timeFormat.getValue();
        }

        /**
         * set the value
         *
         * @param value the new value, in the units of the time format; if a field's part of the value is greater than
         *              its maximum or less than its minimum, it is reset to the min/max value
         */
        public void setValue(int value)
        {
                // The format splits the value into fields, which clamp it; repaint shows the new
                // digits.
                timeFormat.setValue(value);
                repaint();
        }

        /**
         * Fills the reported realSize with the background, then shifts the origin past the
         * border's top-left insets so the fields' x offsets and baseline are measured inside the
         * border. Plain fields are drawn first, and the focused field's highlight is drawn over
         * its digits afterwards, only while focused.
         */
        public void paintComponent(Graphics g)
        {
                Dimension size = getSize();
                g.setColor(background);
                g.fillRect(0, 0, size.width, size.height);

                int borderOffsetX = 0;
                int borderOffsetY = 0;
                Border border = getBorder();
                if (border != null)
                {
                        Insets borderInsets = border.getBorderInsets(this);
                        borderOffsetX = borderInsets.left;
                        borderOffsetY = borderInsets.top;
                }
                g.translate(borderOffsetX, borderOffsetY);

                g.setColor(foreground);
                for (int i = 0; i < timeFields.size(); i++)
                {
                        TimeField timeField = (TimeField) timeFields.get(i);
                        timeField.paint(g);
                }
                // Drawn last so the highlight box covers the plain text of the same field.
                focusedTimeField.paint(g, hasFocus());

                // undo the translation so the border is painted from the component origin
                g.translate(-borderOffsetX, -borderOffsetY);

                // The border is painted last, over the full size, so the background fill does not
                // hide it.
                if (getBorder() != null)
                        getBorder().paintBorder(this, g, 0, 0, size.width, size.height);
        }

        /**
         * The field classes are inner classes that read the control's font, metrics and colours,
         * so the static TimeFormat classes create them through these methods on a control
         * instance.
         */
        private NumericTimeField createNumericTimeField(int maximum, int minimum)
        {
                return new NumericTimeField(maximum, minimum);
        }

        private AMPMTimeField createAMPMTimeField()
        {
                return new AMPMTimeField();
        }

        private SeparatorTimeField createSeparatorTimeField()
        {
                return new SeparatorTimeField();
        }

        public Font getFont()
        {
                return font;
        }

        /**
         * Changing the font recomputes the character size and the layout; calculateSize
         * invalidates the layout but does not repaint.
         */
        public void setFont(Font font)
        {
                this.font = font;
                calculateSize();

        }

        /**
         * Public hook for changes the control does not resize itself for, such as new separator or
         * am/pm strings, which alter field widths.
         */
        public void recalculateSize()
        {
                calculateSize();
        }

        /**
         * Lays the fields out left to right: each gets the current x, sizes itself from the
         * measured digit cell, and x advances by its width, starting at 1. With a 7-pixel digit in
         * military hours-minutes, hours and minutes are each 7*2+2 = 16 wide, so minutes start at
         * 1+16+separator width. The final x plus the left and right insets becomes the width; the
         * digit height plus the top and bottom insets becomes the height.
         */
        private void calculateSize()
        {
                // One context, with no transform and without antialiasing or fractional metrics,
                // is used for all measurement here; painting uses the Graphics' own settings.
                FontRenderContext fontRenderContext = new FontRenderContext(null, false, false);
                Rectangle2D timeFieldBounds = font.getStringBounds("0", fontRenderContext);

                characterSize.setSize(timeFieldBounds.getWidth(), timeFieldBounds.getHeight());
                // The baseline sits three pixels above the bottom of the measured character
                // height.
                baseline = (int) timeFieldBounds.getHeight() - 3;

                int x = 1;
                for (int i = 0; i < timeFields.size(); i++)
                {
                        TimeField timeField = (TimeField) timeFields.get(i);
                        timeField.setX(x);
                        timeField.initializeSize(fontRenderContext);
                        x += timeField.getWidth();
                }

                int height = characterSize.height;

                Border border = getBorder();
                if (border != null)
                {
                        Insets borderInsets = border.getBorderInsets(this);
                        x += borderInsets.left + borderInsets.right;
                        height += borderInsets.top + borderInsets.bottom;
                }
                setRealSize(x, height);

        }

        /**
         * A click outside any editable field sets the focused field to null, leaving no highlight
         * and ignoring keys until another field is chosen.
         */
        private void selectTimeField(Point point)
        {
                focusedTimeField.setTimeField(getEditableTimeFieldAt(point));
        }

        /**
         * Scans in list order and stops at the first field whose horizontal span holds the point
         * and that is editable; separators are passed over even when hit.
         */
        private TimeField getEditableTimeFieldAt(Point point)
        {
                TimeField foundTimeField = null;
                for (int i = 0; i < timeFields.size() && foundTimeField == null; i++)
                {
                        foundTimeField = (TimeField) timeFields.get(i);
                        if (!isOnTimeField(point, foundTimeField) || !foundTimeField.isEditable())
                                foundTimeField = null;
                }
                return foundTimeField;
        }

        /**
         * Only the x coordinate is tested and both ends are inclusive, so a point exactly on the
         * boundary between two fields matches the earlier one in the list.
         */
        public boolean isOnTimeField(Point point, TimeField timeField)
        {
                if (point.x >= timeField.getX() && point.x <= timeField.getX() + timeField.getWidth())
                        return true;
                return false;
        }

        /**
         * Moves to the neighbouring field in the given direction, recursing past non-editable
         * fields such as separators. If the step leaves the list, nothing changes and focus stays
         * where it was. The new field's caret restarts at 0, so moving left enters a numeric field
         * at its first digit.
         */
        private void focusTimeField(TimeField timeField, boolean moveLeft)
        {
                int index = timeFields.indexOf(timeField);
                int newIndex;
                if (moveLeft)
                        newIndex = index - 1;
                else
                        newIndex = index + 1;
                if (newIndex >= 0 && newIndex < timeFields.size())
                {
                        TimeField newTimeField = (TimeField) timeFields.get(newIndex);
                        if (!newTimeField.isEditable())
                                focusTimeField(newTimeField, moveLeft);
                        else
                                focusedTimeField.setTimeField(newTimeField);
                }
        }

        /**
         * sets the string for the separator between the hours minutes and seconds/AM/PM
         * this defaults to ":"
         *
         * @param separator the separator string to use, default is :
         */
        public void setSeparatorString(String separator)
        {
                // Separator widths reflect the new string only after recalculateSize; the new text
                // appears on the next paint.
                this.separatorString = separator;
        }

        /**
         * sets the PM string to use
         * defaults to "pm"
         *
         * @param pmValue the pm string
         */
        public void setPMString(String pmValue)
        {
                // Like the am string, this changes the am/pm field's width only after
                // recalculateSize, and it also changes which typed characters that field accepts.
                pmString = pmValue;
        }

        /**
         * sets the AM string to use
         * defaults to "am"
         *
         * @param amValue the am string
         */
        public void setAMString(String amValue)
        {

                amString = amValue;
        }

        /**
         * gets the foreground color of the object
         *
         * @return the foreground color
         */
        public Color getForeground()
        {
                return foreground;
        }

        /**
         * sets the foreground color of the object
         *
         * @param foreground the foreground color
         */
        public void setForeground(Color foreground)
        {
                // No repaint is triggered here; the colour is used by the next paintComponent.
                this.foreground = foreground;
        }

        /**
         * gets the color used to draw the background
         *
         * @return the background color used to draw the background
         */
        public Color getBackground()
        {
                return background;
        }

        /**
         * sets the color used to draw the background
         *
         * @param background the background color
         */
        public void setBackground(Color background)
        {
                this.background = background;
        }

        /**
         * gets the foreground to use for the focused component, defaults to the
         * selection foreground
         *
         * @return the color used to draw the focused field
         */
        public Color getFocusForeground()
        {
                return focusForeground;
        }

        /**
         * sets the color used for the field which is currently focused
         *
         * @param focusForeground the foreground color
         */
        public void setFocusForeground(Color focusForeground)
        {
                this.focusForeground = focusForeground;
        }

        /**
         * gets the color used for the background on the focused field
         *
         * @return the background color
         */
        public Color getFocusBackground()
        {
                return focusBackground;
        }

        /**
         * sets the color used for the background of the focused fiield
         *
         * @param focusBackground the background color
         */
        public void setFocusBackground(Color focusBackground)
        {
                this.focusBackground = focusBackground;
        }

        /**
         * Updates the shared size object in place and invalidates, so the next layout pass reads
         * the new preferred size.
         */
        void setRealSize(int width, int height)
        {
                realSize.setSize(width, height);
                invalidate();
        }

        /**
         * Minimum, maximum and preferred sizes all report the same measured size, so a layout that
         * honours them keeps the control at exactly the width of its fields.
         */
        public Dimension getMaximumSize()
        {
                return realSize;
        }


        public Dimension getMinimumSize()
        {
                return realSize;
        }

        public Dimension getPreferredSize()
        {
                return realSize;
        }

        /**
         * Width, height and size are also answered from realSize rather than from the bounds set
         * by layout, so painting covers exactly the measured area.
         */
        public int getWidth()
        {
                return realSize.width;
        }

        public int getHeight()
        {
                return realSize.height;
        }

        public Dimension getSize()
        {
                return realSize;
        }

        public Dimension getSize(Dimension rv)
        {
                // Copies into the caller's object, as the Component contract for this overload
                // expects.
                rv.setSize(realSize);
                return rv;
        }

        /**
         * Contract for one piece of the display: calculateSize calls setX and then initializeSize,
         * paint draws plain text at that x relative to the inside of the border, and only editable
         * fields get highlight and keyTyped through FocusedTimeField.
         */
        private interface TimeField
        {
                boolean isEditable();

                void setX(int x);

                int getX();

                int getWidth();

                void keyTyped(KeyEvent e, Caret caret);

                void paint(Graphics g);

                void highlight(Graphics g, Caret caret);

                void initializeSize(FontRenderContext fontRenderContext);
        }

        /**
         * A zero-padded number whose digit count is fixed by the decimal length of its maximum;
         * typing overwrites the digit at the caret, re-parses the whole string and clamps it to
         * the range.
         */
        private class NumericTimeField implements TimeField
        {
                private int x;
                private int width;
                private int value;
                /**
                 * Holds exactly as many chars as the maximum has digits; painting, highlighting
                 * and typing all index into it.
                 */
                private char[] stringValue;
                private int maximumValue;
                private int minimumValue;

                /**
                 * Create a numeric time field
                 *
                 * @param maximumValue the maximum value which this should allow to be entered
                 * @param minmumValue the minimum value which this should allow to be entered
                 */
                public NumericTimeField(int maximumValue, int minmumValue)
                {
                        this.maximumValue = maximumValue;
                        this.minimumValue = minmumValue;
                        String temp = Integer.toString(maximumValue);
                        stringValue = new char[temp.length()];
                        // The value is still its default 0 here, so this fills the digits and
                        // clamps to the minimum; an hours field with range 1 to 12 therefore
                        // starts as "01".
                        setValue(this.value);
                }

                public int getValue()
                {
                        return value;
                }

                /**
                 * Clamps to the range, then writes the decimal form right-aligned over zeros. For
                 * maximum 59 and value 7, stringValue becomes "07"; a value of 75 first becomes
                 * 59.
                 */
                public void setValue(int value)
                {
                        if (value > maximumValue)
                                value = maximumValue;
                        if (value < minimumValue)
                                value = minimumValue;
                        this.value = value;
                        Arrays.fill(stringValue, '0');
                        String tempValue = Integer.toString(value);
                        int realStartingIndex = stringValue.length - tempValue.length();

                        for (int i = 0; i < tempValue.length(); i++)
                                stringValue[i + realStartingIndex] = tempValue.charAt(i);
                }

                public char[] getStringValue()
                {
                        return stringValue;
                }

                public int getX()
                {
                        return x;
                }

                public int getWidth()
                {
                        return width;
                }

                public boolean isEditable()
                {
                        return true;
                }

                public void setX(int x)
                {
                        this.x = x;
                }

                /**
                 * Draws every digit from the field's x; unlike highlight, it ignores the caret.
                 */
                public void paint(Graphics g)
                {
                        g.setFont(font);
                        g.drawChars(stringValue, 0, stringValue.length, x, baseline);
                }

                /**
                 * Highlights from the caret position to the last digit, so digits already typed to
                 * the left appear plain. With two digits and the caret at 1, the box starts one
                 * digit cell right of x and is one cell wide.
                 */
                public void highlight(Graphics g, Caret caret)
                {
                        int startingX = getX() + caret.location() * characterSize.width;
                        int highlightWidth = characterSize.width * (stringValue.length - caret.location());
                        g.setColor(focusBackground);
                        g.fillRect(startingX, 0, highlightWidth, characterSize.height);
                        g.setColor(focusForeground);
                        g.setFont(font);
                        g.drawChars(stringValue, caret.location(), stringValue.length - caret.location(), startingX, baseline);
                }

                public void initializeSize(FontRenderContext fontRenderContext)
                {
                        String maximumSizeString = Integer.toString(maximumValue);
                        // Digit count of the maximum times the digit width, plus the buffer; the
                        // render context is unused because the digit width was already measured in
                        // calculateSize.
                        width = characterSize.width * maximumSizeString.length() + TIME_FIELD_BUFFER;
                }

                /**
                 * Digits edit the value; any other key is tried as navigation, and keys other than
                 * left and right still lead to a repaint without changing anything.
                 */
                public void keyTyped(KeyEvent e, Caret caret)
                {
                        if (Character.isDigit(e.getKeyChar()))
                        {
                                setCharacterAtLocation(e.getKeyChar(), caret);
                                repaint();
                        }
                        else
                                handleArrowKey(e, caret);
                }

                /**
                 * Overwrites one digit, re-parses the full string and lets setValue clamp it, so
                 * digits other than the typed one can change. For a minutes field showing "00"
                 * with the caret at 0, typing 7 gives "70", clamped to 59 and shown as "59"; the
                 * caret then moves to 1. Typing into the last digit moves focus to the next
                 * editable field.
                 */
                public void setCharacterAtLocation(char numericValue, Caret caret)
                {
                        char[] stringValue = getStringValue();
                        // Drops the key when the caret is beyond the last digit.
                        if (stringValue.length - 1 < caret.location())
                                return;
                        stringValue[caret.location()] = numericValue;
                        int value = Integer.parseInt(new String(stringValue));
                        setValue(value);
                        if (caret.location() < stringValue.length - 1)
                                caret.increment();
                        else
                                focusTimeField(this, false);
                }

                /**
                 * Left at the first digit and right at the last digit pass focus to the
                 * neighbouring editable field; otherwise the caret moves one digit.
                 */
                private void handleArrowKey(KeyEvent e, Caret caret)
                {
                        if (e.getKeyCode() == KeyEvent.VK_LEFT)
                        {
                                if (caret.location() > 0)
                                        caret.decrement();
                                else if (caret.location() == 0)
                                        focusTimeField(this, true);
                        }
                        else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                        {
                                if (caret.location() == stringValue.length - 1)
                                        focusTimeField(this, false);
                                else
                                        caret.increment();
                        }
                        repaint();
                }
        }

        /**
         * Shows either the am or the pm string; the flag starts false, so a new field reads pm
         * until setValue or a key sets it.
         */
        private class AMPMTimeField implements TimeField
        {
                boolean isAM;

                public AMPMTimeField()
                {
                }

                public boolean isAM()
                {
                        return isAM;
                }

                public void setAM(boolean AM)
                {
                        isAM = AM;
                }

                private int x;

                public int getX()
                {
                        return x;
                }

                public boolean isEditable()
                {
                        return true;
                }

                public void setX(int x)
                {
                        this.x = x;
                }

                private int width;

                public int getWidth()
                {
                        return width;
                }

                public void setWidth(int width)
                {
                        this.width = width;
                }

                public void paint(Graphics g)
                {
                        g.setFont(font);
                        // Text is drawn one pixel right of x, inside the extra width reserved by
                        // initializeSize.
                        g.drawString(getText(), x + 1, baseline);
                }

                private String getText()
                {
                        if (isAM)
                                return amString;
                        else
                                return pmString;
                }

                /**
                 * Left and right always leave this field, space toggles between am and pm, and any
                 * other key is matched against the two strings.
                 */
                public void keyTyped(KeyEvent e, Caret caret)
                {
                        if (handleArrowKey(e))
                                return;
                        if (e.getKeyCode() == KeyEvent.VK_SPACE)
                        {
                                isAM = !isAM;
                                repaint();
                                return;
                        }
                        setAmOrPMFromCharacter(e.getKeyChar());
                }

                /**
                 * Picks am or pm by where the typed character occurs: a character found in only
                 * one string selects that string, one found in neither changes nothing, and one
                 * found in both selects am only when it sits earlier in the am string. The match
                 * is case-sensitive; with the defaults, 'a' chooses am and 'p' chooses pm.
                 */
                private void setAmOrPMFromCharacter(char c)
                {
                        int indexInAm = amString.indexOf(c);
                        int indexInPm = pmString.indexOf(c);
                        if (indexInAm == -1)
                        {
                                if (indexInPm == -1)
                                        return;
                                else
                                        isAM = false;
                        }
                        else if (indexInPm == -1)
                                isAM = true;
                        else
                                isAM = indexInAm < indexInPm;
                        repaint();
                }

                /**
                 * Returns true when the key was a horizontal arrow and focus was handed on, so the
                 * caller stops handling it.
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
                 * Unlike a numeric field this has no caret position: the whole field width is
                 * filled and the whole text redrawn.
                 */
                public void highlight(Graphics g, Caret caret)
                {
                        g.setColor(focusBackground);
                        g.fillRect(x, 0, width, characterSize.height);
                        g.setColor(focusForeground);
                        g.setFont(font);
                        g.drawString(getText(), x + 1, baseline);
                }

                /**
                 * Sized to fit the wider of the two strings, so switching between them keeps the
                 * layout fixed.
                 */
                public void initializeSize(FontRenderContext fontRenderContext)
                {
                        Rectangle2D amBounds = font.getStringBounds(amString, fontRenderContext);
                        Rectangle2D pmBounds = font.getStringBounds(pmString, fontRenderContext);
                        int amPmMaximum = (int) Math.max(amBounds.getWidth(), pmBounds.getWidth());
                        width = amPmMaximum + 4; // extra buffer width around the widest string
                }
        }

        /**
         * Fixed text between fields; it is never editable, so clicks and navigation pass over it,
         * and its key and highlight methods do nothing.
         */
        private class SeparatorTimeField implements TimeField
        {
                int x;
                int width;

                public int getWidth()
                {
                        return width;
                }

                public int getX()
                {
                        return x;
                }

                public void setX(int x)
                {
                        this.x = x;
                }

                public void initializeSize(FontRenderContext fontRenderContext)
                {
                        Rectangle2D separatorBounds = font.getStringBounds(separatorString, fontRenderContext);
                        // The measured width of the separator string is truncated to whole pixels
                        // before the buffer is added.
                        width = (int) separatorBounds.getWidth() + TIME_FIELD_BUFFER;
                }

                public boolean isEditable()
                {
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
         * Builds the fields for one layout and maps between them and a single int; the control's
         * constructor calls createFields once, and setValue and getValue rely on the fields it
         * stores.
         */
        public interface TimeFormat
        {

                void createFields(List timeFields, SwingTimeControl swingTimeControl);

                /**
                 * sets the time information in the swing time control
                 *
                 * @param value the new value, in the units of the format; if a field's part of the value is greater
                 *              than its maximum or less than its minimum, it is reset to the min/max value
                 */
                void setValue(int value);

                /**
                 * gets the value
                 *
                 * @return the current value in the units of the format
                 */
                int getValue();
        }

        /**
         * Hours and minutes, with the value in minutes since midnight. In military mode hours run
         * 0 to 23 with no am/pm field; otherwise hours run 1 to 12 and an am/pm field follows the
         * minutes.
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

                public void createFields(List timeFields, SwingTimeControl swingTimeControl)
                {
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
                                ampmField = swingTimeControl.createAMPMTimeField();
                        // The order of these adds is the display and navigation order.
                        timeFields.add(hoursField);
                        timeFields.add(swingTimeControl.createSeparatorTimeField());
                        timeFields.add(minutesField);
                        if (ampmField != null)
                                timeFields.add(ampmField);
                }

                /**
                 * gets the value
                 *
                 * @return the current value in minutes
                 */
                public int getValue()
                {
                        int hours = hoursField.getValue();
                        // Converts the 12-hour display to 24-hour form: 12 am becomes 0, 1 to 11
                        // pm gain 12, and 12 pm stays 12. For 3:45 pm that gives 15*60+45 = 945.
                        if (ampmField != null)
                        {
                                if (ampmField.isAM())
                                {
                                        if (hours == 12)
                                                hours = 0;
                                }
                                else
                                {
                                        if (hours != 12)
                                                hours += 12;
                                }
                        }
                        int hMinutes = hours * 60;
                        int minutes = minutesField.getValue();

                        return hMinutes + minutes;
                }

                public void setValue(int value)
                {
                        // Whole hours are taken modulo 24, and the minutes are what remains after
                        // those hours; for 945 that is 15 hours and 45 minutes. The minutes field
                        // clamps anything over 59.
                        int hours = (value / 60) % 24;
                        int remainder = value - hours * 60;
                        int minutes = remainder;

                        if (ampmField != null)
                        {
                                // In 12-hour mode, 12 to 23 are pm and become 0 to 11, and 0 is
                                // then shown as 12; so 945 shows 3:45 pm and 0 shows 12:00 am.
                                if (hours >= 12)
                                        ampmField.setAM(false);
                                else
                                        ampmField.setAM(true);
                                if (hours > 11)
                                        hours -= 12;
                                if (hours == 0)
                                        hours = 12;
                        }
                        else
                        {
                                if (hours == 24)
                                        hours = 0;
                        }
                        hoursField.setValue(hours);
                        minutesField.setValue(minutes);
                }

                /**
                 * Writes a minutes value into the calendar's hour of day and minute, leaving the
                 * date and seconds untouched; 870 becomes 14:30.
                 */
                public static void fillInCalendarValue(Calendar calendar, int time)
                {
                        int hours = (time / 60) % 24;
                        int remainder = time - hours * 60;
                        int minutes = remainder;

                        calendar.set(Calendar.HOUR_OF_DAY, hours);
                        calendar.set(Calendar.MINUTE, minutes);
                }

                /**
                 * creates an integer in units of minutes obtained from calendar's hours and minutes
                 *
                 * @param calendar the calendar instance to get the hours and minutes from
                 * @return the integer value of the calender in minutes
                 */
                public static int getHoursMinutesFromCalendar(Calendar calendar)
                {
                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        int minutes = calendar.get(Calendar.MINUTE);
                        // Inverse of fillInCalendarValue within one day; 14:30 gives 870.
                        return hours * 60 + minutes;
                }
        }

        /**
         * Same scheme as the hours-minutes format with a seconds field and a second separator; the
         * value is seconds since midnight.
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

                public void createFields(List timeFields, SwingTimeControl swingTimeControl)
                {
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
                        if (!isMilitaryTime)
                                ampmField = swingTimeControl.createAMPMTimeField();
                        timeFields.add(hoursField);
                        timeFields.add(swingTimeControl.createSeparatorTimeField());
                        timeFields.add(minutesField);
                        timeFields.add(swingTimeControl.createSeparatorTimeField());
                        timeFields.add(secondsField);
                        if (ampmField != null)
                                timeFields.add(ampmField);
                }

                /**
                 * gets the value
                 *
                 * @return the current value in seconds
                 */
                public int getValue()
                {
                        int hours = hoursField.getValue();
                        if (ampmField != null)
                        {
                                if (ampmField.isAM())
                                {
                                        if (hours == 12)
                                                hours = 0;
                                }
                                else
                                {
                                        if (hours != 12)
                                                hours += 12;
                                }
                        }
                        // With am/pm folded into the hours as above, 1:02:05 pm yields
                        // 13*3600+2*60+5 = 46925.
                        int hSeconds = hours * 60 * 60;
                        int mSeconds = minutesField.getValue() * 60;

                        return hSeconds + mSeconds + secondsField.getValue();
                }

                public void setValue(int value)
                {
                        // Splits into hours modulo 24, then minutes and seconds from what remains.
                        // For 3725, hours is 1 and the remaining 125 gives 2 minutes and 5
                        // seconds.
                        int hours = (value / 3600) % 24;
                        int remainder = value - hours * 60 * 60;
                        int minutes = remainder / 60;
                        remainder -= minutes * 60;
                        int seconds = remainder;

                        if (ampmField != null)
                        {
                                // Same 12-hour mapping as the hours-minutes format: 13 shows as 1
                                // pm and 0 as 12 am.
                                if (hours >= 12)
                                        ampmField.setAM(false);
                                else
                                        ampmField.setAM(true);
                                if (hours > 11)
                                        hours -= 12;
                                if (hours == 0)
                                        hours = 12;
                        }
                        else
                        {
                                if (hours == 24)
                                        hours = 0;
                        }
                        hoursField.setValue(hours);
                        minutesField.setValue(minutes);
                        secondsField.setValue(seconds);
                }

                /**
                 * Sets hour of day, minute and second from a seconds value; 46925 becomes
                 * 13:02:05.
                 */
                public static void fillInCalendarValue(Calendar calendar, int time)
                {
                        int hours = (time / 3600) % 24;
                        int remainder = time - hours * 60 * 60;
                        int minutes = remainder / 60;
                        remainder -= minutes * 60;
                        int seconds = remainder;

                        calendar.set(Calendar.HOUR_OF_DAY, hours);
                        calendar.set(Calendar.MINUTE, minutes);
                        calendar.set(Calendar.SECOND, seconds);
                }

                /**
                 * Inverse of fillInCalendarValue within one day, ignoring the date and
                 * milliseconds.
                 */
                public static int getHoursMinutesSecondsFromCalendar(Calendar calendar)
                {
                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        int minutes = calendar.get(Calendar.MINUTE);
                        int seconds = calendar.get(Calendar.SECOND);
                        return hours * 3600 + minutes * 60 + seconds;
                }
        }

        /**
         * A duration as minutes and seconds, with the value in total seconds and no hour or am/pm
         * field; the minutes field's digit count comes from the maximum, so a maximum of 120 shows
         * minutes as three digits.
         */
        public static class MinutesSecondsDurationFormat implements TimeFormat
        {
                private NumericTimeField minutesField;
                private NumericTimeField secondsField;

                private int maximumMinutes;

                /**
                 * create a minutes and seconds time control, with the given maximum value
                 *
                 * @param maximumMinutes the maximum number of minutes
                 */

                public MinutesSecondsDurationFormat(int maximumMinutes)
                {
                        this.maximumMinutes = maximumMinutes;
                }

                public void createFields(List timeFields, SwingTimeControl swingTimeControl)
                {
                        minutesField = swingTimeControl.createNumericTimeField(maximumMinutes, 0);
                        secondsField = swingTimeControl.createNumericTimeField(59, 0);
                        timeFields.add(minutesField);
                        timeFields.add(swingTimeControl.createSeparatorTimeField());
                        timeFields.add(secondsField);
                }

                /**
                 * set the value
                 *
                 * @param value the new value, in seconds.
                 *              If the minutes given are greater than the maximum, they are reset to the
                 *              maximum value
                 */
                public void setValue(int value)
                {
                        // A value of 125 splits into 2 minutes and 5 seconds; the field clamps
                        // minutes above the maximum.
                        int minutes = value / 60;
                        int seconds = value - minutes * 60;
                        minutesField.setValue(minutes);
                        secondsField.setValue(seconds);
                }

                /**
                 * gets the value
                 *
                 * @return the current value in seconds
                 */
                public int getValue()
                {
                        int mSeconds = minutesField.getValue() * 60;
                        return mSeconds + secondsField.getValue();
                }
        }

        /**
         * Holds the field currently receiving keys and the caret within it; it may hold null after
         * a click on no editable field, and then painting and key handling do nothing.
         */
        private class FocusedTimeField
        {
                private TimeField timeField = null;
                private Caret caret = new Caret();

                /**
                 * Every change of field resets the caret to the first position and repaints, so
                 * the old highlight disappears.
                 */
                public void setTimeField(TimeField timeField)
                {
                        this.timeField = timeField;
                        caret.reset();
                        repaint();
                }

                /**
                 * The highlight shows only while the control has focus, though the chosen field is
                 * kept across focus changes.
                 */
                public void paint(Graphics g, boolean hasFocus)
                {
                        if (timeField == null || !hasFocus)
                                return;
                        timeField.highlight(g, caret);
                }

                public void keyTyped(KeyEvent e)
                {
                        if (timeField == null)
                                return;
                        timeField.keyTyped(e, caret);
                }
        }

        /**
         * A plain position within the focused field; increment and decrement check no bounds, so
         * callers test the location first, as NumericTimeField does against its digit count.
         */
        private class Caret
        {
                int caretLocation;

                public int location()
                {
                        return this.caretLocation;
                }

                public void reset()
                {
                        this.caretLocation = 0;
                }

                public void increment()
                {
                        this.caretLocation++;
                }

                public void decrement()
                {
                        this.caretLocation--;
                }
        }
}
