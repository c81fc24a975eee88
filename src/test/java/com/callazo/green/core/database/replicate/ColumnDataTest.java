package com.callazo.green.core.database.replicate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ColumnDataTest {
    @Test
    public void longTextOverWriteUtfLimitIsWrittenAndReadBack() throws Exception {
        char[] text = new char[70000];
        Arrays.fill(text, 'a');
        ColumnData.LongString out = new ColumnData.LongString();
        out.setValue(new String(text));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.write(new DataOutputStream(bytes));

        ColumnData.LongString in = new ColumnData.LongString();
        in.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(new String(text), in.getValue());
    }
}
