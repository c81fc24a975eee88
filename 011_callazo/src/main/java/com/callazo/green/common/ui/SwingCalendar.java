/*
 * Provides a Swing month calendar: a row of year and month step buttons around month and year
 * labels, above a custom-painted grid with a weekday header and six rows of seven day cells. The
 * chosen date lives in one Calendar, selectedDate, which the outer class and the inner
 * CalendarControl share. Navigation and setDate refresh the labels and grid through
 * updateMonthOrYear, while day clicks go through setCurrentDay and cacheSelectedDay. Cell and
 * control sizes are measured from the current font in languageInfoChanged, the panel subclasses
 * report those measured sizes instead of layout-assigned ones, and updateSize keeps the outer
 * panel and button row matched to the grid width. Observers added with addChangeObserver are
 * notified through ObservableOverlord after each navigation button press and each click on the
 * enabled grid.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A month calendar control with month and year navigation buttons.
 */
public class SwingCalendar implements InternationalizationObserver
{
    /**
     * Callback type for users of the calendar; dayChanged is invoked through ChangeNotification
     * each time notifyDateChanged runs.
     */
    public interface ChangeObserver
    {
        void dayChanged();
    }

    /**
     * Returns the outer SpecificSizePanel holding both the button row and the grid; its reported
     * sizes are the ones updateSize computes.
     */
    public JComponent getComponent()
    {
        return mainPanel;
    }

    /**
     * These colors are read from the look and feel once per instance, at construction; paint
     * chooses the normal or disabled pair from the grid component's enabled flag.
     */
    private Color foreground = UIManager.getColor("TextField.foreground");
    private Color background = UIManager.getColor("TextField.background");
    private Color foregroundDisabled = UIManager.getColor("Label.disabledForeground");
    private Color backgroundDisabled = UIManager.getColor("TextField.disabledBackground");

    /**
     * Static, so the selection colors are read once when the class is initialized and shared by
     * every instance.
     */
    private static final Color focusForeground = UIManager.getColor("TextField.selectionForeground");
    private static final Color focusBackground = UIManager.getColor("TextField.selectionBackground");

    /**
     * Padding added to the measured cell width in CalendarControl.languageInfoChanged.
     */
    private static final int WIDTH_BUFFER = 4;

    private SpecificSizePanel mainPanel;
    private CalendarControl calendarControl;
    /**
     * Navigation mutates this instance in place, while setDate and getDate clone at the boundary
     * so callers never hold this object.
     */
    private Calendar selectedDate;
    private JLabel monthLabel;
    private LanguageInfo languageInfo;
    private JLabel yearLabel;
    private SpecificWidthPanel monthYearPanel;
    /**
     * Records the last value passed to setEnabled; code inside CalendarControl reads the
     * JComponent enabled flag instead, which setEnabled keeps in step.
     */
    private boolean isEnabled = true;
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    private ChangeNotification changeNotification = new ChangeNotification();
    /**
     * Package-private, so code in the same package can reach the navigation buttons directly.
     */
    JButton nextMonthButton;
    JButton previousMonthButton;
    JButton nextYearButton;
    JButton previousYearButton;

    public SwingCalendar(LanguageInfo languageInfo)
    {
        this(languageInfo, Calendar.getInstance());
    }

    /**
     * Order matters: selectedDate must be set before setupUI, because building CalendarControl
     * runs resetDayValues, which reads selectedDate; setupUI must precede languageInfoChanged,
     * which sets fonts on labels that setupUI creates.
     */
    public SwingCalendar(LanguageInfo languageInfo, Calendar initialDate)
    {
        this.languageInfo = languageInfo;
        this.selectedDate = (Calendar) initialDate.clone();
        setupUI(languageInfo);
        languageInfoChanged(languageInfo);
        // Replaces the placeholder label texts with the month name and year.
        updateMonthOrYear();
    }

    /**
     * Stores a copy so later changes to the caller's Calendar do not move the selection, then
     * rebuilds labels and grid; observers are not notified here.
     */
    public void setDate(Calendar calendar)
    {
        selectedDate = (Calendar) calendar.clone();
        updateMonthOrYear();
    }

    public Calendar getDate()
    {
        return (Calendar) selectedDate.clone();
    }

    /**
     * Runs after any change of month or year; resetDayValues refills every cell and then reselects
     * the cell holding selectedDate's day, so the highlight follows the date.
     */
    private void updateMonthOrYear()
    {
        monthLabel.setText(languageInfo.getText(getMonthResourceKey(selectedDate.get(Calendar.MONTH))));
        yearLabel.setText(Integer.toString(selectedDate.get(Calendar.YEAR)));
        calendarControl.resetDayValues();
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        // mainPanel must exist before getMonthYearPanel runs, because that method registers a
        // listener on it.
        mainPanel = new SpecificSizePanel(new BorderLayout());

        mainPanel.add(getMonthYearPanel(languageInfo), BorderLayout.NORTH);
        mainPanel.add(getCalendarPanel(languageInfo), BorderLayout.CENTER);
    }

    private Component getMonthYearPanel(LanguageInfo languageInfo)
    {
        monthYearPanel = new SpecificWidthPanel();
        monthYearPanel.setLayout(new BoxLayout(monthYearPanel, BoxLayout.X_AXIS));
        // A resize of either panel reruns updateSize, so the button row stays as wide as the grid.
        monthYearPanel.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                updateSize();
            }
        });
        mainPanel.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                updateSize();
            }

            @Override
            public void componentShown(ComponentEvent e)
            {
                // On becoming visible, a layout pass runs first so the button row height that
                // updateSize reads is current.
                mainPanel.invalidate();
                mainPanel.validate();
                updateSize();
            }
        });

        monthLabel = new JLabel("Month");
        yearLabel = new JLabel("Year");

        // Each button changes selectedDate through a go method that also refreshes the display,
        // and only then notifies, so observers calling getDate see the new value.
        nextMonthButton = new JButton(new AbstractAction(">")
        {
            public void actionPerformed(ActionEvent e)
            {
                goToNextMonth();
                notifyDateChanged();

            }
        });
        previousMonthButton = new JButton(new AbstractAction("<")
        {
            public void actionPerformed(ActionEvent e)
            {
                goToPreviousMonth();
                notifyDateChanged();
            }
        });

        nextYearButton = new JButton(new AbstractAction(">>")
        {
            public void actionPerformed(ActionEvent e)
            {
                goToNextYear();
                notifyDateChanged();
            }
        });
        previousYearButton = new JButton(new AbstractAction("<<")
        {
            public void actionPerformed(ActionEvent e)
            {
                goToPreviousYear();
                notifyDateChanged();
            }
        });

        // The glue on both sides centers the month and year labels between the button pairs, and
        // the 5-pixel strut separates the two labels.
        monthYearPanel.add(previousYearButton);
        monthYearPanel.add(previousMonthButton);
        monthYearPanel.add(Box.createHorizontalGlue());
        monthYearPanel.add(monthLabel);
        monthYearPanel.add(Box.createHorizontalStrut(5));
        monthYearPanel.add(yearLabel);
        monthYearPanel.add(Box.createHorizontalGlue());
        monthYearPanel.add(nextMonthButton);
        monthYearPanel.add(nextYearButton);

        // Small left and right margins keep the four buttons narrow within the grid width.
        Insets insets = new Insets(0, 1, 0, 1);
        previousYearButton.setMargin(insets);
        previousMonthButton.setMargin(insets);
        nextYearButton.setMargin(insets);
        nextMonthButton.setMargin(insets);
        return monthYearPanel;
    }

    // add() keeps the day of month within the target month's length
    private void goToNextMonth()
    {
        selectedDate.add(Calendar.MONTH, 1);
        updateMonthOrYear();
    }

    private void goToPreviousMonth()
    {
        selectedDate.add(Calendar.MONTH, -1);
        updateMonthOrYear();
    }

    private void goToNextYear()
    {
        // Calendar.add also clamps here: one year after February 29 is February 28.
        selectedDate.add(Calendar.YEAR, 1);
        updateMonthOrYear();
    }

    private void goToPreviousYear()
    {
        selectedDate.add(Calendar.YEAR, -1);
        updateMonthOrYear();
    }

    private Component getCalendarPanel(LanguageInfo languageInfo)
    {
        // Built after monthYearPanel exists, but calendarControl is still unassigned while this
        // constructor runs, which is why the control's languageInfoChanged skips parent-dependent
        // resizing when it has no parent.
        calendarControl = new CalendarControl(languageInfo);
        return calendarControl;
    }

    /**
     * Disabling the grid component makes paint use the disabled colors and the mouse handler
     * ignore clicks.
     */
    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
        calendarControl.setEnabled(isEnabled);

        nextMonthButton.setEnabled(isEnabled);
        previousMonthButton.setEnabled(isEnabled);
        nextYearButton.setEnabled(isEnabled);
        previousYearButton.setEnabled(isEnabled);
        monthLabel.setEnabled(isEnabled);
        yearLabel.setEnabled(isEnabled);
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    /**
     * Maps Calendar's zero-based month constants (JANUARY is 0) to resource keys for
     * languageInfo.getText; any other index yields an empty key.
     */
    public static String getMonthResourceKey(int monthIndex)
    {
        switch (monthIndex)
        {
            case Calendar.JANUARY:
                return "January";
            case Calendar.FEBRUARY:
                return "February";
            case Calendar.MARCH:
                return "March";
            case Calendar.APRIL:
                return "April";
            case Calendar.MAY:
                return "May";
            case Calendar.JUNE:
                return "June";
            case Calendar.JULY:
                return "July";
            case Calendar.AUGUST:
                return "August";
            case Calendar.SEPTEMBER:
                return "September";
            case Calendar.OCTOBER:
                return "October";
            case Calendar.NOVEMBER:
                return "November";
            case Calendar.DECEMBER:
                return "December";
            default:
                return "";
        }
    }

    /**
     * Maps Calendar's one-based weekday constants (SUNDAY is 1, SATURDAY is 7) to the short keys
     * used in the grid header; any other value yields an empty key.
     */
    public static String getShortDayOfWeekResourceKey(int dayOfWeekIndex)
    {
        switch (dayOfWeekIndex)
        {
            case Calendar.SUNDAY:
                return "Sun";
            case Calendar.MONDAY:
                return "Mon";
            case Calendar.TUESDAY:
                return "Tue";
            case Calendar.WEDNESDAY:
                return "Wed";
            case Calendar.THURSDAY:
                return "Thu";
            case Calendar.FRIDAY:
                return "Fri";
            case Calendar.SATURDAY:
                return "Sat";
            default:
                return "";
        }
    }

    /**
     * Applies the new font to both labels and makes the grid re-measure and re-translate its
     * header.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        monthLabel.setFont(languageInfo.getFont());
        yearLabel.setFont(languageInfo.getFont());
        calendarControl.languageInfoChanged(languageInfo);
    }

    /**
     * Computes the outer panel size as grid width by button-row height plus grid height, plus any
     * border insets; a 140x105 grid, a 25-high row and a one-pixel border all round give 142x132.
     */
    private void updateSize()
    {
        Dimension calendarSize = calendarControl.getSize();
        Dimension monthYearPanelSize = monthYearPanel.getSize();

        // Set the month and year panel to the same width as the calendar
        monthYearPanelSize.width = calendarSize.width;
        // Forces the button row to report the grid's width, so its glue centers the labels across
        // exactly that width.
        monthYearPanel.setSpecificWidth(calendarSize.width);

        Dimension totalSize = new Dimension(calendarSize.width,
                                            monthYearPanelSize.height + calendarSize.height);

        Border border = mainPanel.getBorder();
        if (border != null)
        {
            Insets borderInsets = border.getBorderInsets(mainPanel);
            totalSize.width += borderInsets.left + borderInsets.right;
            totalSize.height += borderInsets.top + borderInsets.bottom;
        }

        // mainPanel.getSize returns the stored realSize, so this compares against the last value
        // set, and an unchanged size skips the invalidate and validate that the resize listeners
        // would otherwise trigger again.
        if (totalSize.equals(mainPanel.getSize()))
            return;

        mainPanel.setRealSize(totalSize);

        mainPanel.invalidate();

        // Without a root pane, because the panel is not yet in a window, only the invalidate
        // happens.
        JRootPane rootPane = mainPanel.getRootPane();
        if (rootPane != null)
            rootPane.validate();
    }

    /**
     * Every size query returns realSize, which starts at 20x20 until updateSize sets it, so the
     * parent layout sees one fixed size whatever bounds it assigned.
     */
    private class SpecificSizePanel extends JPanel
    {
        private Dimension realSize = new Dimension(20, 20);

        public SpecificSizePanel(LayoutManager layout)
        {
            super(layout);
        }

        void setRealSize(Dimension size)
        {
            realSize.setSize(size);
        }

        @Override
        public Dimension getSize()
        {
            return realSize;
        }

        @Override
        public Dimension getSize(Dimension rv)
        {
            rv.setSize(realSize);
            return rv;
        }

        @Override
        public Dimension getMaximumSize()
        {
            return realSize;
        }

        @Override
        public Dimension getMinimumSize()
        {
            return realSize;
        }

        @Override
        public Dimension getPreferredSize()
        {
            return realSize;
        }

        @Override
        public int getWidth()
        {
            return realSize.width;
        }

        @Override
        public int getHeight()
        {
            return realSize.height;
        }
    }

    /**
     * A JPanel that has a fixed width.
     */
    private class SpecificWidthPanel extends JPanel
    {
        /**
         * The width every size query reports; heights still come from JPanel's own layout and
         * bounds.
         */
        private int width = 20;

        public void setSpecificWidth(int width)
        {
            this.width = width;
        }

        @Override
        public Dimension getSize(Dimension rv)
        {
            // super.getSize(rv) may return rv itself, so both objects are patched to the fixed
            // width.
            Dimension result = super.getSize(rv);
            rv.width = width;
            result.width = width;
            return result;
        }

        @Override
        public Dimension getSize()
        {
            Dimension result = super.getSize();
            result.width = width;
            return result;
        }

        @Override
        public Dimension getPreferredSize()
        {
            Dimension size = super.getPreferredSize();
            return new Dimension(width, size.height);
        }

        @Override
        public Dimension getMinimumSize()
        {
            Dimension size = super.getMinimumSize();
            return new Dimension(width, size.height);
        }

        @Override
        public Dimension getMaximumSize()
        {
            Dimension size = super.getMaximumSize();
            return new Dimension(width, size.height);
        }

        @Override
        public int getWidth()
        {
            return width;
        }

        @Override
        public int getHeight()
        {
            // Uses the real bounds height, which updateSize adds to the grid height.
            return super.getSize().height;
        }
    }

    /**
     * A class to store header information.
     */
    private class HeaderInfo
    {
        /**
         * display is the translated text painted in the header cell, and offset is its position
         * within the cell, set by determineOffsetsToCenterInsideCell.
         */
        private String display = "";
        private String resourceKey;
        private Point offset;

        public HeaderInfo(String resourceKey)
        {
            this.resourceKey = resourceKey;
            offset = new Point();
        }

        public String getDisplay()
        {
            return display;
        }

        public void setDisplay(String display)
        {
            this.display = display;
        }

        public String getResourceKey()
        {
            return resourceKey;
        }

        public Point getOffset()
        {
            return offset;
        }
    }

    /**
     * A class to contain data information for a specific cell.
     */
    private class CellInfo
    {
        /**
         * value is the day of month shown, or -1 for blank cells before the 1st and after the last
         * day; row and column place the cell in the grid.
         */
        private int value;
        private String display = "";
        private Point offset;
        private int row;
        private int column;

        public CellInfo(int row, int column)
        {
            this.row = row;
            this.column = column;
            this.offset = new Point();
        }

        public boolean isValid()
        {
            return value != -1;
        }

        /**
         * The offset is copied into this object's own Point, so later edits to the source cell's
         * Point do not move the highlight.
         */
        public void copyFrom(CellInfo info)
        {
            row = info.row;
            column = info.column;
            value = info.value;
            offset.setLocation(info.offset);
            display = info.display;
        }
    }

    /**
     * The area to put all the calendar display data.
     */
    private class CalendarControl extends JComponent implements InternationalizationObserver
    {
        /**
         * Text is measured with this context, which has no transform, antialiasing or fractional
         * metrics, rather than with the Graphics used when painting.
         */
        private FontRenderContext frc = new FontRenderContext(null, false, false);
        private Dimension cellSize = new Dimension(5, 5);
        private Dimension controlSize = new Dimension(80, 80);
        private HeaderInfo[] header = new HeaderInfo[7];
        /**
         * Six weeks of seven cells cover any month: a 31-day month starting in the last column
         * uses 6 + 31 = 37 of the 42 cells.
         */
        private CellInfo[][] days = new CellInfo[6][7];
        /**
         * Column -1 makes paintSelection draw nothing; initialize replaces this object.
         */
        private CellInfo selectedDay = new CellInfo(-1, -1);
        private Calendar referenceCalendar;

        public CalendarControl(LanguageInfo languageInfo)
        {
            setBackground(Color.orange);
            setOpaque(false);
            // Pinned to day 1, so after resetDayValues sets month and year its DAY_OF_WEEK is the
            // weekday of that month's first day.
            referenceCalendar = Calendar.getInstance();
            referenceCalendar.set(Calendar.DAY_OF_MONTH, 1);
            initialize(languageInfo);
            setSize(controlSize);
            setPreferredSize(controlSize);
            setMinimumSize(controlSize);
            setMaximumSize(controlSize);
        }

        private void initialize(LanguageInfo languageInfo)
        {
            int startingDay = selectedDate.getFirstDayOfWeek();
            for (int column = 0; column < header.length; column++)
            {
                // Rotates weekday numbers so column 0 is the first day of the week; with Monday
                // (2) first, column 0 gives ((0+2-1)%7)+1 = 2 and column 6 gives ((6+1)%7)+1 = 1,
                // Sunday.
                int trueDay = ((column + startingDay - 1) % 7) + 1;
                String dayKey = getShortDayOfWeekResourceKey(trueDay);
                HeaderInfo info = new HeaderInfo(dayKey);
                header[column] = info;
            }

            for (int row = 0; row < days.length; row++)
            {
                for (int column = 0; column < days[0].length; column++)
                    days[row][column] = new CellInfo(row, column);
            }

            // Temporary selection of day 1 at the top-left; the resetDayValues call inside
            // languageInfoChanged recopies it from the cell matching selectedDate.
            selectedDay = new CellInfo(0, 0);
            selectedDay.value = 1;

            languageInfoChanged(languageInfo);

            addMouseListener(new MouseAdapter()
            {
                public void mouseReleased(MouseEvent e)
                {
                    // isEnabled here is the JComponent flag, which SwingCalendar.setEnabled sets.
                    if (!isEnabled())
                        return;
                    selectDayAtPoint(e.getPoint());
                    requestFocus();
                }
            });
        }

        /**
         * Notifies observers on every click of the enabled grid, even when getDayAt finds no day
         * or the day was already selected, because setCurrentDay's early returns do not skip
         * notifyDateChanged.
         */
        private void selectDayAtPoint(Point point)
        {
            if (isEnabled())
            {
                int newSelectedDay = getDayAt(point);
                setCurrentDay(newSelectedDay);
                notifyDateChanged();
            }
        }

        /**
         * Day numbers are unique within a month, so the first cell whose value equals
         * selectedDate's day is the only match; if none matches, selectedDay keeps its previous
         * contents.
         */
        public void cacheSelectedDay()
        {
            int newSelectionDay = selectedDate.get(Calendar.DAY_OF_MONTH);

            boolean foundAMatch = false;
            for (int row = 0; row < days.length && !foundAMatch; row++)
            {
                for (int column = 0; column < days[0].length && !foundAMatch; column++)
                {
                    CellInfo info = days[row][column];
                    if (info.value == newSelectionDay)
                    {
                        selectedDay.copyFrom(info);
                        foundAMatch = true;
                    }
                }
            }
            repaint();
        }

        /**
         * The header takes the first cell height, so it is subtracted first; with 20x15 cells, a
         * point at (45, 40) gives y = 25, column 2, row 1. Points in the header, outside the grid
         * or on blank cells give -1.
         */
        private int getDayAt(Point point)
        {
            int y = point.y - cellSize.height;
            if (y < 0)
                return -1;

            int column = point.x / cellSize.width;
            int row = y / cellSize.height;
            if (column >= days[0].length || column < 0 || row >= days.length || row < 0)
                return -1;

            CellInfo info = days[row][column];
            if (info.value == -1)
                return -1;

            return info.value;
        }

        /**
         * Paints in layers: background and header band, then header texts and day numbers, then
         * the selection on top, covering the plain number under it.
         */
        public void paint(Graphics g)
        {
            Dimension size = getSize();
            g.setColor(isEnabled() ? background : backgroundDisabled);
            g.fillRect(0, 0, size.width, size.height);

            g.setFont(getFont());

            // Draw header
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(0, 0, size.width, cellSize.height);

            g.setColor(Color.black);
            g.drawRect(0, 0, size.width - 1, size.height - 1);
            g.drawLine(0, 0, size.width, 0); // Patch up the top border
            g.drawLine(0, cellSize.height, size.width, cellSize.height);

            g.setColor(isEnabled() ? foreground : foregroundDisabled);
            for (int column = 0; column < days[0].length; column++)
            {
                HeaderInfo headerInfo = header[column];
                g.drawString(headerInfo.display,
                             column * cellSize.width + headerInfo.getOffset().x,
                             headerInfo.getOffset().y);
            }

            // Draw the cells
            g.translate(0, cellSize.height);
            // Day cells are drawn with the origin shifted one cell down, so row 0 sits under the
            // header; the shift is undone before paintSelection, which applies its own.
            for (int row = 0; row < days.length; row++)
            {
                for (int column = 0; column < days[0].length; column++)
                {
                    CellInfo cellInfo = days[row][column];
                    g.drawString(cellInfo.display,
                                 column * cellSize.width + cellInfo.offset.x,
                                 row * cellSize.height + cellInfo.offset.y);
                }
            }

            g.translate(0, -cellSize.height);

            paintSelection((Graphics2D) g);
        }

        /**
         * Fills the selected cell, starting 2 pixels below its top, and redraws its number in the
         * selection foreground.
         */
        private void paintSelection(Graphics2D g)
        {
            if (selectedDay.column == -1)
                return;

            g.setColor(isEnabled() ? focusBackground : Color.LIGHT_GRAY);
            g.translate(0, cellSize.height);
            int x = selectedDay.column * cellSize.width;
            int y = selectedDay.row * cellSize.height + 2;
            int width = cellSize.width;
            int height = cellSize.height - 2;
            g.fillRect(x, y, width, height);
            int column = selectedDay.column;
            int row = selectedDay.row;
            g.setColor(focusForeground);
            g.drawString(selectedDay.display,
                         column * cellSize.width + selectedDay.offset.x,
                         row * cellSize.height + selectedDay.offset.y);

            g.translate(0, -cellSize.height);
        }

        /**
         * currentDay starts at DAY_OFFSETS[weekday of the 1st - 1][first day of week - 1] and
         * rises by one per cell, and only values from 1 to the month length are shown.
         */
        private void resetDayValues()
        {
            referenceCalendar.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
            referenceCalendar.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
            int numberOfDays = referenceCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int firstDayOfMonth = referenceCalendar.get(Calendar.DAY_OF_WEEK);
            int firstDayOfWeek = selectedDate.getFirstDayOfWeek();
            int currentDay = DAY_OFFSETS[firstDayOfMonth - 1][firstDayOfWeek - 1];
            for (int row = 0; row < days.length; row++)
            {
                for (int column = 0; column < days[0].length; column++)
                {
                    CellInfo info = days[row][column];
                    if (currentDay >= 1 && currentDay <= numberOfDays)
                    {
                        info.value = currentDay;
                        info.display = Integer.toString(currentDay);
                        // Offsets are computed for each number because one-digit and two-digit
                        // days differ in width.
                        determineOffsetsToCenterInsideCell(info.display, info.offset);
                    }
                    else
                    {
                        info.value = -1;
                        info.display = "";
                    }
                    currentDay++;
                }
            }
            // Runs after the refill, so selectedDay takes the new position of the same day number.
            cacheSelectedDay();
            repaint();
        }

        /**
         * x centers the text horizontally plus 2 pixels, and y is the text height minus 2, used as
         * the baseline from the cell top; cell width 30 and text width 14 give (16 / 2) + 2 = 10.
         */
        private void determineOffsetsToCenterInsideCell(String display, Point offset)
        {
            Rectangle2D stringBounds = getFont().getStringBounds(display, frc);
            int remainderWidth = cellSize.width - (int) stringBounds.getWidth();
            int halfOfRemainderWidth = (remainderWidth / 2) + 2;
            offset.setLocation(halfOfRemainderWidth, (int) stringBounds.getHeight() - 2);
        }

        /**
         * Re-measures from scratch: cellSize is reset to 5x5, grown to fit each translated header
         * and the sample "999", then padded; the control is seven cells wide and seven rows high
         * counting the header, so 24x16 cells give 168x112.
         */
        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            cellSize.setSize(5, 5);
            Font font = languageInfo.getFont();
            setFont(font);

            // Loop through header
            for (int column = 0; column < header.length; column++)
            {
                HeaderInfo info = header[column];
                info.setDisplay(languageInfo.getText(info.getResourceKey()));

                Rectangle2D stringBounds = font.getStringBounds(info.getDisplay(), frc);
                increaseCellDimension(stringBounds.getBounds().getSize());
                determineOffsetsToCenterInsideCell(info.getDisplay(), info.getOffset());
            }

            Rectangle2D stringBounds = font.getStringBounds("999", frc);
            increaseCellDimension(stringBounds.getBounds().getSize());

            // Add some padding
            cellSize.width += WIDTH_BUFFER;

            controlSize.setSize(cellSize.width * days[0].length,
                                cellSize.height * (days.length + 1));

            // All four are set so that layouts querying any of them agree with the overridden
            // getters.
            setSize(controlSize);
            setPreferredSize(controlSize);
            setMinimumSize(controlSize);
            setMaximumSize(controlSize);

            resetDayValues();

            // With no parent yet, as during construction, the surrounding panels are not resized;
            // calendarControl may still be unassigned then.
            if (getParent() != null)
            {
                monthYearPanel.setSpecificWidth(controlSize.width);
                updateSize();
                invalidate();
                getParent().invalidate();
                getParent().validate();
            }
        }

        /**
         * Grows each axis to the larger of its current and the given size and never shrinks it.
         */
        private void increaseCellDimension(Dimension size)
        {
            cellSize.width = Math.max(size.width, cellSize.width);
            cellSize.height = Math.max(size.height, cellSize.height);
        }


        /**
         * Every size query returns controlSize, so the grid keeps its measured size whatever
         * bounds the parent assigns.
         */
        @Override
        public Dimension getSize()
        {
            return controlSize;
        }

        @Override
        public Dimension getSize(Dimension rv)
        {
            rv.setSize(controlSize);
            return rv;
        }

        @Override
        public Dimension getMaximumSize()
        {
            return controlSize;
        }

        @Override
        public Dimension getMinimumSize()
        {
            return controlSize;
        }

        @Override
        public Dimension getPreferredSize()
        {
            return controlSize;
        }

        @Override
        public int getWidth()
        {
            return controlSize.width;
        }

        @Override
        public int getHeight()
        {
            return controlSize.height;
        }

        /**
         * Always focusable, so the requestFocus call after a click can take focus.
         */
        public boolean isFocusable()
        {
            return true;
        }
    }

    /**
     * Handed to ObservableOverlord for each notification; the cast relies on addChangeObserver
     * accepting only ChangeObserver instances.
     */
    private class ChangeNotification implements ObserverNotification
    {
        public void notify(Object observer)
        {
            ((ChangeObserver) observer).dayChanged();
        }
    }

    /**
     * Indexed [weekday of the month's 1st - 1][first day of week - 1]; each entry is the day
     * number placed in the top-left cell. With a Sunday 1st and Monday-first weeks, entry [0][1]
     * is -5, so the 1st appears in column 6.
     */
    private static final int[][] DAY_OFFSETS = {{1, -5, -4, -3, -2, -1, 0},
                                                {0, 1, -5, -4, -3, -2, -1},
                                                {-1, 0, 1, -5, -4, -3, -2},
                                                {-2, -1, 0, 1, -5, -4, -3},
                                                {-3, -2, -1, 0, 1, -5, -4},
                                                {-4, -3, -2, -1, 0, 1, -5},
                                                {-5, -4, -3, -2, -1, 0, 1}};

    /**
     * inEventQueue is passed to ObservableOverlord unchanged.
     */
    public void addChangeObserver(ChangeObserver observer, boolean inEventQueue)
    {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeChangeObserver(ChangeObserver observer)
    {
        observableOverlord.removeObserver(observer);
    }

    /**
     * Public, so code that changes the date with setDate can also notify observers.
     */
    public void notifyDateChanged()
    {
        observableOverlord.notifyObservers(changeNotification);
    }

    /**
     * Ignores -1 from getDayAt and the already selected day, clamps larger days to the month
     * length, then moves the highlight; the grid is not refilled because month and year are
     * unchanged.
     */
    private void setCurrentDay(int day)
    {
        if (day == -1)
            return;
        int oldDay = selectedDate.get(Calendar.DAY_OF_MONTH);
        if (oldDay == day)
            return;
        int numberOfDays = selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day > numberOfDays)
            day = numberOfDays;
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        calendarControl.cacheSelectedDay();
    }
}
