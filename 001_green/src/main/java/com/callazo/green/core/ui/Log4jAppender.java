package com.callazo.green.core.ui;

import com.callazo.green.common.FileLogger;

import java.io.IOException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class is a simple wrapper on top of the
 * {@link com.callazo.green.common.FileLogger} class which allows the
 * convenience of using properties files to configure how logging is done.
 * This class by default writes to the weberrors log file, but this can be
 * overridden by the logName property for this class.
 */
public class Log4jAppender extends AppenderSkeleton {
	
	/**
	 * Stays null if activateOptions fails, and then append and close throw on it.
	 */
	FileLogger logger;
	String logName = "weberrors";
		
	/* (non-Javadoc)
	 * @see org.apache.log4j.spi.OptionHandler#activateOptions()
	 */
	public void activateOptions(){
		// Runs after logName has been set from the configuration, so the name must be set before
		// activation.
		try {
			logger = FileLogger.getLogger(logName);
		} catch (IOException e) {
			
			errorHandler.error("Could not initialize the FileLogger in Log4jAppender",
					e, ErrorCode.FILE_OPEN_FAILURE);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	protected void append(LoggingEvent event) {
		try
		{
			logger.println(this.layout.format(event));
			
			// When the layout leaves out the exception, its stack trace is written here line by
			// line.
			if(layout.ignoresThrowable()) {
				String[] s = event.getThrowableStrRep();
				if(s != null) {
					int len = s.length;
					for(int i = 0; i < len; i++) {
	                    logger.print(s[i]);
	                    logger.print(Layout.LINE_SEP);
	                }
				}
			}
		}
		catch(java.io.IOException e)
		{
			errorHandler.error("Failed to write to " + logName + " log.", e, ErrorCode.WRITE_FAILURE);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#close()
	 */
	public void close() {
		// Errors on close are deliberately ignored.
		try {
			//Close will handle any cleanup of the underlying log file.
			logger.close();
		} catch (IOException e) {
			//Do nothing in this case
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#requiresLayout()
	 */
	public boolean requiresLayout() {
		// append formats every event with the layout, so an appender without one cannot work.
		return true;
	}
		
	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}
}
