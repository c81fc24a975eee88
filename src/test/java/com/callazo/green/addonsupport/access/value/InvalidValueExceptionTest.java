package com.callazo.green.addonsupport.access.value;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InvalidValueExceptionTest {
    /**
     * A message-only constructor yields one ErrorMessage whose toString is that message.
     */
    @Test
    public void messageBecomesTheOnlyError() {
        List<ErrorMessage> errors = new ReadOnlyException("Value is read only").getErrors();
        assertEquals(1, errors.size());
        assertEquals("Value is read only", errors.get(0).toString());
    }
}
