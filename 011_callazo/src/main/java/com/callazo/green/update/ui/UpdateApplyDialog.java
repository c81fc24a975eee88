package com.callazo.green.update.ui;

public interface UpdateApplyDialog {
    /**
     * Returns true if and only if the user pressed the 'apply' button
     * to close the dialog.
     * @return true if and only if the user pressed the 'apply' button
     * to close the dialog.
     */
    boolean show();

    /**
     * Passing true lets the dialog skip checks that the caller has already done.
     */
    boolean show(boolean alreadyValidated);

    interface UpdateInteraction {
        /**
         * Returning false is expected to cancel the apply. The flag tells whether the update is
         * being staged for restart.
         */
        boolean aboutToApplyUpdate(boolean forRestart);
    }
}
