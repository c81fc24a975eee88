/*
 * Emulates a character-display panel with a keypad and an alarm lamp: it holds a grid of
 * characters, draws the panel, grid, text and cursor onto a Graphics2D, and exchanges data with a
 * BacviewConnection. Button presses go out through the connection as Pressed/Released events, and
 * incoming command batches come back through bacviewEvent, which updates the grid, the cursor and
 * the alarm. The connection's lifecycle events decide whether the panel is started and how many
 * rows it has. The grid, the cursor, rowCount and isStarted are shared by the painting, input and
 * connection paths. Every visible change is reported to registered observers as a SIZE, DISPLAY or
 * ENABLED_STATE change.
 */
package com.callazo.green.virtualbacview.foundation;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.virtualbacview.comm.BacviewButton;
import com.callazo.green.virtualbacview.comm.BacviewConnection;
import com.callazo.green.virtualbacview.comm.BacviewConnectionEvent;
import com.callazo.green.virtualbacview.comm.BacviewEvent;
import com.callazo.green.virtualbacview.comm.command.action.Action;
import com.callazo.green.virtualbacview.comm.command.action.CharacterAction;
import com.callazo.green.virtualbacview.comm.command.action.ClearDisplayAreaAction;
import com.callazo.green.virtualbacview.comm.command.action.DisplayOnOffAction;
import com.callazo.green.virtualbacview.comm.command.action.EntryModeSetAction;
import com.callazo.green.virtualbacview.comm.command.action.MoveCursorAction;
import com.callazo.green.virtualbacview.comm.command.action.ReturnCursorHomeAction;
import com.callazo.green.virtualbacview.comm.command.action.TurnOutputOffAction;
import com.callazo.green.virtualbacview.comm.command.action.TurnOutputOnAction;

import gnu.io.CommPortIdentifier;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * One object implements all five callback interfaces, so buttons, the alarm, the connection and
 * the language source all report back here, and each callback becomes an observer notification.
 */
public class VirtualBacview
        implements VirtualBacviewButton.TipStateChangeObserver, BacviewConnection.BacviewEventListener, VirtualBacviewButton.ButtonStateListener, VirtualBacviewAlarm.AlarmStateListener, InternationalizationObserver {

    /**
     * Receives only ConnectionFailure and ConnectionOpen events, and only while a listener is set
     * by start; NetworkFound is handled internally and not forwarded.
     */
    public interface VirtualBacviewConnectionListener {

        public void bacviewConnectionEvent(BacviewConnectionEvent event);
    }

    /**
     * Called through ObservableOverlord with this panel and the kind of change, so an observer can
     * decide whether to re-layout or just repaint.
     */
    public interface VirtualBacviewObserver {

        public void change(VirtualBacview virtualBacview, CHANGE_TYPE changeType);

    }

    /**
     * SIZE comes from resize; DISPLAY comes from text, cursor, tip, alarm or connection-open
     * changes; ENABLED_STATE comes when isStarted flips in start, stop or on a connection failure.
     */
    public enum CHANGE_TYPE {

        SIZE,
        DISPLAY,
        ENABLED_STATE;

    }

    /**
     * Set only by start and nulled by stop, so connection events handled after stop are not
     * forwarded to anyone.
     */
    private VirtualBacviewConnectionListener virtualBacviewConnectionListener = null;
    /**
     * Gates painting of the grid, text and cursor, and makes the button lookups return null;
     * cleared by stop or by a ConnectionFailure event.
     */
    private boolean isStarted = false;
    /**
     * Write position for incoming characters; setRowCount keeps its row count in step with
     * rowCount.
     */
    private Cursor cursor;

    /**
     * Buttons are created before resize because resize moves them. Instance field initializers
     * (button list, alarm, connection) have already run when this body starts. The language call
     * comes last and fills the two status messages.
     */
    public VirtualBacview(LanguageInfo languageInfo) {
        createButtons();
        resize();
        cursor = new Cursor(CELL_SIZE, getRowCount(), COLUMN_COUNT, 2);
        languageInfoChanged(languageInfo);
    }

    /**
     * A repeated call while started is ignored, including its listener. The grid is cleared and
     * the establishing message written before the connection is opened, so the message is already
     * in the grid when observers get ENABLED_STATE.
     */
    public void start(VirtualBacviewConnectionListener virtualBacviewConnectionListener, int peferredRowCount, int peferredColumnCount, CommPortIdentifier commPortIdentifier) {
        if (!isStarted) {
            this.virtualBacviewConnectionListener = virtualBacviewConnectionListener;
            clear();
            isStarted = true;
            establishingConnectionNotification();
            notifyVirtualBacviewChange(CHANGE_TYPE.ENABLED_STATE);
            connect(peferredRowCount, peferredColumnCount, commPortIdentifier);
        }
    }

    /**
     * The listener is dropped first, so no event produced while closing is forwarded. The grid is
     * cleared before close, and isStarted stays true until the connection is closed.
     */
    public void stop() {
        if (isStarted) {
            virtualBacviewConnectionListener = null;
            clear();
            disconnect();
            isStarted = false;
            notifyVirtualBacviewChange(CHANGE_TYPE.ENABLED_STATE);
        }
    }

    /**
     * Empty by default, so the status notifications write nothing until languageInfoChanged
     * supplies text. They are replaced only when a lookup returns non-null.
     */
    private Character[] establishingConnectionMessage = new Character[0];
    private Character[] waitingForConnectionMessage = new Character[0];

    /**
     * The outcome of opening is reported back through bacviewConnectionEvent, not returned here.
     */
    private void connect(int peferredRowCount, int preferredRowCount, CommPortIdentifier commPortIdentifier) {
        bacviewConnection.open(peferredRowCount, preferredRowCount, commPortIdentifier);
    }

    private void disconnect() {
        bacviewConnection.close();
    }

    /**
     * A throwaway cursor keeps the real write position untouched. The message starts at row 0,
     * column 8, and setCharacters advances tempCursor after each character.
     */
    private void establishingConnectionNotification() {
        Cursor tempCursor = new Cursor(CELL_SIZE, getRowCount(), COLUMN_COUNT, 2);
        tempCursor.setPosition(0, 8);
        setCharacters(tempCursor, establishingConnectionMessage);
    }

    /**
     * Writes over the same cells as the establishing message. Nothing is cleared first, so cells
     * beyond this message's length keep their earlier content.
     */
    private void waitingForConnectionNotification() {
        Cursor tempCursor = new Cursor(CELL_SIZE, getRowCount(), COLUMN_COUNT, 2);
        tempCursor.setPosition(0, 8);
        setCharacters(tempCursor, waitingForConnectionMessage);
    }

    /**
     * Built with this as its listener, so bacviewEvent and bacviewConnectionEvent are called on
     * this object.
     */
    private BacviewConnection bacviewConnection = new BacviewConnection(this);

    // Row Count setup
    public static int DEFAULT_ROW_COUNT = 4;

    public int getDefaultRowCount() {
        return DEFAULT_ROW_COUNT;
    }
    /**
     * Rows beyond DEFAULT_ROW_COUNT each add one extra-line image to the panel height and push the
     * buttons and alarm down. Fewer rows add nothing.
     */
    private int rowCount = DEFAULT_ROW_COUNT;

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Equal values do nothing and send no notification. Otherwise the cursor is updated, then
     * resize reallocates the grid (discarding all text), moves the buttons and the alarm, and
     * sends SIZE. A negative count makes the array allocation in resize throw
     * NegativeArraySizeException.
     */
    public void setRowCount(int rowCount) {
        if (rowCount != this.rowCount) {

            this.rowCount = rowCount;
            cursor.setRowCount(this.rowCount);

            resize();
        }
    }

    // Column Count setup
    private static int COLUMN_COUNT = 40;

    // Comm Port setup
    // Default
    public static CommPortIdentifier DEFAULT_COMM_PORT = null;

    /**
     * The first serial port found when the class loaded, or null if none was found.
     */
    public CommPortIdentifier getDefaultCommPort() {
        return DEFAULT_COMM_PORT;
    }

    // Current
    private CommPortIdentifier commPortIdentifier;

    public CommPortIdentifier getCommPort() {
        return commPortIdentifier;
    }

    public void setCommPort(CommPortIdentifier commPortIdentifier) {
        this.commPortIdentifier = commPortIdentifier;
    }

    /**
     * Starts from the default port and scans every serial port, comparing names
     * case-insensitively. There is no break, so the last match wins if names repeat. An unknown
     * name leaves the default, which may be null.
     */
    public void setCommPort(String commPortName) {
        commPortIdentifier = getDefaultCommPort();
        for (CommPortIdentifier commPort : commPorts) {
            if (commPort.getName().equalsIgnoreCase(commPortName)) {
                commPortIdentifier = commPort;
            }
        }
    }

    /**
     * Filled once by the static block below. That block must stay after this declaration, because
     * static initializers run in textual order.
     */
    private static List<CommPortIdentifier> commPorts = new ArrayList<CommPortIdentifier>();

    static {
        // Enumerates every port the gnu.io library knows and keeps only PORT_SERIAL ones. The
        // first kept port becomes the default, but only if no default is set yet.
        Enumeration serialPorts = CommPortIdentifier.getPortIdentifiers();
        while (serialPorts.hasMoreElements()) {
            CommPortIdentifier commPort = (CommPortIdentifier) serialPorts.nextElement();
            if (commPort.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                commPorts.add(commPort);
            }
        }
        if (DEFAULT_COMM_PORT == null && !commPorts.isEmpty()) {
            DEFAULT_COMM_PORT = commPorts.get(0);
        }
    }

    /**
     * Returns the list itself rather than a copy, so changes made by callers also affect
     * setCommPort(String).
     */
    public static List<CommPortIdentifier> getCommPortIdentifiers() {
        return commPorts;
    }

    // Defaults
    public Dimension getCellSize() {
        return CELL_SIZE;
    }
    /**
     * Outer pixel size of the whole panel, replaced by resize.
     */
    private Dimension size = new Dimension();

    public Dimension getSize() {
        return size;
    }
    /**
     * Indexed [row][column]. A null cell is blank: painting skips it but still advances. clear and
     * resize replace the whole array.
     */
    private Character[][] authoringAreaText = new Character[rowCount][COLUMN_COUNT];

    /**
     * Width comes from the top image. Height is top + (rowCount − 4) extra-line heights + bottom;
     * for 6 rows that is top + 2 × extra + bottom, and for 4 or fewer it is top + bottom. The same
     * arithmetic is used in paintBackgroud, and the two must agree.
     */
    private void resize() {
        authoringAreaText = new Character[getRowCount()][40];
        size = new Dimension(
                BACVIEW_DISPLAY_TOP.getWidth(),
                BACVIEW_DISPLAY_TOP.getHeight());
        for (int extraLine = rowCount - DEFAULT_ROW_COUNT; extraLine > 0; extraLine--) {
            size.height += BACVIEW_DISPLAY_EXTRA_LINE.getHeight();
        }
        size.height += BACVIEW_DISPLAY_BOTTOM.getHeight();

        moveButtons();
        moveAlarm();

        notifyVirtualBacviewChange(CHANGE_TYPE.SIZE);
    }

    /**
     * Each cell plus one grid line, plus a closing line. For 40 columns: 40 × (9 + 2) + 2 = 442
     * wide. For 4 rows: 4 × (17 + 2) + 2 = 78 high.
     */
    public Dimension getAuthoringAreaSize() {
        return new Dimension(
                ((COLUMN_COUNT * (CELL_SIZE.width + GRID_WIDTH)) + GRID_WIDTH),
                ((rowCount * (CELL_SIZE.height + GRID_WIDTH)) + GRID_WIDTH));
    }

    /**
     * Writes at the cursor without moving it; bacviewEvent advances the cursor itself after
     * calling this.
     */
    public void setCharacter(Cursor cursor, Character character) {
        authoringAreaText[cursor.getRow()][cursor.getColumn()] = character;
    }

    /**
     * Advances the given cursor after each write, so it ends one step past the last character. An
     * empty array writes nothing and leaves the cursor where it was.
     */
    public void setCharacters(Cursor cursor, Character[] characters) {
        for (Character character : characters) {
            authoringAreaText[cursor.getRow()][cursor.getColumn()] = character;
            cursor.moveCursor();
        }
    }

    /**
     * Gives a fresh all-null grid with the current dimensions; the cursor position is not touched.
     */
    public void clear() {
        authoringAreaText = new Character[rowCount][COLUMN_COUNT];
    }

    // Images
    private static final String BASE_IMAGE_DIR = "com/callazo/green/virtualbacview/";
    /**
     * Loaded during class initialization. A missing image makes loadImage throw, so the class
     * fails to initialize with ExceptionInInitializerError.
     */
    private static BufferedImage BACVIEW_DISPLAY_TOP = loadImage(BASE_IMAGE_DIR + "virtual-bacview-top.png");
    private static BufferedImage BACVIEW_DISPLAY_EXTRA_LINE = loadImage(BASE_IMAGE_DIR + "virtual-bacview-middle.png");
    private static BufferedImage BACVIEW_DISPLAY_BOTTOM = loadImage(BASE_IMAGE_DIR + "virtual-bacview-bottom.png");

    /**
     * The same pair of faces is passed to every button.
     */
    private static BufferedImage VIRTUAL_BUTTON_DOWN = loadImage(BASE_IMAGE_DIR + "virtual-button-down-23.gif");
    private static BufferedImage VIRTUAL_BUTTON_UP1 = loadImage(BASE_IMAGE_DIR + "virtual-button-up1-23.gif");

    /**
     * Tip images are built from a left cap, a middle strip repeated to fit the text, and a right
     * cap.
     */
    private static BufferedImage VIRTUAL_KEY_LEFT = loadImage(BASE_IMAGE_DIR + "virtual-key-left.gif");
    private static BufferedImage VIRTUAL_KEY_RIGHT = loadImage(BASE_IMAGE_DIR + "virtual-key-right.gif");
    private static BufferedImage VIRTUAL_KEY_MIDDLE = loadImage(BASE_IMAGE_DIR + "virtual-key-middle.gif");

    /**
     * Handed to the alarm, which draws one or the other according to its state.
     */
    private static BufferedImage VIRTUAL_ALARM_OFF = loadImage(BASE_IMAGE_DIR + "alarm-off.gif");
    private static BufferedImage VIRTUAL_ALARM_ON = loadImage(BASE_IMAGE_DIR + "alarm-on.gif");

    // text width that fits on a key tip without widening it
    private static int VIRTUAL_KEY_STANDARD_WRITEABLE_WDITH = 26;
    /**
     * Used both to measure and to draw tip text, so a change here changes how wide the tips are.
     */
    private static Font VIRTUAL_KEY_FONT = new Font("Dialog", Font.BOLD, 12);

    /**
     * The base position is (340, 201); moveAlarm shifts it down when there are extra rows.
     */
    VirtualBacviewAlarm alarm = new VirtualBacviewAlarm(VIRTUAL_ALARM_ON, VIRTUAL_ALARM_OFF, new Point(340, 201), this);
    // Font
    private Font BACVIEW_FONT = new Font("Courier New", Font.PLAIN, 15);
    // Colors
    public static final Color BACVIEW_BACKGROUND_COLOR = new Color(97, 226, 40);
    /**
     * Painted as GRID_WIDTH-thick lines over the background colour.
     */
    public static final Color BACVIEW_GRID_COLOR = new Color(153, 241, 149);
    // Line Counts
    public static final int MAX_SCREEN_LINE_COUNT = 100;
    // Cell Sizes
    public static final Dimension CELL_SIZE = new Dimension(9, 17);
    /**
     * Thickness of the grid lines and the gap between cells. It enters the authoring-area size,
     * the grid drawing, the text placement and the cursor construction.
     */
    public static final int GRID_WIDTH = 2;
    /**
     * Top-left corner of the grid inside the panel. Painting translates by this offset and always
     * translates back afterwards.
     */
    private static final Point AUTHORING_AREA_LOCATION = new Point(123, 78);

    public void paint(Graphics2D g2D) {

        // When stopped, the panel and buttons are drawn at 70% opacity and the grid, text and
        // cursor are skipped. The caller's composite is restored at the end. The grid is painted
        // last so it lies over the background.
        Composite oldComposite = g2D.getComposite();
        if (!isStarted) {
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
        }

        // background
        paintBackgroud(g2D);
        alarm.paint(g2D);
        paintButtons(g2D);

        if (isStarted) {

            paintAuthoringAreaBackground(g2D);
            paintAuthoringAreaGrid(g2D);
            paintAuthoringAreaText(g2D);
            paintCursor(g2D);
        }

        g2D.setComposite(oldComposite);
    }

    /**
     * Stacks the top image, one extra-line image per row above the default, then the bottom image,
     * using the same heights as resize.
     */
    private void paintBackgroud(Graphics2D g2D) {
        g2D.drawImage(BACVIEW_DISPLAY_TOP, 0, 0, null);

        int accumulatedHeight = BACVIEW_DISPLAY_TOP.getHeight();

        for (int extraLine = rowCount - DEFAULT_ROW_COUNT; extraLine > 0; extraLine--) {
            g2D.drawImage(BACVIEW_DISPLAY_EXTRA_LINE, 0, accumulatedHeight, null);
            accumulatedHeight += BACVIEW_DISPLAY_EXTRA_LINE.getHeight();
        }

        g2D.drawImage(BACVIEW_DISPLAY_BOTTOM, 0, accumulatedHeight, null);

    }

    /**
     * Fills a rectangle of getAuthoringAreaSize in grid coordinates. The colour and the
     * translation are restored so later painting is unaffected.
     */
    private void paintAuthoringAreaBackground(Graphics2D g2D) {

        Dimension authoringAreaSize = getAuthoringAreaSize();

        Color oldColor = g2D.getColor();
        g2D.setColor(BACVIEW_BACKGROUND_COLOR);
        g2D.translate(AUTHORING_AREA_LOCATION.x, AUTHORING_AREA_LOCATION.y);
        g2D.fillPolygon(
                new int[]{
                    0,
                    authoringAreaSize.width,
                    authoringAreaSize.width,
                    0},
                new int[]{
                    0,
                    0,
                    authoringAreaSize.height,
                    authoringAreaSize.height},
                4);
        g2D.setColor(oldColor);
        g2D.translate(-AUTHORING_AREA_LOCATION.x, -AUTHORING_AREA_LOCATION.y);
    }

    /**
     * Vertical lines every 11 px while x < 442 (x = 0 … 440) give 41 lines for 40 columns.
     * Horizontal lines every 19 px while y < 78 (y = 0 … 76) give 5 lines for 4 rows. screenHeight
     * uses the same formula as the area height.
     */
    private void paintAuthoringAreaGrid(Graphics2D g2D) {

        Dimension authoringAreaSize = getAuthoringAreaSize();

        g2D.translate(AUTHORING_AREA_LOCATION.x, AUTHORING_AREA_LOCATION.y);

        Color oldColor = g2D.getColor();
        int screenHeight = ((CELL_SIZE.height + GRID_WIDTH) * rowCount) + GRID_WIDTH;

        g2D.setColor(BACVIEW_GRID_COLOR);
        for (int width = 0; width < authoringAreaSize.getWidth(); width += (CELL_SIZE.width + GRID_WIDTH)) {
            g2D.fillPolygon(
                    new int[]{
                        width,
                        width + GRID_WIDTH,
                        width + GRID_WIDTH,
                        width},
                    new int[]{
                        0,
                        0,
                        authoringAreaSize.height,
                        authoringAreaSize.height},
                    4);
        }
        for (int height = 0; height < screenHeight; height += (CELL_SIZE.height + GRID_WIDTH)) {
            g2D.fillPolygon(
                    new int[]{
                        0,
                        authoringAreaSize.width,
                        authoringAreaSize.width,
                        0},
                    new int[]{
                        height,
                        height,
                        height + GRID_WIDTH,
                        height + GRID_WIDTH},
                    4);
        }
        g2D.setColor(oldColor);

        g2D.translate(-AUTHORING_AREA_LOCATION.x, -AUTHORING_AREA_LOCATION.y);
    }

    /**
     * Kept in creation order; every lookup below returns the first match.
     */
    private ArrayList<VirtualBacviewButton> buttons = new ArrayList<VirtualBacviewButton>();

    /**
     * Each button's id is a KeyEvent key code, used both in the connection's button events and in
     * getButton. Arrow buttons get arrow glyph tips, and the others get the platform's key name.
     * Positions are base positions before moveButtons.
     */
    private void createButtons() {
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(166, 184), KeyEvent.VK_F1, createTipButton(KeyEvent.VK_F1), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(274, 184), KeyEvent.VK_F2, createTipButton(KeyEvent.VK_F2), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(386, 184), KeyEvent.VK_F3, createTipButton(KeyEvent.VK_F3), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(498, 184), KeyEvent.VK_F4, createTipButton(KeyEvent.VK_F4), this));

        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(541, 247), KeyEvent.VK_UP, createTipButton(UP_SYMBOL), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(541, 304), KeyEvent.VK_DOWN, createTipButton(DOWN_SYMBOL), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(512, 277), KeyEvent.VK_LEFT, createTipButton(LEFT_SYMBOL), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(569, 277), KeyEvent.VK_RIGHT, createTipButton(RIGHT_SYMBOL), this));

        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(106, 260), KeyEvent.VK_1, createTipButton(KeyEvent.VK_1), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(150, 260), KeyEvent.VK_2, createTipButton(KeyEvent.VK_2), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(195, 260), KeyEvent.VK_3, createTipButton(KeyEvent.VK_3), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(239, 260), KeyEvent.VK_4, createTipButton(KeyEvent.VK_4), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(284, 260), KeyEvent.VK_5, createTipButton(KeyEvent.VK_5), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(328, 260), KeyEvent.VK_END, createTipButton(KeyEvent.VK_END), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(372, 260), KeyEvent.VK_CONTROL, createTipButton(KeyEvent.VK_CONTROL), this, true));

        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(106, 304), KeyEvent.VK_6, createTipButton(KeyEvent.VK_6), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(150, 304), KeyEvent.VK_7, createTipButton(KeyEvent.VK_7), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(195, 304), KeyEvent.VK_8, createTipButton(KeyEvent.VK_8), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(239, 304), KeyEvent.VK_9, createTipButton(KeyEvent.VK_9), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(284, 304), KeyEvent.VK_0, createTipButton(KeyEvent.VK_0), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(328, 304), KeyEvent.VK_PERIOD, createTipButton(KeyEvent.VK_PERIOD), this));
        buttons.add(new VirtualBacviewButton(VIRTUAL_BUTTON_DOWN, VIRTUAL_BUTTON_UP1, new Point(372, 304), KeyEvent.VK_ENTER, createTipButton(KeyEvent.VK_ENTER), this));
    }

    @Override
    public void buttonStateChange(VirtualBacviewButton button) {
        // Turns the button's new pressed state into a Pressed or Released event, sent over the
        // connection with the button's key code.
        if (button.isPressed()) {
            pressBacviewButton(button);
        } else {
            releaseBacviewButton(button);
        }
    }

    private void pressBacviewButton(VirtualBacviewButton button) {
        bacviewConnection.buttonEvent(button.getId(), BacviewButton.BUTTON_EVENT_TYPE.Pressed);
    }

    private void releaseBacviewButton(VirtualBacviewButton button) {
        bacviewConnection.buttonEvent(button.getId(), BacviewButton.BUTTON_EVENT_TYPE.Released);
    }

    public void releaseAllButtons() {
        for (VirtualBacviewButton button : buttons) {
            button.release();
        }
    }

    /**
     * Returns null when stopped; otherwise returns the first button whose isLocationBased is true,
     * or null if there is none.
     */
    public VirtualBacviewButton getLocationPressedButton(Point location) {
        if (isStarted) {
            for (VirtualBacviewButton button : buttons) {
                if (button.isLocationBased()) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Hit test in list order, so where buttons overlap the earlier one wins. Returns null when
     * stopped or when no button is hit.
     */
    public VirtualBacviewButton overButton(Point location) {
        if (isStarted) {
            for (VirtualBacviewButton button : buttons) {
                if (button.isOverButton(location)) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when stopped or when no button has the key code; for example, VK_F5 has none.
     */
    public VirtualBacviewButton getButton(int keyCode) {
        if (isStarted) {
            for (VirtualBacviewButton button : buttons) {
                if (button.getId() == keyCode) {
                    return button;
                }
            }
        }
        return null;
    }

    public void moveButtons() {
        // The offset is (rowCount − 4) extra-line heights; with 6 rows, two heights. A positive
        // offset is added to each button's current location; zero or negative resets it to its
        // base position.
        int extraLineHeight = (rowCount - DEFAULT_ROW_COUNT) * VirtualBacview.BACVIEW_DISPLAY_EXTRA_LINE.getHeight();
        for (VirtualBacviewButton button : buttons) {
            Point oldLocation = button.getLocation();
            if (extraLineHeight > 0) {
                button.setLocation(new Point(oldLocation.x, oldLocation.y + extraLineHeight));
            } else {
                button.resetLocation();
            }
        }
    }

    public void moveAlarm() {
        // Same offset rule as moveButtons, applied to the alarm's current location.
        int extraLineHeight = (rowCount - DEFAULT_ROW_COUNT) * VirtualBacview.BACVIEW_DISPLAY_EXTRA_LINE.getHeight();
        Point oldLocation = alarm.getLocation();
        if (extraLineHeight > 0) {
            alarm.setLocation(new Point(oldLocation.x, oldLocation.y + extraLineHeight));
        } else {
            alarm.resetLocation();
        }
    }

    /**
     * Up, down, left and right arrow characters used as the tips for the four cursor buttons.
     */
    private static final String UP_SYMBOL = "\u2191";
    private static final String DOWN_SYMBOL = "\u2193";
    private static final String LEFT_SYMBOL = "\u2190";
    private static final String RIGHT_SYMBOL = "\u2192";

    // Observer pattern
    private ObservableOverlord virtualBacviewObservers = new ObservableOverlord();

    public void addVirtualBacviewObserver(VirtualBacviewObserver observer, boolean inEventQueue) {
        virtualBacviewObservers.addObserver(observer, inEventQueue);
    }

    public void removeVirtualBacviewObserver(VirtualBacviewObserver observer) {
        virtualBacviewObservers.removeObserver(observer);
    }

    private void notifyVirtualBacviewChange(final CHANGE_TYPE changeType) {
        // changeType is final so the anonymous class can capture it. Each registered observer is
        // cast to VirtualBacviewObserver, so any other type would throw ClassCastException.
        virtualBacviewObservers.notifyObservers(new ObserverNotification() {

            public void notify(Object observer) {
                ((VirtualBacviewObserver) observer).change(VirtualBacview.this, changeType);
            }
        });
    }

    // Tip buttons
    private VirtualBacviewButton tipButton = null;

    /**
     * Returns false when no tip button is held.
     */
    public boolean isTipActive() {
        if (tipButton != null) {
            return tipButton.isTipActive();
        }
        return false;
    }

    /**
     * Ignored when stopped or for null. Only one tip is on at a time. tipButton is assigned only
     * after the old tip is switched off, so even if that switch-off calls tipStateChange and nulls
     * the field, the new button ends up stored.
     */
    public void turnButtonTipOn(VirtualBacviewButton button) {
        if (isStarted && button != null) {
            if (tipButton != null & tipButton != button) {
                tipButton.setTipOn(false);
            }
            tipButton = button;
            tipButton.setTipOn(true);
            tipButton.setTipStateChangeObserver(this);
        }
    }

    /**
     * The field is cleared even if no tip was active.
     */
    public void turnButtonTipOff() {
        if (tipButton != null) {
            tipButton.setTipOn(false);
        }
        tipButton = null;
    }

    @Override
    public void tipStateChange(boolean tipOn, VirtualBacviewButton button) {
        notifyVirtualBacviewChange(CHANGE_TYPE.DISPLAY);

        if (!tipOn) {
            button.resetTipStateChangeObserver();
            tipButton = null;
        }
    }

    @Override
    public void alarmStateChange(VirtualBacviewAlarm alarm) {
        notifyVirtualBacviewChange(CHANGE_TYPE.DISPLAY);
    }

    /**
     * The tip text comes from KeyEvent.getKeyText, so it follows the platform's names, such as
     * "F1" or "Enter".
     */
    private static BufferedImage createTipButton(int keyCode) {
        return createTipButton(KeyEvent.getKeyText(keyCode));
    }

    /**
     * Text is measured on a 10×10 scratch image. extraTextWidth is the text width minus 26. Only
     * when it is positive does the tip grow by that many pixels; for a 30 px text it is 4, the
     * image is left + right + 4 wide, and the middle strip is drawn 5 times (4 down to 0). For a
     * negative value no middle strip is drawn. The right cap goes where the last strip ended, and
     * the text is drawn in white at a fixed offset.
     */
    private static BufferedImage createTipButton(String keyText) {

        BufferedImage tempImage = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D tempImageG2D = (Graphics2D) tempImage.getGraphics();
        FontMetrics fontMetrics = tempImageG2D.getFontMetrics(VIRTUAL_KEY_FONT);

        int extraTextWidth = fontMetrics.stringWidth(keyText) - VIRTUAL_KEY_STANDARD_WRITEABLE_WDITH;
        tempImageG2D.dispose();

        BufferedImage tipImage = null;

        if (extraTextWidth > 0) {
            tipImage = new BufferedImage(
                    VIRTUAL_KEY_LEFT.getWidth() + VIRTUAL_KEY_RIGHT.getWidth() + extraTextWidth,
                    VIRTUAL_KEY_LEFT.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
        } else {
            tipImage = new BufferedImage(
                    VIRTUAL_KEY_LEFT.getWidth() + VIRTUAL_KEY_RIGHT.getWidth(),
                    VIRTUAL_KEY_LEFT.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
        }

        Graphics2D tipImageG2D = (Graphics2D) tipImage.getGraphics();
        tipImageG2D.drawImage(VIRTUAL_KEY_LEFT, 0, 0, null);

        int drawAtX = VIRTUAL_KEY_LEFT.getWidth();
        for (int extraKeySpace = extraTextWidth; extraKeySpace >= 0; extraKeySpace--) {
            tipImageG2D.drawImage(VIRTUAL_KEY_MIDDLE, drawAtX, 0, null);
            drawAtX += VIRTUAL_KEY_MIDDLE.getWidth();
        }

        tipImageG2D.setFont(VIRTUAL_KEY_FONT);
        fontMetrics = tipImageG2D.getFontMetrics();

        tipImageG2D.drawImage(VIRTUAL_KEY_RIGHT, drawAtX, 0, null);

        tipImageG2D.setColor(Color.WHITE);
        tipImageG2D.drawString(keyText, 12, 10 + fontMetrics.getAscent());

        tipImageG2D.dispose();

        return tipImage;
    }

    @Override
    public synchronized void bacviewConnectionEvent(BacviewConnectionEvent event) {
        if (event.getEventType() == BacviewConnectionEvent.EventType.NetworkFound) {
            waitingForConnectionNotification();
            notifyVirtualBacviewChange(CHANGE_TYPE.DISPLAY);
        } else if (event.getEventType() == BacviewConnectionEvent.EventType.ConnectionFailure) {
            if (virtualBacviewConnectionListener != null) {
                virtualBacviewConnectionListener.bacviewConnectionEvent(event);
            }
            isStarted = false;
            notifyVirtualBacviewChange(CHANGE_TYPE.ENABLED_STATE);
        } else if (event.getEventType() == BacviewConnectionEvent.EventType.ConnectionOpen) {
            if (virtualBacviewConnectionListener != null) {
                virtualBacviewConnectionListener.bacviewConnectionEvent(event);
            }

            // A standard open caps the rows at 4: StandardRowCount with preferred 8 gives 4, and
            // with preferred 2 gives 2. Any other open type takes the preferred count as is.
            if (event.getOpenType() == BacviewConnectionEvent.OpenType.StandardRowCount && event.getPreferredRowCount() > DEFAULT_ROW_COUNT) {
                setRowCount(DEFAULT_ROW_COUNT);
            } else {
                setRowCount(event.getPreferredRowCount());
            }
            setCommPort(event.getCommPortIdentifier());
            notifyVirtualBacviewChange(CHANGE_TYPE.DISPLAY);
        }
    }

    @Override
    public synchronized void bacviewEvent(BacviewEvent event) {
        boolean visualChange = false;
        List<Action> commands = event.getCommandList();
        for (Action action : commands) {
            if (action instanceof MoveCursorAction) {
                MoveCursorAction moveCursorAction = (MoveCursorAction) action;
                // Only repositions the cursor; the next CharacterAction writes at this index.
                cursor.setPosition(moveCursorAction.getCursorIndex());
            } else if (action instanceof ClearDisplayAreaAction) {
                ClearDisplayAreaAction clearDisplayAreaAction = (ClearDisplayAreaAction) action;
                // The grid is wiped before the cursor is placed, so the clear never erases the new
                // position's later writes.
                clear();
                cursor.setPosition(clearDisplayAreaAction.getCursorIndex());
                visualChange = true;
            } else if (action instanceof ReturnCursorHomeAction) {
                ReturnCursorHomeAction returnCursorHomeAction = (ReturnCursorHomeAction) action;
                cursor.setPosition(returnCursorHomeAction.getCursorIndex());
                visualChange = true;
            } else if (action instanceof CharacterAction) {
                CharacterAction characterAction = (CharacterAction) action;
                Character character = characterAction.getCharacter();
                // Writes at the cursor, then steps it in the direction last set by an
                // EntryModeSetAction.
                setCharacter(cursor, character);
                cursor.moveCursor();
                visualChange = true;
            } else if (action instanceof TurnOutputOnAction) {
                TurnOutputOnAction turnOutputOnAction = (TurnOutputOnAction) action;
                // Each flag is checked on its own, so one action can switch the lamp, the horn or
                // both; a false flag leaves that output as it was.
                if (turnOutputOnAction.alarmLEDOn()) {
                    alarm.setOn(true);
                }
                if (turnOutputOnAction.hornOn()) {
                    alarm.setHornOn(true);
                }
            } else if (action instanceof TurnOutputOffAction) {
                TurnOutputOffAction turnOutputOffAction = (TurnOutputOffAction) action;
                if (turnOutputOffAction.alarmLEDOff()) {
                    alarm.setOn(false);
                }
                if (turnOutputOffAction.hornOff()) {
                    alarm.setHornOn(false);
                }
            } else if (action instanceof DisplayOnOffAction) {
                DisplayOnOffAction displayOnOffAction = (DisplayOnOffAction) action;
                cursor.setDisplayed(displayOnOffAction.isCursorDisplayOn());
                visualChange = true;
            } else if (action instanceof EntryModeSetAction) {
                EntryModeSetAction entryModeSetAction = (EntryModeSetAction) action;
                // Sets the direction later moveCursor calls follow, including those in
                // setCharacters.
                if (entryModeSetAction.cursorIncrememt()) {
                    cursor.setMovementDirection(Cursor.MOVEMENT_DIRECTION.INCREMENT);
                } else {
                    cursor.setMovementDirection(Cursor.MOVEMENT_DIRECTION.DECREMENT);
                }
            }
        }
        if (visualChange) {
            notifyVirtualBacviewChange(CHANGE_TYPE.DISPLAY);
        }
    }

    /**
     * Two passes, so every tip is painted after all button faces and lies on top of neighbouring
     * buttons.
     */
    private void paintButtons(Graphics2D g2D) {
        for (VirtualBacviewButton button : buttons) {
            button.paint(g2D);
        }
        for (VirtualBacviewButton button : buttons) {
            button.paintTip(g2D);
        }
    }

    /**
     * The baseline starts at the bottom of the first cell, raised by the font descent. The first
     * character is at x = 123 + 2 = 125, with baseline 78 + 2 + 17 − descent. x advances 11 px per
     * column; each new row resets x and adds 19 px to y.
     */
    private void paintAuthoringAreaText(Graphics2D g2D) {
        g2D.setFont(BACVIEW_FONT);
        FontMetrics fontMetrics = g2D.getFontMetrics();

        Point writePosition = new Point(
                AUTHORING_AREA_LOCATION.x + GRID_WIDTH,
                AUTHORING_AREA_LOCATION.y + GRID_WIDTH + CELL_SIZE.height);
        for (Character[] characters : authoringAreaText) {
            for (Character character : characters) {
                if (character != null) {
                    g2D.drawString(character.toString(), writePosition.x, writePosition.y - fontMetrics.getDescent());
                }
                writePosition.x += CELL_SIZE.width + GRID_WIDTH;
            }
            writePosition.setLocation(AUTHORING_AREA_LOCATION.x + GRID_WIDTH, writePosition.y + CELL_SIZE.height + GRID_WIDTH);
        }
    }

    /**
     * The cursor paints in grid coordinates, so the translation is applied around it and then
     * undone.
     */
    private void paintCursor(Graphics2D g2D) {
        g2D.translate(AUTHORING_AREA_LOCATION.x, AUTHORING_AREA_LOCATION.y);
        cursor.paint(g2D);
        g2D.translate(-AUTHORING_AREA_LOCATION.x, -AUTHORING_AREA_LOCATION.y);
    }

    /**
     * Loads from the classpath root through the class loader. A missing resource and an
     * IOException both end in the same RuntimeException naming the path.
     */
    private static BufferedImage loadImage(String imageName) {
        InputStream inputStream = VirtualBacview.class.getClassLoader().getResourceAsStream(imageName);
        try {
            if (inputStream != null) {
                return ImageIO.read(inputStream);
            }
        } catch (IOException ex) {
        }
        throw new RuntimeException("Image (" + imageName + ") not found!");
    }

    /**
     * Each message is copied character by character into a Character array, the form setCharacters
     * takes. A missing key (null) keeps the previous message, and an empty text gives an empty
     * array. Nothing is redrawn here; the new text appears the next time a status message is
     * written.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        String establishingConnectionMessageString = languageInfo.getText("virtualbacview.establishingconnection.message");
        if (establishingConnectionMessageString != null) {
            char[] establishingConnectionMessageArray = establishingConnectionMessageString.toCharArray();
            establishingConnectionMessage = new Character[establishingConnectionMessageArray.length];
            for (int charIndex = 0; charIndex < establishingConnectionMessageArray.length; charIndex++) {
                establishingConnectionMessage[charIndex] = establishingConnectionMessageArray[charIndex];
            }
        }
        String waitingForConnectionMessageString = languageInfo.getText("virtualbacview.waitingforconnection.message");
        if (waitingForConnectionMessageString != null) {
            char[] waitingForConnectionMessageArray = waitingForConnectionMessageString.toCharArray();
            waitingForConnectionMessage = new Character[waitingForConnectionMessageArray.length];
            for (int charIndex = 0; charIndex < waitingForConnectionMessageArray.length; charIndex++) {
                waitingForConnectionMessage[charIndex] = waitingForConnectionMessageArray[charIndex];
            }
        }
    }
}
