/*
 * Writes a TableData out as delimited text and reads delimited text back into one, with one line
 * per row. Writing prints the headers and then each row, quoting any value that holds the
 * delimiter. Reading splits each line with getRowData and passes the values to
 * TableData.setRowValues, counting the rows it accepts and collecting the ones it refuses. The
 * delimiter is used in both directions. The read state in failedToImport, numberOfImportedRows and
 * headersRead is reset at the start of each read and is only meaningful after it, and each read
 * ends by calling TableData.update.
 */
package com.callazo.green.common.foundation.serialize.table;

import com.callazo.green.common.FileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TableSerializer {
    public static final char COMMA = ',';
    public static final char COLON = ':';
    public static final char SEMICOLON = ';';
    public static final char SPACE = ' ';
    public static final char TAB = '\t';
    /**
     * Used for both splitting and joining, so set it before write or read and keep it the same for
     * both.
     */
    protected char delimiter = COMMA;
    /**
     * Columns before this index are left out of both headers and rows when writing; reading does
     * not use it.
     */
    protected int startingColumn=0;
    /**
     * Null until the first read, then the count of rows that setRowValues accepted.
     */
    protected Integer numberOfImportedRows;
    /**
     * When headers were read, holds the header row first, then each data row that setRowValues
     * refused or threw on.
     */
    protected List<List<String>> failedToImport = new ArrayList<List<String>>();
    private boolean headersRead;

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public boolean write(File file, TableData tableData) {
        FileOutputStream fileStream;
        try {
            fileStream = new FileOutputStream(file);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileStream));
            PrintWriter pw = new PrintWriter(bufferedWriter);
            // The inner write closes the PrintWriter, which also closes the file stream beneath
            // it.
            return write(pw, tableData);
        } catch (FileNotFoundException e) { 
            return false;
        }
    }

    protected boolean write(PrintWriter printWriter, TableData tableData) {
        try {
            writeOutHeadersIfNeeded(tableData, printWriter);
            // Every row, the last one included, ends with a line separator.
            for(int row = 0; row < tableData.getNumberOfRows(); row++) {
                writeRow(printWriter, tableData, row);
                printWriter.println();
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally{
            FileHelper.closeQuiet(printWriter);
        }
    }

    protected void writeRow(PrintWriter printWriter, TableData tableData, int row) {
        for(int column = startingColumn; column < tableData.getNumberOfColumns(); column++) {
            String value = tableData.getStringValueAt(row, column);
            // A null or empty cell is written as a single space, so reading it back gives " "
            // rather than "".
            if(value == null || "".equals(value)) {
                value = " ";
            }
            // A value holding the delimiter is quoted so getRowData reads it as one field; with a
            // comma delimiter, a,b is written as "a,b".
            if(value.indexOf(delimiter) >= 0){
                value = "\"" + value + "\"";
            }

            printWriter.print(value);
            // The delimiter goes only between columns, never after the last one.
            if(column < tableData.getNumberOfColumns()-1) {
                printWriter.print(delimiter);
            }
        }
    }

    protected void writeOutHeadersIfNeeded(TableData tableData, PrintWriter printWriter) {
        if(tableData.serializeHeaders()) {
            for(int column = startingColumn; column < tableData.getNumberOfColumns(); column++) {
                printWriter.print(tableData.getHeaderValue(column));
                if(column < tableData.getNumberOfColumns()-1) {
                    printWriter.print(delimiter);
                }
            }
            printWriter.println();
        }
    }

    public void read(File file, TableData tableData) throws IOException, ImportFailureException {
        FileInputStream stream = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        read(reader, tableData);
        stream.close();
    }

    /**
     * An exception while reading lines is printed and swallowed, so update still runs on the rows
     * taken so far.
     */
    protected void read(BufferedReader input, TableData tableData) throws IOException, ImportFailureException {
        failedToImport.clear();
        numberOfImportedRows = 0;
        headersRead = false;

        String lineRead;
        int rowIndex = 0;

        try {
            // With headers on, the first line becomes the column names instead of a row; empty
            // input reads nothing.
            if (tableData.serializeHeaders() && (lineRead = input.readLine()) != null) {
                readHeaders(tableData, lineRead);
            }

            while ((lineRead = input.readLine()) != null) {
                rowIndex = readRow(tableData, lineRead, rowIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            FileHelper.closeQuiet(input);
        }

        tableData.update();
    }

    public void read(String inputString, TableData tableData) throws ImportFailureException {
        BufferedReader reader = null;
        failedToImport.clear();
        numberOfImportedRows = 0;
        headersRead = false;
        String lineRead;
        int rowIndex = 0;

        try {
            // StringTokenizer returns no empty tokens, so blank lines are skipped and, unlike the
            // reader path, take no row index.
            StringTokenizer st = new StringTokenizer(inputString, "\n");
            if(st.hasMoreTokens()){
                lineRead = st.nextToken();
                // If headers are not serialized, this first token is imported as a row.
                if (tableData.serializeHeaders() && (lineRead != null)) {
                    readHeaders(tableData, lineRead);
                } else {
                    rowIndex = readRow(tableData, lineRead, rowIndex);
                }
                while (st.hasMoreTokens()){
                    lineRead = st.nextToken();
                    rowIndex = readRow(tableData, lineRead, rowIndex);
                }
            }
        } finally{
            FileHelper.closeQuiet(reader);
        }

        tableData.update();
    }

    protected void readHeaders(TableData tableData, String lineRead) throws ImportFailureException {
        List<String> rowValues = getRowData(lineRead);
        if (!rowValues.isEmpty()) {
            tableData.setColumnsAs(rowValues);
        }
        // The header goes to index 0 of the failure list, so a non-empty failure report starts
        // with the header row.
        failedToImport.add(0, rowValues);
        headersRead = true;
    }

    protected int readRow(TableData tableData, String lineRead, int rowIndex) throws ImportFailureException {
        List<String> rowValues = getRowData(lineRead);
        importRowValues(tableData, rowIndex, rowValues);
        // The index rises even for a line with no values, so it follows line position: for lines
        // a, a blank line and c, row c goes to index 2.
        rowIndex++;
        return rowIndex;
    }

    protected void importRowValues(TableData tableData, int rowIndex, List<String> rowValues) {
        if (!rowValues.isEmpty()) {
            boolean result;
            try {
                result = tableData.setRowValues(rowValues, rowIndex);
            } catch (Exception ignored) {
                result = false;
            }

            if (result) {
                numberOfImportedRows++;
            } else {
                failedToImport.add(rowValues);
            }
        }
    }

    public Integer  getNumberOfImportedRows (){
        return numberOfImportedRows;
    }

    protected List<String> getRowData(String rowValue) {
        List<String>            rowData         = new ArrayList<String>();
        StringBuffer            value;
        // Starts as 32, the space char, so a leading delimiter gives no empty first field unless
        // the delimiter is SPACE.
        char                    lastCharRead    = 32;

        for (int i = 0; i < rowValue.length(); i++)  {
            value = new StringBuffer();
            char temp = rowValue.charAt(i);
            // A quote starts a field that runs to the next quote, delimiters included. The
            // delimiter after the closing quote is then skipped because lastCharRead is the quote,
            // so "x,y",z yields x,y and z.
            if(temp == '"'){
                i=i+1;
                i = populateValue(rowValue, rowData, i, value, '"');
            } else if (temp != delimiter || lastCharRead == delimiter){
                i = populateValue(rowValue, rowData, i, value, delimiter);
            }
            // Remembers the char that stopped the field, or the last char read when the field ran
            // to the end of the line.
            lastCharRead = i < rowValue.length() ? rowValue.charAt(i) : temp;
        }

        return rowData;
    }

    private int populateValue(String rowValue, List<String> rowData,
                              int i, StringBuffer value, char lookedForChar) {
        // Returns the index of the stopping char or the length, so the caller's loop step moves
        // past it.
        for(;i < rowValue.length();i++){
            char temp1 = rowValue.charAt(i);
            if (temp1 == lookedForChar){
                break;
            }
            value.append(temp1);
        }
        rowData.add(value.toString());

        return i;
    }

    public List<List<String>> getRowsThatFailedToImport() {
        // When headers were read, a single entry is only the header row, meaning no data row
        // failed, so the list is emptied to report no failures.
        if(headersRead && failedToImport.size() == 1){
            failedToImport.clear();
        }
        return failedToImport;
    }

    public void updateUI(TableData tableData) {
        //Hook for subclasses to update the UI.
    }
}
