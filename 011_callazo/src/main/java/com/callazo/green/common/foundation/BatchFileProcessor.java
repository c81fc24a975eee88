package com.callazo.green.common.foundation;

import java.io.File;
import java.util.List;

/**
 * The terms in which a batch of files being processed is reported to a user interface: the
 * result of each file, and the interaction that is told of the progress.
 */
public class BatchFileProcessor
{
    /**
     * What processingFileComplete reports for one file; complete then hands the files over grouped
     * by these outcomes.
     */
    public enum Result
    {
        Success,
        Failure,
        NotProcessed
    }

    /**
     * A file of the batch, with the optional text its processing gave.
     */
    public static class ProccessedFileInfo
    {
        public final File file;
        public final String optionalInfo;

        public ProccessedFileInfo(File file, String optionalInfo)
        {
            this.file = file;
            this.optionalInfo = optionalInfo;
        }
    }

    public interface UIInteraction
    {
        void starting();

        void fileCount(int fileCount);

        void reportProgress(File currentlyProcessingFile, int percentageCompleteInt);

        void processingFileComplete(File processedFile, String optionalInfo, Result result);

        /**
         * The three lists split the batch by outcome, in this order: successfully processed, not
         * processed, errors.
         */
        void complete(List<ProccessedFileInfo> successfullyProcessedFiles, List<ProccessedFileInfo> notProcessedFiles, List<ProccessedFileInfo> errors);
    }
}
