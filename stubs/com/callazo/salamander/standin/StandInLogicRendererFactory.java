/*
 * Stand-in for the outside logic renderer (the host behind LogicRendererFactory), not the real
 * thing. It serves every renderer type; it starts and shuts down, and refuses every control
 * program operation.
 */
package com.callazo.salamander.standin;

import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;
import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.LogicRendererFactory;
import com.callazo.salamander.api.logic.LogicRendererType;
import com.callazo.salamander.api.logic.SalEquipmentException;

import java.io.File;
import java.io.InputStream;

public class StandInLogicRendererFactory implements LogicRendererFactory {
    public boolean supports(LogicRendererType type) {
        return true;
    }

    public LogicRendererAPI createLogicRenderer() {
        return new Renderer();
    }

    private static UnsupportedOperationException notHere(String what) {
        return new UnsupportedOperationException(what + " needs the outside logic renderer, which this stand-in is not");
    }

    static class Renderer implements LogicRendererAPI {
        public void initialize() {
            // nothing to start
        }

        public void setCurrentControlProgram(ControlProgramDescriptor currentControlProgram) {
            throw notHere("setCurrentControlProgram");
        }

        public ControlProgramDescriptor createNewControlProgram() {
            throw notHere("createNewControlProgram");
        }

        public ControlProgramDescriptor createNewControlProgram(String referenceTag, String description) {
            throw notHere("createNewControlProgram");
        }

        public ControlProgramDescriptor openControlProgram(File eqFile) throws SalEquipmentException {
            throw notHere("openControlProgram");
        }

        public ControlProgramDescriptor openControlProgram(InputStream eqData) {
            throw notHere("openControlProgram");
        }

        public File extractPreviewImage(File eqFile, File thumbFile) throws Exception {
            throw notHere("extractPreviewImage");
        }

        public SymbolLocalizer createSymbolLocalizer() {
            throw notHere("createSymbolLocalizer");
        }

        public void shutdown() {
            // nothing to stop
        }

        public void renameEquipment(File eqFile, File outputFile) throws Exception {
            throw notHere("renameEquipment");
        }

        public void setPermissions(ControlProgramDescriptor controlProgram, String logic, String graphics, boolean allInternal, boolean forDownload, boolean logicViewing, boolean logicEditing, boolean isBACviewApp, boolean downloadAsSecureRead) {
            throw notHere("setPermissions");
        }

        public void setPermissions(ControlProgramDescriptor controlProgram, String basicEditor, String advancedEditor, boolean forDownload) {
            throw notHere("setPermissions");
        }
    }
}
