package com.callazo.green.common;

/**
 * <p>This is the basic interface definition to allow a background task that might be long-lived to communicate to it's user-interface component.</p>
 * <p>The user interface component may have any functionality required to display progress updates (progress bar, scrolling text label etc.)</p>
 */
public interface LongOperationInteractionInterface extends CancelMechanism
{
    /**
     * <p>The long operation class will increase the maximum value of the progress reported by the steps parameter.</p>
     * <p>If the user-interface component is reporting progress as an integer percentage (0-100),
     * and the total supposed number of steps was 1200,
     * then a subsequent call of stepComplete() should indicate that 1/12% is complete.</p>
     * @param steps, the amount to increase the maximum count by.
     */
    void addSteps(int steps);
    /**
     * <p>The long operation class will call this method when a step of it's operation has completed.
     * <p>The user-interface component will probably then update progress, possibly as a callback to the original calling class on an event queue. 
     */
    void stepComplete();
    /**
     * <p>The long operation interface will call this method when the operation has completed, or stopped due to a fatal error.
     * <p>It may be necessary to delay this method to ensure that all events from this interface processed on an event queue have been processed
     * <p>before this method is processed.
     */
    void endingOperation();
}
