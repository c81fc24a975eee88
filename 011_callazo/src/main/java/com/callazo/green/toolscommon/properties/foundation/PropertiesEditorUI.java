package com.callazo.green.toolscommon.properties.foundation;

/**
 * Interface that the UI forming a properties editor can implement to give access to the underlying properties editor.
 */
public interface PropertiesEditorUI<P extends PropertiesEditor> {
    /**
     * This gives a UI's callers access to its editor.
     */
    public P getEditor();
}
