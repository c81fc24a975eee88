package com.callazo.green.common.foundation.tipofday;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the tips for the Tip of the Day dialog and hands out the next or previous tip.
 *
 * Typically the call should be as follows:
 * <pre>
 * TipOfTheDay tipOfTheDay = new TipOfTheDay(tipsFile, tipInfoInteraction, tipFactory);
 *
 * if(tipOfTheDay.getTipInfoInteraction().isEnabledAtStartup()){
 *     System.out.println("The tip of the day is enabled");
 * }
 * </pre>
 */
public class TipOfTheDay {
    private File tipFile;
    
    private TipInfoInteraction tipInfoInteraction;

    private TipOfTheDayReaderWriter.TipFactory tipFactory;

    private List<TipInfo> orderedTips = new ArrayList<TipInfo>();

    private boolean hasLoaded;

    /**
     * Constructs a TipOfTheDay that reads the contents of the given tip file and constructs the
     * appropriate tip info objects
     * @param tipFile                           The binary tip file that will be read
     * @param tipInfoInteraction                           The entity that talks with the user and implements the UI.
     *                                          This allows this instance to be UI agnostic!
     * @param tipFactory                        The factory used to create the appropriate TipInfo objects
     *                                          As tips are being read.
     */
    public TipOfTheDay(File tipFile, TipInfoInteraction tipInfoInteraction,
                       TipOfTheDayReaderWriter.TipFactory tipFactory) {
        this.tipFile            = tipFile;
        this.tipInfoInteraction = tipInfoInteraction;
        this.tipFactory         = tipFactory;

        // This only reads the tip file when startup display is enabled. Otherwise forceLoad must
        // be called before next or previous return anything.
        load(false);
    }

    /**
     * @return The tip information for what can be asked from the Tip of the Day dialog
     */
    public TipInfoInteraction getTipInfoInteraction() {
        return tipInfoInteraction;
    }

    /**
     * Forces the Tip of the day to read and parse the tip file regardless of user settings, unless it has
     * already been loaded.
     */
    public void forceLoad(){
        load(true);
    }

    /**
     * Loads the user's preference of whether or not the tip file should be read. If the user indicates the
     * tip file should be opened, then the tip file will be parsed now. This keeps the tip file from being
     * constantly parsed.
     *
     * @param forceLoad        Force the loading of the tip file (even though the user may have asked not to show)
     */
    private void load(boolean forceLoad) {
        // Once a load succeeds it is never retried, even when the file held no tips.
        if (hasLoaded) {
            // The tip file is only loaded once.
            return;
        }

        boolean isEnabledAtStartup = tipInfoInteraction.isEnabledAtStartup();
        if (!forceLoad && (!isEnabledAtStartup)) {
            // Short circuit if the tip is disabled and the user didn't ask to force the loading of the tip file
            return;
        }

        // A file that fails to read leaves an empty list and no exception.
        orderedTips = TipOfTheDayReaderWriter.readTipFile(tipFile, tipFactory);
        hasLoaded   = true;
    }

    /**
     * Returns the next tip. The index of the tip is saved as the last used. If the current tip is
     * the last in the list then the first is given back.
     *
     * @return The next tip. Or null if there are no tips.
     */
    public TipInfo next() {
        if (orderedTips.size() == 0) return null;

        int lastTipIndex = tipInfoInteraction.getLastTipIndex();
        // This wraps to 0. It also corrects a stored index that is past the end after the tip
        // count shrinks.
        if (lastTipIndex + 1 >= orderedTips.size()) {
            lastTipIndex = 0;
        }
        else {
            ++lastTipIndex;
        }

        // Remember the index of the tip being returned
        tipInfoInteraction.setLastTipIndex(lastTipIndex);
        // A negative stored index below -1 makes get throw.
        return orderedTips.get(lastTipIndex);
    }

    /**
     * Returns the previous tip. If the current tip is the first in the list then the last is returned.
     *
     * @return The previous tip. Or null if there are no tips.
     */
    public TipInfo previous() {
        if (orderedTips.size() == 0) return null;

        int lastTipIndex = tipInfoInteraction.getLastTipIndex();
        // This wraps to the last tip. The -1 default and negative values also land there.
        if (lastTipIndex <= 0) {
            lastTipIndex = (orderedTips.size() - 1);
        }
        else {
            --lastTipIndex;
        }
        tipInfoInteraction.setLastTipIndex(lastTipIndex);
        return orderedTips.get(lastTipIndex);
    }


    /**
     * Tips need to be gettable and the user needs to be able to get them so part of the TipOfTheDay
     * considers itself an interaction between the UI and the implementation of tips. None of the methods
     * require that TipInfo be a visually constructed object. Instead all that is required is some logic
     * to get at the raw data of preference information.
     */
    public static interface TipInfoInteraction {
        /**
         * Indicates if the tip of the day should be viewable when the application starts
         *
         * @return True if the tip of the day should be viewable at application startup
         */
        public boolean isEnabledAtStartup();

        /**
         * Sets if this tip should be enabled.
         * @param enabled sets if the tip of the day is allowed to show up at startup of the application
         */
        public void setEnabledAtStartup(boolean enabled);

        /**
         * Returns the index of the last used tip
         *
         * @return The index of the last used tip
         */
        public int getLastTipIndex();

        /**
         * Sets, or saves, the last tip index. TipOfTheDay will use this information for retrieving tips.
         *
         * @param lastTipIndex The index that will be saved for the next retrieval
         */
        public void setLastTipIndex(int lastTipIndex);
    }
}
