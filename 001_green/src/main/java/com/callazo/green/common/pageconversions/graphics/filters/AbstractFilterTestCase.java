/*
 * Base for filter tests; expectExceptionInitTest passes only if init rejects the given config with
 * FileFilterException, and fails the test if init returns normally.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import junit.framework.TestCase;

abstract class AbstractFilterTestCase extends TestCase
{
    AbstractFilterTestCase(final String theName)
    {
        super(theName);
    }

    void expectExceptionInitTest(final FileContentFilter filter, final FileContentFilterConfig config)
    {
        try
        {
            // Any exception other than FileFilterException propagates and errors the test.
            filter.init (config);
            fail("pattern must be provided as an initial parameter to " + filter.getClass ().getName ());
        }
        catch (FileFilterException e)
        {
            // pass
        }
    }

}
