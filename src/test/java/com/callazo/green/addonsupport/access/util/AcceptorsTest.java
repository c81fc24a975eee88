package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.aspect.AlarmSource;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AcceptorsTest {

    /**
     * Builds an alarm source whose location has no parent and sort order 0. Only the name and the
     * potential flag vary.
     */
    private static AlarmSource alarmSource(final String name, final boolean potential) {
        return new AlarmSource() {
            public boolean isPotential() {
                return potential;
            }

            public String getCategoryReferenceName() {
                return "general";
            }

            public Location getLocation() {
                return new TestLocation(name, 0, null);
            }
        };
    }

    /**
     * TestLocation's reference name is its lower-cased display name, so "Fan" and "Zone_Temp" must
     * meet the lower-case names given, whether or not the source is potential.
     */
    @Test
    public void aspectByNameTakesOnlyTheNamedLocations() {
        AspectAcceptor<AlarmSource> acceptor = Acceptors.aspectByName(AlarmSource.class, "zone_temp", "fan");
        assertTrue(acceptor.accept(alarmSource("Fan", false)));
        assertTrue(acceptor.accept(alarmSource("Zone_Temp", true)));
        assertFalse(acceptor.accept(alarmSource("Damper", true)));
    }
}
