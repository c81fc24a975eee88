package com.callazo.green.addonsupport.web.menus;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Menu entries built through MenuEntryFactory and Accelerators, whose beans come from the menus
 * package's Spring context.
 */
public class MenuEntryFactoryBeansTest {
    @Test
    public void entryWithAcceleratorAndNoAction() {
        // No action is set, so hasAction is false and getAction below must throw
        // IllegalStateException. Callers check hasAction first.
        MenuEntry entry = MenuEntryFactory.newEntry("energy").display("Energy report").accelerator(Accelerators.alt('E')).create();
        assertEquals("energy", entry.getKey());
        assertEquals("Energy report", entry.getDisplayText());
        assertTrue(entry.hasAccelerator());
        assertEquals('E', entry.getAccelerator().getKeyChar());
        assertEquals(Accelerator.Modifier.ALT, entry.getAccelerator().getModifier());
        assertFalse(entry.hasAction());
        try {
            entry.getAction();
            fail("an entry without action gave one");
        } catch (IllegalStateException expected) {
        }
    }
}
