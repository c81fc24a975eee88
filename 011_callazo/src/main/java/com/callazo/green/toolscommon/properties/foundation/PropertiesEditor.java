package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.List;

public interface PropertiesEditor<EF extends EditorField> {
    public ErrorLevel getMostSevereError();

    public void errorStatusChanged();

    public void add(EF editorField);

    /**
     * Notifications run either on the event queue or on the notifying thread, depending on how the
     * observer was registered.
     */
    public interface PropertiesEditorObserver {
        public void notificationErrorStatusChanged(ErrorLevel mostSevereError);

        public void notificationBusyStatusChanged(boolean reallyBusy);
    }

    /**
     * Adds the PropertiesEditorObserver to the observer list.
     *
     * @param observer     The PropertiesEditorObserver to add to the observers.
     * @param inEventQueue If true, the event will be fired in the swing event queue.  If false, the event will run
     *                     on whatever thread notifyObservers() is called from.
     */
    public void addPropertiesEditorObserver(PropertiesEditorObserver observer, boolean inEventQueue);

    public void removePropertiesEditorObserver(PropertiesEditorObserver observer);

    public void cleanup();

    public boolean isEnabled();

    public List<EF> getEditorFields();

    /**
     * Sort of a broadcast version of PropertiesEditorField.setBusy(). This is for when you need to do something
     * async and want to communicate to the UI, but don't want to set the busy state at the field level.  If you
     * try to use the field versiion of setBusy() here, you'll end up doing stupid and brutal things with
     * other peoples' UI.
     *
     * @param isBusy Whether or not busy state is to be turned on or off.  If you call with a true, make
     *               sure that you eventually call with a false.  Otherwise, you'll have inputs locked
     *               down forever.
     */
    public void setBusy(boolean isBusy);

    /**
     * @return True if we have more isBusy() == true calls than we've got isBusy() == false calls.
     */
    public boolean isBusy();
}
