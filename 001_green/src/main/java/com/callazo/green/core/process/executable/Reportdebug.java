package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Report Debugging - allows you to log query statements, and report data
 *
 */
public class Reportdebug extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();


    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_COMMANDS;
        info.description = "Allows the data, query, or meta data of a running report to be dumped to a file or console";
        info.usage = "Reportdebug [clear|off|data|meta|query|pdf] [filename|stdout]";
    }

    /**
     * One capture slot per trace kind; a null contentStream means that kind is not traced.
     */
    private static class CaptureData {
        public OutputStream contentStream;
        public String fileName;
    }

    private static int RESULTS_INDEX = 0;
    private static int QUERY_INDEX = 1;
    private static int META_INDEX = 2;
    private static int PDF_INDEX = 3;

    /**
     * Indexed by the *_INDEX constants, so entry order must match them; slots are shared by every
     * caller in the process.
     */
    static CaptureData[] captureTable = {new CaptureData(), new CaptureData(), new CaptureData(), new CaptureData()};

    /**
     * Returns the command info
     *
     * @return CoreProcInfo for the command
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

	/**
	 * Obtain trace stream for results.
	 * Can return null, in which case the user does not want results data traced.
	 * 
	 * @return stream contents of query results should be written or null
	 */
	public static OutputStream getResultsOutputStream(){
		// Callers must check for null before writing.
		return captureTable[RESULTS_INDEX].contentStream;
	}
	
	/**
	 * Obtain trace stream for query statements.
	 * Can return null, in which case user does not want query traced
	 * 
	 * @return stream which query statements should be written, or null.
	 */
	public static OutputStream getQueryOutputStream(){
		return captureTable[QUERY_INDEX].contentStream;
	}

	/**
	 * Obtain trace stream for meta data statements
	 * Can return null, in which case user does not want meta data traced
	 * 
	 * @return stream in which meta data statement should be written, or null
	 */
	public static OutputStream getMetaOutputStream(){
		return captureTable[META_INDEX].contentStream;
	}

	/**
	 * Obtain trace stream for PDF output.
	 * Can return null, in which case user does not want PDF data traced.
	 * 
	 * @return stream for which PDF payload should be written or null
	 */
	public static OutputStream getPDFOutputStream(){
		return captureTable[PDF_INDEX].contentStream;
	}

    /**
     * Run the Reportdebug command
     *
     * @return 0 for success, 2 for failure
     */
    @Override
    public int builtinMain() {
        try {
            // A missing subcommand becomes "", which setReportOptions treats as enabling every
            // trace to the console.
            String subcommand = nextStringArg("");
            subcommand = subcommand.toLowerCase();

            // All subcommands return 0, even unknown ones; only an exception gives 2.
            return setReportOptions(subcommand);
        } catch (Exception e) {
            stdout.println("Exception occured:" + e.toString());
            return CoreProcess.EXEC_ERROR;
        }

    }

    private int setReportOptions(String command) {
        int captureIndex = -1;

        if (command.equals("data")) {
            captureIndex = RESULTS_INDEX;
        } else {
            if (command.equals("query")) {
                captureIndex = QUERY_INDEX;
            } else {
                if (command.equals("meta")) {
                    captureIndex = META_INDEX;
                } else if (command.equalsIgnoreCase("PDF")) {
                    captureIndex = PDF_INDEX;
                }
            }
        }
        if (captureIndex != -1) {
			// Without a file argument the trace goes to the console.
			captureTable[captureIndex].fileName = nextStringArg("stdout");
			// The old stream is closed before the slot is reused so a file handle is not leaked.
			turnoff(captureTable[captureIndex].contentStream);

            if (captureTable[captureIndex].fileName.equalsIgnoreCase("stdout")) {
                captureTable[captureIndex].contentStream = System.out;
			} else {
				// If the file cannot be opened, the slot is cleared and the error is passed up so
				// the command reports failure.
				try {
					captureTable[captureIndex].contentStream = new FileOutputStream(captureTable[captureIndex].fileName);
				}
				catch (FileNotFoundException e) {
					captureTable[captureIndex].contentStream = null;
					captureTable[captureIndex].fileName = null;
					throw new RuntimeException(e);
				}
			}
		} else {
            // No subcommand: every slot, PDF included, is redirected to the console.
            if (command.equals("")) {
                for (int i = 0; i < captureTable.length; i++) {
                    turnoff(captureTable[i].contentStream);

                    captureTable[i].contentStream = System.out;
                    captureTable[i].fileName = "stdout";
                }
            } else {
                // Clear has no PDF option; the PDF slot is only reset by "off".
                if (command.equals("clear")) {
                    String clearWhat = nextStringArg("");
                    if (clearWhat.equals("data")) {
                        captureIndex = RESULTS_INDEX;
                    } else {
                        if (clearWhat.equals("query")) {
                            captureIndex = QUERY_INDEX;
                        } else {
                            if (clearWhat.equals("meta")) {
                                captureIndex = META_INDEX;
                            }
                        }
                    }
                    if (captureIndex != -1) {
                        // Closes and deletes the captured file; for a console slot nothing is
                        // deleted.
                        emptyOut(captureTable[captureIndex].contentStream, captureTable[captureIndex].fileName);
                        captureTable[captureIndex].contentStream = null;
                        captureTable[captureIndex].fileName = null;

                    } else {
                        stdout.println("Clear either the 'data', 'query', or 'meta'.");
                    }


                } else {
                    // Closes every file stream and stops all tracing.
                    if (command.equals("off")) {
                        for (int i = 0; i < captureTable.length; i++) {
                            turnoff(captureTable[i].contentStream);

                            captureTable[i].contentStream = null;
                            captureTable[i].fileName = null;
						}
					} else {
						stdout.print("Unknown reporttrace command [" + command + "]");
					}
				}
			}
		}
		return 0;
	}

    /**
     * System.out is never closed, since that would end console output for the whole process.
     */
    private void turnoff(OutputStream outputStream) {
        if (outputStream != null && outputStream != System.out) {
			try {
				outputStream.close();
			}
			catch (IOException e) {
			}
		}
	}

    /**
     * The file is deleted only when its own stream was open; null or console slots leave the disk
     * untouched.
     */
    private void emptyOut(OutputStream outputStream, String filename) {
        if (outputStream != null && outputStream != System.out) {
			try {
				outputStream.close();
			}
			catch (IOException e) {
			}
			File deleteMe = new File(filename);
			deleteMe.delete();
		}
	}
}
