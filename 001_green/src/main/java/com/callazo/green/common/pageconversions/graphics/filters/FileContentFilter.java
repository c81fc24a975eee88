/*
 * Contract for one filtering step: init configures it, and doFilter edits the buffer in place,
 * after which the shown implementations call chain.doFilter so later steps run. destroy releases
 * the step's state.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

public interface FileContentFilter
{

    public void init(final FileContentFilterConfig config) throws FileFilterException;
    public void destroy();
    public void doFilter(final StringBuffer content,
                         final IFileContentTransformationContext context,
                         final IFileContentFilterChain chain ) throws FileFilterException;

}
