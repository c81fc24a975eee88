package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

/**
 * A CoreLineDiscipline that implements a rich terminal-oriented interface.
 */
public class CoreTerminalLineDiscipline implements CoreLineDiscipline {
    private static final CJTrace trace = new CJTrace(CoreTerminalLineDiscipline.class);
    private CoreReader  ttyIn;
    private CoreWriter  ttyOut;
    private boolean    echo = true;
    private StringBuffer   line = new StringBuffer();
    private int column  = 0;

    private static final int BUILDING_LINE        = 0;
    private static final int ESCAPE_SEEN          = 1;
    private static final int ESCAPE_BRACKET_SEEN  = 2;

    public CoreTerminalLineDiscipline(CoreReader ttyIn, CoreWriter ttyOut) {
        this.ttyIn  = ttyIn;
        this.ttyOut = ttyOut;
    }

    public boolean getEcho() {
        return echo;
    }

    public boolean setEcho(boolean f) {
        boolean temp = echo;
        echo = f;
        return temp;
    }

    //
    // Read a logical line of text from the TTY.  Handles line editing
    // operations and command recall.
    //
    public String readLine() {
        return readLine(null);
    }

    /**
     * Loops one character at a time until a line feed, EOF or ^D on an empty line; ^C throws
     * instead of returning. Cursor position is kept in column, always between 0 and line.length().
     */
    public String readLine(CoreBufferedReader.HistoryBuffer history) {
        if (trace.verbose) trace.info("readLine() called by "+ Thread.currentThread());
        int state = BUILDING_LINE;

        while (true) {
            char ch = (char)ttyIn.read();

            if (trace.verbose) trace.info(this.toString() + " ttyIn read "+ ch +"("+ Integer.toString(ch) +")");

            // A read of -1 cast to char becomes 0xFFFF, so both tests match the same value.
            if (ch == (char)-1 || ch == 0xFFFF) {
                // On EOF, discard any partially read line so it is not
                // carried over into the next read.
                if (line.length() != 0) {
                    line = new StringBuffer();
                }
                column = 0;
                // EOF is reported as the literal text "(eof)", so callers cannot tell it from a
                // typed line reading "(eof)".
                return "(eof)";
            }

            switch (state) {
                case BUILDING_LINE:
                    switch(ch) {
                        case 0x01:          //  ^A
                            doHome();
                            continue;

                        case 0x02:          //  ^B
                            doLeft();
                            continue;

                        case 0x03:          //  ^C
                            throw new CoreProcessInterruptException();

                        case 0x04:          //  ^D
                            if (line.length() == 0)
                                return "(eof)";
                            if (column < line.length())
                                removeCharAt(column);
                            continue;

                        case 0x05:          //  ^E
                            doEnd();
                            continue;

                        case 0x06:          //  ^F
                            doRight();
                            continue;

                        case 0x08:          //  ^H (Backspace or Control-H)
                            if (column != 0) {
                                if (echo)
                                    ttyOut.write('\b');
                                // Column is decremented before removal so the character left of
                                // the cursor is deleted.
                                removeCharAt(--column);
                            }
                            continue;

                        case 0x0a:          //  ^J (Line feed, or \n)
                            if (echo)
                                ttyOut.write(ch);
                            // The line is captured before the buffer is replaced below; a lone
                            // carriage return is echoed but never ends a line.
                            String returnValue = line.toString();

                            // Only add a history element if the line is non-empty.
                            if( history != null && line.length() != 0 )
                            {
                                // Put the line into the history buffer
                                history.commandHistory[history.historyIndex] = line.toString();

                                // increment the history, check for history wrap-around
                                if (++history.historyIndex >= history.commandHistory.length)
                                    history.historyIndex = 0;

                                // The slot after the newest entry is cleared so the ring always
                                // holds one null, which doUp and doDown use as the stop point.
                                // With length 4 and index 3, the entry goes in slot 3, the index
                                // wraps to 0 and slot 0 is cleared.
                                history.commandHistory[history.historyIndex] = null;
                                // Resets recall so the next Up selects the line just entered.
                                history.selectedIndex = history.historyIndex;
                            }
                            
                            // Reset the line buffer for the next line.
                            line   = new StringBuffer();
                            column = 0;
                            return returnValue;

                        case 0x0d:          //  ^M (Carriage return, \r)
                            if (echo)
                                ttyOut.write(ch);
                            continue;

                        case 0x0e:          //  ^N  just like telnet
                            doErase();
                            continue;

                        case 0x10:          //  ^P  just like telnet (sort of)
                            doUp(history);
                            continue;

                        case 0x1b:          // ESC
                            state = ESCAPE_SEEN;
                            continue;

                        case 0x7f:          // DEL
                            if (column < line.length())
                                removeCharAt(column);
                            continue;

                        default:
                            // Inserting at column, not appending, lets typing happen mid-line. The
                            // echo rewrites the tail, then backspaces to the cursor: with "abd",
                            // column 2 and 'c', it writes "cd" then one backspace.
                            line.insert(column, ch);
                            if (echo) {
                                for (int i=column; i<line.length(); i++)
                                    ttyOut.write(line.charAt(i));
                                for (int i=column+1; i<line.length(); i++)
                                    ttyOut.write('\b');
                            }
                            column++;
                            continue;
                    }

                // Any character other than '[' after ESC is dropped, along with the ESC.
                case ESCAPE_SEEN:
                    if (ch == '[')
                        state = ESCAPE_BRACKET_SEEN;
                    else
                        state = BUILDING_LINE;
                    continue;

                case ESCAPE_BRACKET_SEEN:
                    if (ch == 'A')
                        //
                        // Arrow Up: Select the previous line in the history.
                        //
                        doUp(history);
                    else if (ch == 'B')
                        //
                        // Arrow Down: Select the next line in the history, if there is one.
                        doDown(history);
                    else if (ch == 'C')
                        //  Arrow-Right:
                        doRight();
                    else if (ch == 'D')
                        //  Arrow-Left:
                        doLeft();

                    // Unknown final characters such as 'H' are ignored, but still end the
                    // sequence.
                    state = BUILDING_LINE;
                    continue;

                // Not reachable while state is only set to the three constants above.
                default:
                    // Should never get here -- state machine is invalid.
                    state = BUILDING_LINE;
                    continue;
            }
        }
    }

    //
    // Handle an UP gesture.  Select a line in the command history.
    //
    private void doUp(CoreBufferedReader.HistoryBuffer history) {
        // A null history, as from readLine(), makes Up and Down do nothing.
        if (history != null) {
            int newSelection = history.selectedIndex;

            // decrement the selection, check for history wraparound
            if (--newSelection < 0)
                newSelection = history.commandHistory.length - 1;

            // Select another line only if it exists.  This allows
            // us to have a list which isn't 'full'.
            if (history.commandHistory[newSelection] != null)
                selectHistoryLine(history, newSelection);
        }
    }

    //
    // Handle down gesture
    //
    private void doDown(CoreBufferedReader.HistoryBuffer history) {
        if (history != null) {
            int newSelection = history.selectedIndex;

            // increment the selection, check for history wraparound
            if (++newSelection >= history.commandHistory.length)
                newSelection = 0;

            // Select another line only if it exists.  This allows
            // us to have a list which isn't 'full'.
            if (history.commandHistory[newSelection] != null)
                selectHistoryLine(history, newSelection);
        }
    }

    //
    // Erase the current line, return cursor to start of line
    //
    private void doErase() {
        // Overwrites the visible text with spaces but leaves line unchanged; callers replace or
        // reprint it.
        doHome();
        while (column < line.length()) {
            ttyOut.write(' ');
            column++;
        }
        doHome();
    }

    //
    // Handle END gesture
    //
    private void doEnd() {
        // Reaching the end means reprinting the whole line, since the only way right is writing
        // characters.
        doLine();
    }

    private void doHome() {
        for (int i=0; i < column; i++)
            ttyOut.write('\b');
        column = 0;
    }

    //
    // Erase the current line and select new one
    //
    private void selectHistoryLine(CoreBufferedReader.HistoryBuffer history, int index) {
        history.selectedIndex = index;
        doErase();
        // Replaces the edit buffer with a copy, so editing a recalled line does not change the
        // history entry.
        line = new StringBuffer(history.commandHistory[history.selectedIndex]);
        doLine();
    }

    private void doLine() {
        // Leaves the cursor at the end of the line, column == line.length().
        doErase();
        while (column < line.length()) {
            ttyOut.write(line.charAt(column));
            column++;
        }
    }

    //
    // Handle a leftward cursor movement
    //
    private void doLeft() {
        if (column != 0) {
            // Unlike typed text, cursor movement is written even when echo is off.
            ttyOut.write('\b');
            column--;
        }
    }

    //
    // Handle a rightward cursor movement
    //
    private void doRight() {
        if (column < line.length()) {
            ttyOut.write(line.charAt(column));
            column++;
        }
    }

    //
    // Remove a character at a given cursor position.
    //
    private void removeCharAt(int index) {
        line.deleteCharAt(index);
        if (echo) {
            for (int i=index; i < line.length(); i++)
                ttyOut.write(line.charAt(i));
            // The space blanks the last visible character, now one past the shorter line; the
            // backspaces put the cursor back at index.
            ttyOut.write(' ');
            ttyOut.write('\b');
            for (int i=index; i < line.length(); i++)
                ttyOut.write('\b');
        }
    }
}
