/*
 * Ordered run of filters: doFilter invokes the next one, reset rewinds to the first.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

public interface IFileContentFilterChain
{
    public void doFilter(final StringBuffer content, final IFileContentTransformationContext context) throws FileFilterException ;

    public void reset() ;
}
