/*
 * Declares what each logic renderer offers: creating, opening and renaming control programs,
 * pulling preview images out of equipment files, building symbol localizers and setting
 * permissions on a control program. Renderers are obtained from LogicRendererProvider, which asks
 * a LogicRendererFactory to create them. Opening from a File declares the checked
 * SalEquipmentException, while opening from an InputStream declares none.
 */
package com.callazo.salamander.api.logic;

import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;

import java.io.File;
import java.io.InputStream;

/*
 * Represents methods to be usable by all renderer implementations.
 */
public interface LogicRendererAPI {

    /**
     * The EmptyMethod suppression keeps the inspection quiet about this declaration and about
     * shutdown.
     */
    @SuppressWarnings("EmptyMethod")
    void initialize();

    void setCurrentControlProgram(ControlProgramDescriptor currentControlProgram);

    ControlProgramDescriptor createNewControlProgram();

    ControlProgramDescriptor createNewControlProgram(final String referenceTag, final String description);

    ControlProgramDescriptor openControlProgram(final File eqFile) throws SalEquipmentException;

    ControlProgramDescriptor openControlProgram(final InputStream eqData);

    File extractPreviewImage(final File eqFile, final File thumbFile) throws Exception;

    SymbolLocalizer createSymbolLocalizer();

    @SuppressWarnings("EmptyMethod")
    void shutdown();

    void renameEquipment(File eqFile, File outputFile) throws Exception;

    /**
     * This overload takes logic and graphics strings plus separate viewing, editing and download
     * flags; the other takes basic and advanced editor strings and only the download flag.
     */
    void setPermissions(ControlProgramDescriptor controlProgram, String logic, String graphics, boolean allInternal, boolean forDownload,

                        boolean logicViewing, boolean logicEditing, boolean isBACviewApp, boolean downloadAsSecureRead);

    void setPermissions(ControlProgramDescriptor controlProgram, String basicEditor, String advancedEditor, boolean forDownload);
} // LogicRendererAPI //
