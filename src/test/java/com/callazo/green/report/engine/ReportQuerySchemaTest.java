package com.callazo.green.report.engine;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callazo.green.common.XmlSchemaValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * The shipped query.xsd, used the way ReportManager validates a query: the report namespace mapped
 * to the local schema file.
 */
public class ReportQuerySchemaTest {
    /**
     * The default namespace is the report namespace, which is the one mapped to the local schema
     * file.
     */
    private static final String NS = "xmlns='http://www.callazo.com/report' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";

    private static boolean validate(String query) throws Exception {
        // new File(URI) accepts only a file: URI, so the schema must be on the file system, not
        // inside a jar.
        File schema = new File(ReportQuerySchemaTest.class.getResource("/xmlfiles/schemas/report/query.xsd").toURI());
        XmlSchemaValidator validator = new XmlSchemaValidator();
        validator.setSchemaLocs(Collections.singletonMap("http://www.callazo.com/report", schema));
        return validator.validateWithSAXParsing(new ByteArrayInputStream(query.getBytes("UTF-8")));
    }

    @Test
    public void treesThenOneRequestIsValid() throws Exception {
        // A second tree may opt out with must-understand='false', and max-count follows select.
        assertTrue(validate("<query " + NS + "><tree>geographic</tree><tree must-understand='false'>network</tree>"
                            + "<get-equipment><select><field>display-name</field></select><max-count>5</max-count></get-equipment></query>"));
    }

    @Test
    public void queryWithoutTreeIsMalformed() throws Exception {
        assertRefused("<query " + NS + "><get-alarms/></query>");
    }

    @Test
    public void unknownRequestIsMalformed() throws Exception {
        assertRefused("<query " + NS + "><tree>geographic</tree><get-weather/></query>");
    }

    @Test
    public void twoRequestsAreMalformed() throws Exception {
        assertRefused("<query " + NS + "><tree>geographic</tree><get-alarms/><get-device/></query>");
    }

    private static void assertRefused(String query) throws Exception {
        // A false return also reaches fail(); only the validation exception counts as a refusal.
        try {
            validate(query);
            fail("schema accepted " + query);
        } catch (XmlSchemaValidator.SchemaValidationException expected) {
        }
    }
}
