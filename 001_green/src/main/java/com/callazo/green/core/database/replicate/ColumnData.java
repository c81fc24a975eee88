/*
 * Holds one column value of a replicated row and moves it between three forms: JDBC result sets
 * and statements, a binary stream for migrated data, and text in a StringBuffer. createForType
 * picks the subclass from a BaseDB type code. Each subclass keeps its value in a single field x
 * that every read overwrites, so an instance holds the last value read. For each subclass, the
 * stream read and the stream write must agree on the byte layout.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.core.database.AccessBridge;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.JdbcBridge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class ColumnData {
    // type codes as used by the column definitions
    public static ColumnData createForType(final int type) {
        ColumnData columnData;
        switch (type) {
            case BaseDB.INTEGER:
                columnData = new ColumnData.Integer();
                break;
            case BaseDB.SHORT:
                columnData = new ColumnData.Short();
                break;
            case BaseDB.TIMESTAMP:
                columnData = new ColumnData.Timestamp();
                break;
            case BaseDB.LONG:
                columnData = new ColumnData.Long();
                break;
            case BaseDB.STRING:
                columnData = new ColumnData.String();
                break;
            case BaseDB.LONGSTRING:
                columnData = new ColumnData.LongString();
                break;
            case BaseDB.BLOB:
                columnData = new ColumnData.Blob();
                break;
            case BaseDB.BOOLEAN:
                columnData = new ColumnData.Boolean();
                break;
            default:
                columnData = null;
        }
        return columnData;
    }

    public ColumnData() {
    }

    // load column from database source
    public abstract void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException;

    // load column from migrated source
    public abstract void read(DataInputStream dis) throws IOException;

    // write column to jdbc query
    public abstract int write(JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException;

    // write column to string
    public abstract int write(StringBuffer buff);

    // write column to migrated output
    public abstract void write(DataOutputStream dos) throws IOException;

    // Holds a 64-bit value; its stream form is the 8 bytes of writeLong.
    public static final class Long extends ColumnData {
        private long x;

        public Long() {
            super();
        }

        public void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException {
            x = rs.getLong(col);
        }

        public int write(final JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException {
            // With an AccessBridge the value is bound as its decimal text, so 42 is bound as "42";
            // other bridges bind it with setLong.
            if (bridge instanceof AccessBridge) {
                stmt.setString(col, java.lang.String.valueOf(x));
            } else {
                stmt.setLong(col, x);
            }
            // The int that each write returns is a size figure for the value. It is fixed per type
            // for numbers, timestamps and booleans (20 here, 4 for Integer, 2 for Short), and the
            // char or byte count for strings and blobs.
            return 20;
        }

        public int write(StringBuffer buff) {
            buff.append(x);
            return 20;
        }

        public void read(final DataInputStream dis) throws IOException {
            x = dis.readLong();
        }

        public void write(final DataOutputStream dos) throws IOException {
            dos.writeLong(x);
        }

        public long getValue() {
            return x;
        }

        @SuppressWarnings({"UnusedDeclaration"})
        public void setValue(final long v) {
            x = v;
        }
    }

    // Holds a 32-bit value; its stream form is the 4 bytes of writeInt.
    public static final class Integer extends ColumnData {
        private int x;

        public Integer() {
            super();
        }

        public void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException {
            x = rs.getInt(col);
        }

        public int write(final JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException {
            stmt.setInt(col, x);
            return 4;
        }

        public int write(StringBuffer buff) {
            buff.append(x);
            return 4;
        }

        public void read(final DataInputStream dis) throws IOException {
            x = dis.readInt();
        }

        public void write(final DataOutputStream dos) throws IOException {
            dos.writeInt(x);
        }

        public int getValue() {
            return x;
        }

        @SuppressWarnings({"UnusedDeclaration"})
        public void setValue(final int v) {
            x = v;
        }
    }

    // Holds a 16-bit value with a 2-byte stream form; unlike Long and Integer it has no getter or
    // setter.
    public static final class Short extends ColumnData {
        private short x;

        public Short() {
            super();
        }

        public void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException {
            x = rs.getShort(col);
        }

        public int write(final JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException {
            stmt.setShort(col, x);
            return 2;
        }

        public int write(StringBuffer buff) {
            buff.append(x);
            return 2;
        }

        public void read(final DataInputStream dis) throws IOException {
            x = dis.readShort();
        }

        public void write(final DataOutputStream dos) throws IOException {
            dos.writeShort(x);
        }
    }


    // Left non-final so LongString can reuse the stream and text forms; x is protected for the
    // same reason.
    public static class String extends ColumnData {
        protected java.lang.String x;

        public String() {
            super();
        }

        public void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException {
            x = rs.getString(col);
            // A SQL NULL is read as the empty string, so a value loaded from JDBC is never null;
            // only setValue or the stream form can give null.
            if (x == null) x = "";
        }

        public int write(final JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException {
            stmt.setString(col, x);
            return x.length();
        }

        public int write(StringBuffer buff) {
            buff.append(x);
            return x.length();
        }

        /**
         * A flag byte comes first: 1 for null, 0 followed by the writeUTF text, or 2 followed by a
         * byte count and the UTF-8 bytes of text over writeUTF's 65535 encoded bytes. Read and
         * write must keep this layout.
         */
        public final void read(final DataInputStream dis) throws IOException {
            byte flag = dis.readByte();
            if (flag == 2) {
                byte[] utf8 = new byte[dis.readInt()];
                dis.readFully(utf8);
                x = new java.lang.String(utf8, StandardCharsets.UTF_8);
                return;
            }
            // Flag 1 is what writeBoolean(true) writes for null; any flag other than 0 and 2 is
            // also read as null.
            boolean isNull = flag != 0;
            x = isNull ? null : dis.readUTF();
        }

        public final void write(final DataOutputStream dos) throws IOException {
            boolean isNull = (x == null);
            // the length writeUTF would encode: 1 byte for chars 1 to 0x7F, 2 for 0 and up to 0x7FF, else 3
            long utfLength = 0;
            // The loop never runs for null, leaving 0, so null takes the flag path. For example,
            // 30000 chars of U+00E9 count 60000 and go through writeUTF, while 22000 chars of
            // U+20AC count 66000 and take the flag 2 form. A long keeps the sum exact even for
            // very long strings.
            for (int i = 0; !isNull && i < x.length(); i++) {
                char c = x.charAt(i);
                utfLength += c >= 0x800 ? 3 : (c == 0 || c >= 0x80) ? 2 : 1;
            }
            // writeUTF rejects text over 65535 encoded bytes, so longer text goes out as flag 2,
            // an int byte count and standard UTF-8 bytes. The byte count can differ from the
            // estimate: a surrogate pair takes 4 bytes in UTF-8 against 6 in writeUTF's count.
            if (utfLength > 65535) {
                byte[] utf8 = x.getBytes(StandardCharsets.UTF_8);
                dos.writeByte(2);
                dos.writeInt(utf8.length);
                dos.write(utf8);
                return;
            }
            // writeBoolean writes byte 1 for null and 0 otherwise, which are the flag values read
            // expects.
            dos.writeBoolean(isNull);
            if (!isNull)
                dos.writeUTF(x);
        }

        public final java.lang.String getValue() {
            return x;
        }

        public final void setValue(java.lang.String v) {
            x = v;
        }
    }

    // Differs from String only on the JDBC side, where the bridge reads and binds the text; the
    // stream and StringBuffer forms are inherited unchanged.
    public static final class LongString extends ColumnData.String {
        public LongString() {
            super();
        }

        public void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException {
            x = bridge.getLongString(rs, col);
            // As in String, a SQL NULL becomes the empty string.
            if (x == null) x = "";
        }

        public int write(final JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException {
            bridge.setLongString(stmt, col, x);
            return x.length();
        }
    }

    // Holds a java.sql.Timestamp; its stream form is the epoch milliseconds as one long.
    public static final class Timestamp extends ColumnData {
        private java.sql.Timestamp x;

        public Timestamp() {
            super();
        }

        public void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException {
            x = rs.getTimestamp(col);
        }

        public int write(final JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException {
            stmt.setTimestamp(col, x);
            return 20;
        }

        public int write(StringBuffer buff) {
            buff.append(BaseDB.toTSEscapeFormat(x));
            return 20;
        }

        public void read(final DataInputStream dis) throws IOException {
            // Only milliseconds survive the stream round trip, because write uses getTime and read
            // uses the long constructor, so any finer nanoseconds are dropped.
            x = new java.sql.Timestamp(dis.readLong());
        }

        public void write(final DataOutputStream dos) throws IOException {
            dos.writeLong(x.getTime());
        }
    }

    // Holds raw bytes; its stream form is an int length followed by exactly that many bytes.
    public static final class Blob extends ColumnData {
        private byte[] x;

        public Blob() {
            super();
        }

        public void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException {
            // A SQL NULL is stored as an empty array, as String stores it as "".
            x = rs.getBytes(col);
            if (x == null) x = new byte[0];
        }

        public int write(final JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException {
            // The bytes are bound as a stream of their exact length; after a NULL read, this binds
            // a zero-length stream.
            stmt.setBinaryStream(col, new ByteArrayInputStream(x), x.length);
            return x.length;
        }

        public int write(StringBuffer buff) {
            // Blobs have no text form, so building text from a row that has a blob column throws
            // here.
            throw new UnsupportedOperationException("Writing binary data to buffer not supported");
        }

        public void read(final DataInputStream dis) throws IOException {
            int size = dis.readInt();
            x = new byte[size];
            dis.readFully(x);
        }

        public void write(final DataOutputStream dos) throws IOException {
            dos.writeInt(x.length);
            dos.write(x);
        }
    }

    public static final class Boolean extends ColumnData {
        private boolean x;

        public Boolean() {
            super();
        }

        /**
         * Any stored text other than "1", including NULL, reads as false.
         */
        public void read(final JdbcBridge bridge, ResultSet rs, int col) throws SQLException {
            // booleans are stored as the strings "1" and "0"
            x = "1".equals(rs.getString(col));
        }

        public int write(final JdbcBridge bridge, PreparedStatement stmt, int col) throws SQLException {
            stmt.setString(col, x ? "1" : "0");
            return 1;
        }

        public int write(StringBuffer buff) {
            buff.append(x ? "1" : "0");
            return 1;
        }

        public void read(final DataInputStream dis) throws IOException {
            // The stream form is a single boolean byte, unlike the "1" and "0" text used on the
            // JDBC side.
            x = dis.readBoolean();
        }

        public void write(final DataOutputStream dos) throws IOException {
            dos.writeBoolean(x);
        }
    }
}
