/*
 * Contract for data structs whose fields are read, written or bound by textual property path.
 */
package com.callazo.green.gcp.executor.datatypes;

public interface GQLAccessible {
    public void evalAndSet(String property, String newVal) throws Exception;
    public String eval(String property) throws Exception;
    public GQLAccessor getGQLAccessor (String property) throws Exception;
}
