// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.ss;

import com.f1j.addin.Func;
import com.f1j.addin.Value;
import com.f1j.calc.u;
import com.f1j.util.F1Exception;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A workbook: its sheets and defined names. recalc() evaluates every formula again; a formula is
 * a literal, a cell or range reference (A1, $B$2:C4, Sheet2!A1), a defined name, or a call of a
 * registered add-in function such as =WEVAL("/a/b", TRUE), whose arguments are such formulas too.
 */
public class Book {
    final List<Sheet> sheets = new ArrayList<Sheet>();
    private final Map<String, Object[]> names = new HashMap<String, Object[]>();
    private final ReentrantLock lock = new ReentrantLock();
    private final List<Runnable> endRecalcHooks = new ArrayList<Runnable>();

    public Book() {
        sheets.add(new SheetImpl(this, "Sheet1"));
    }

    public int getSheetCount() { return sheets.size(); }

    public Sheet getSheet(int i) throws F1Exception {
        if (i < 0 || i >= sheets.size()) throw new F1Exception((short) 7);
        return sheets.get(i);
    }

    public void insertSheets(int at, int count) throws F1Exception {
        for (int i = 0; i < count; i++) sheets.add(at, new SheetImpl(this, "Sheet" + (sheets.size() + 1)));
    }

    public void deleteSheets(int at, int count) throws F1Exception {
        for (int i = 0; i < count; i++) sheets.remove(at);
    }

    public void getLock() { lock.lock(); }

    public void releaseLock() { lock.unlock(); }

    /** Runs after each recalc; JBook passes its end-recalc listeners through it. */
    public void addEndRecalcHook(Runnable hook) { endRecalcHooks.add(hook); }

    /** Evaluates every formula of every sheet again, sheet by sheet, row by row. */
    public void recalc() throws F1Exception {
        for (Sheet s : new ArrayList<Sheet>(sheets))
            for (Map.Entry<Long, String> f : new ArrayList<Map.Entry<Long, String>>(s.formulas.entrySet()))
                s.values.put(f.getKey(), evaluate(s, f.getValue()));
        for (Runnable hook : new ArrayList<Runnable>(endRecalcHooks)) hook.run();
    }

    /** Formats a cell address, e.g. (4, 0, true, true) gives "$A$5". */
    public String formatRCNr(int row, int col, boolean absRow, boolean absCol) {
        return (absCol ? "$" : "") + colName(col) + (absRow ? "$" : "") + (row + 1);
    }

    static String colName(int col) {
        String s = "";
        for (col++; col > 0; col = (col - 1) / 26) s = (char) ('A' + (col - 1) % 26) + s;
        return s;
    }

    public void setDefinedName(String name, String formula, Sheet sheet, int row, int col) throws F1Exception {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_.]*") || name.matches("[A-Za-z]{1,3}[0-9]+"))
            throw new F1Exception(4, "invalid name " + name);
        Value ref = reference(sheet, formula);
        if (ref == null) throw new F1Exception(4, "invalid reference " + formula);
        // kept in the library's own form, e.g. Sheet1!$B$3:$D$10
        String canonical = ref.getSheet().getName() + "!" + formatRCNr(ref.getRow1(), ref.getCol1(), true, true)
            + ":" + formatRCNr(ref.getRow2(), ref.getCol2(), true, true);
        names.put(name.toUpperCase(), new Object[] {canonical, ref.getSheet()});
    }

    public String getDefinedName(String name, int row, int col) throws F1Exception {
        Object[] def = names.get(name.toUpperCase());
        if (def == null) throw new F1Exception(4, "no such name " + name);
        return (String) def[0];
    }

    public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws F1Exception {
        return new CellFormat();
    }

    /** Writes the book as tab-separated text, one block per sheet (the stand-in's only file type). */
    public void write(Object unused, OutputStream os, WriteParams params) throws F1Exception, IOException {
        Writer w = new OutputStreamWriter(os, "UTF-8");
        for (Sheet s : sheets) {
            for (int r = 0; r <= s.getLastRow(); r++) {
                StringBuilder line = new StringBuilder();
                for (int c = 0; c <= s.getLastCol(); c++) line.append(c > 0 ? "\t" : "").append(s.getEntry(r, c));
                w.write(line.append("\n").toString());
            }
        }
        w.flush();
    }

    static Object parseLiteral(String text) {
        String t = text.trim();
        if (t.equalsIgnoreCase("TRUE")) return Boolean.TRUE;
        if (t.equalsIgnoreCase("FALSE")) return Boolean.FALSE;
        try { return Double.valueOf(Double.parseDouble(t)); } catch (NumberFormatException e) { return text; }
    }

    Object evaluate(Sheet sheet, String formula) {
        try {
            Value v = argument(sheet, formula.trim());
            return v.isRange() ? v.getSheet().getValue(v.getRow1(), v.getCol1()) : v.getValue();
        } catch (F1Exception e) {
            return new Value.Error((short) e.getError());
        }
    }


    private Value argument(Sheet sheet, String f) throws F1Exception {
        if (f.length() == 0) return new Value(null);
        if (f.startsWith("\"") && f.endsWith("\"") && f.length() > 1)
            return new Value(f.substring(1, f.length() - 1).replace("\"\"", "\""));
        int paren = f.indexOf('(');
        if (paren > 0 && f.endsWith(")") && f.substring(0, paren).matches("[A-Za-z_][A-Za-z0-9_.]*"))
            return call(sheet, f.substring(0, paren), f.substring(paren + 1, f.length() - 1));
        Object literal = parseLiteral(f);
        if (!(literal instanceof String)) return new Value(literal);
        Value ref = reference(sheet, f);
        if (ref != null) return ref;
        Object[] def = names.get(f.toUpperCase());
        if (def != null) return reference((Sheet) def[1], (String) def[0]);
        throw new F1Exception(5, "#NAME? " + f);
    }

    private Value reference(Sheet sheet, String f) {
        int bang = f.indexOf('!');
        if (bang > 0) {
            String sheetName = f.substring(0, bang);
            sheet = null;
            for (Sheet s : sheets) if (s.getName().equalsIgnoreCase(sheetName)) sheet = s;
            if (sheet == null) return null;
            f = f.substring(bang + 1);
        }
        f = f.replace("$", "");
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("([A-Za-z]{1,3})([0-9]+)(?::([A-Za-z]{1,3})([0-9]+))?").matcher(f);
        if (!m.matches()) return null;
        int r1 = Integer.parseInt(m.group(2)) - 1, c1 = colNumber(m.group(1));
        int r2 = (m.group(3) != null) ? Integer.parseInt(m.group(4)) - 1 : r1;
        int c2 = (m.group(3) != null) ? colNumber(m.group(3)) : c1;
        return new Value(sheet, Math.min(r1, r2), Math.min(c1, c2), Math.max(r1, r2), Math.max(c1, c2));
    }

    private static int colNumber(String letters) {
        int n = 0;
        for (char ch : letters.toUpperCase().toCharArray()) n = n * 26 + (ch - 'A' + 1);
        return n - 1;
    }

    private Value call(Sheet sheet, String name, String argText) throws F1Exception {
        Func func = Func.lookup(name);
        if (func == null) throw new F1Exception(5, "#NAME? " + name);
        List<Value> args = new ArrayList<Value>();
        for (String a : splitArguments(argText)) {
            Value v = argument(sheet, a.trim());
            // only the arguments the function declares as references stay references
            if (v.isRange() && !func.isReferenceArgument(args.size()))
                v = new Value(v.getSheet().getValue(v.getRow1(), v.getCol1()));
            args.add(v);
        }
        if (args.size() < func.getMinArgs() || args.size() > func.getMaxArgs())
            throw new F1Exception(3, name + ": wrong number of arguments");
        u context = new u(sheet, args.toArray(new Value[args.size()]));
        try {
            func.evaluate(context);
        } catch (Throwable t) {
            throw new F1Exception(3, name + ": " + t);
        }
        return new Value(context.getReturnValue());
    }

    private static List<String> splitArguments(String text) {
        List<String> parts = new ArrayList<String>();
        if (text.trim().length() == 0) return parts;
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') quoted = !quoted;
            else if (!quoted && ch == '(') depth++;
            else if (!quoted && ch == ')') depth--;
            else if (!quoted && depth == 0 && ch == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }
}
