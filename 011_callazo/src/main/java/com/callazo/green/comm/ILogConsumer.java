package com.callazo.green.comm;

/**
 * Allows and external object to consume the log messages from the comm environment layer
 */
public interface ILogConsumer {
    /**
     * The errorNumber values are the codes passed by CommEnvironment.logError, such as 4016, 4017
     * and 4021.
     */
    public void logError(int errorNumber, String message);

    public void logInfo(int errorNumber, String message);

    public void fatalError(String message);

    /**
     * ex may be null; LogConsumerImpl then prints only the message.
     */
    public void writeBACnetDebugError(String message, Throwable ex);

    public void writeCMnetDebugError(String message, Throwable ex);

    public void writeCcnDebugError(String message, Throwable ex);

    /**
     * closes resources used by the consumne
     */
    public void closeFiles();
}
