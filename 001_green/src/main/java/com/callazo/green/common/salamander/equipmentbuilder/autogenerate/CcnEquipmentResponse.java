/*
 * Parses the one-line XML result the equipment builder server returns after a render into flat
 * fields that CcnEquipmentBuilder.render passes to its observer. Parsing never throws to the
 * caller; a bad reply yields a response marked as unsuccessful.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.SalamanderUtility;

import org.dom4j.Element;

public class CcnEquipmentResponse {
    /**
     * Shared by all instances; used for error logging when parsing fails and, when general tracing
     * is on, for a success message.
     */
    private static final CJTrace trace = new CJTrace(CcnEquipmentResponse.class);
    private boolean renderSuccessful;
    private String logicFullPath;
    private boolean isLogicGenerated;
    private String viewFullPath;
    private boolean isViewGenerated;
    private boolean isGeneric;

    /**
     * Reads six properties from the parsed element; if anything throws, the fields read before the
     * failure are kept, renderSuccessful is forced to false and the raw string is traced with the
     * error.
     */
    public static CcnEquipmentResponse loadResponseString(String responseAsString){
        CcnEquipmentResponse response = new CcnEquipmentResponse();

        try {
            Element responseElement = SalamanderUtility.loadXMLDocument(responseAsString);

            response.setLogicFullPath(SalamanderUtility.readPropertyAsString(responseElement, "logic-path"));
            response.setLogicGenerated(SalamanderUtility.readPropertyAsBoolean(responseElement, "make-dot-logic"));
            response.setViewFullPath(SalamanderUtility.readPropertyAsString(responseElement, "view-path"));
            response.setViewGenerated(SalamanderUtility.readPropertyAsBoolean(responseElement, "view"));
            response.setGeneric(SalamanderUtility.readPropertyAsBoolean(responseElement, "is-generic"));
            // Read last because setRenderSuccessful logs logicFullPath, which is already filled in
            // by this point.
            response.setRenderSuccessful(SalamanderUtility.readPropertyAsBoolean(responseElement, "render-success"));
        }catch (Exception e){
            response.setRenderSuccessful(false);
            trace.error("Failed to process response string " + responseAsString, e);
        }

        return response;
    }

    public boolean isRenderSuccessful() {
        return renderSuccessful;
    }

    /**
     * On success with general tracing on, it logs whatever logicFullPath holds at the moment it is
     * called, so the order of setter calls decides what path appears in the log.
     */
    public void setRenderSuccessful(boolean renderSuccessful) {
        this.renderSuccessful = renderSuccessful;
        if (renderSuccessful && trace.general)
            trace.info("Successfully rendered logic " + logicFullPath);
    }

    public String getLogicFullPath() {
        return logicFullPath;
    }

    public void setLogicFullPath(String logicFullPath) {
        this.logicFullPath = logicFullPath;
    }

    public boolean isLogicGenerated() {
        return isLogicGenerated;
    }

    public void setLogicGenerated(boolean logicGenerated) {
        isLogicGenerated = logicGenerated;
    }

    public String getViewFullPath() {
        return viewFullPath;
    }

    public void setViewFullPath(String viewFullPath) {
        this.viewFullPath = viewFullPath;
    }

    public boolean isViewGenerated() {
        return isViewGenerated;
    }

    public void setViewGenerated(boolean viewGenerated) {
        isViewGenerated = viewGenerated;
    }

    public boolean isGeneric() {
        return isGeneric;
    }

    public void setGeneric(boolean generic) {
        isGeneric = generic;
    }
}
