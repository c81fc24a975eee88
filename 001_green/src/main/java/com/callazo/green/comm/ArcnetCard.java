package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

/**
 * JNI Interface for PCM-20 Arcnet Cards.
 *
 * The underlying libraries are pcm20_wnt for Windows NT/2000/XP and pcm20_w98
 * for Windows 95/98/ME.
 */
public class ArcnetCard
{
    private final static CJTrace trace = new CJTrace(ArcnetCard.class);

    private final static int PCM20_WNT = 0;
    private final static int PCM20_W98 = 1;
    private final static int INVALID = -1;

    private static int libraryType;

    /**
     * The library choice is fixed once per class load from the os.name property. Any other OS
     * gives INVALID, which loadLibrary and shutdown reject.
     */
    static
    {
        // A missing os.name property would make the equals calls below throw while the class is
        // being initialized.
        String thisOS = System.getProperty("os.name");

        if (thisOS.equals("Windows NT") || thisOS.equals("Windows 2000") || thisOS.equals("Windows XP"))
            libraryType = PCM20_WNT;
        else if (thisOS.equals("Windows 95") || thisOS.equals("Windows 98") || thisOS.equals("Windows ME"))
            libraryType = PCM20_W98;
        else
            libraryType = INVALID;
    }

    /**
     * public static JNI interface to connect to the ARCNET card.
     *
     * @param nodeNumber of the ARCNet card that you would like to connect to
     * @return handle to the arcnet card, or -1 on failure
     */
    public native static long ConnectToCard(int nodeNumber);

    /**
     * public static JNI interface to send a message to the ARCNET card.
     *
     * @param nodeNumber of the ARCNet card that you would like to send to
     * @param handle		Arcnet handle to the specified node number
     * @param message		byte buffer to be sent in the message
     * @return number of bytes actually sent.. Should be the same as the length of the message buffer
     */
    public native static int SendMessage(int nodeNumber, long handle, byte message[]);

    /**
     * Disconnect from the Arcnet card.
     *
     * @param handle Arcnet handle to disconnect
     * @return error message or zero length string if no error
     */
    public native static String DisconnectCard(long handle);

    /**
     * public static JNI interface to receive a message from the Arcnet Card.
     *
     * @param handle    Arcnet handle to the specified node number
     * @param message  byte buffer to receive the message into
     */
    public native static int ReceiveMessage(long handle, byte message[]);

    /**
     * public static JNI interface to register the receive wakeup for the Arcnet card.
     *
     * @param handle    Arcnet handle to the specified node number
     */
    public native static void SetReceiveWakeup(long handle);

    /**
     * public static JNI interface to release the receive wakeup for the Arcnet card.
     *
     * @param handle    Arcnet handle to the specified node number
     */
    public native static void ReleaseReceiveWakeup(long handle);

    /**
     * Load library for communicating with the Arcnet Card using PCM20 cards.
     *
     * @throws CommException if the OS is not supported or the library cannot be loaded.
     */
    private static void loadLibrary() throws CommException
    {
        try
        {
            // loadLibrary runs on every initializeCard call; repeated System.loadLibrary calls for
            // the same library in the same class loader are allowed.
            if (libraryType == PCM20_WNT)
            {
                System.loadLibrary("pcm20_wnt");
            }
            else if (libraryType == PCM20_W98)
            {
                System.loadLibrary("pcm20_w98");
            }
            else
            {
                String msg = "The installed Arcnet card is not supported in this OS.";

                if (trace.general) trace.error(msg);
                CommEnvironment.logError(4018, msg);
                // Error code 105 means an unsupported OS; 103 and 104 mean the library could not
                // be linked or loading was denied.
                throw new CommException(msg, CommException.INVALID_OS);
            }
        }
        catch (UnsatisfiedLinkError ule)
        {
            String msg = "Required .dll library does not exists: " + ule;
            CommEnvironment.logError(4018, msg);
            throw new CommException(msg, CommException.LIBRARY_NOT_FOUND);
        }
        catch (SecurityException se)
        {
            String msg = "Unable to load required .dll library: " + se;
            CommEnvironment.logError(4018, msg);
            throw new CommException(msg, CommException.CANNOT_LOAD_LIBRARY);
        }
    }

    /**
     * Initialize the Arcnet card.
     *
     * @param nodeNumber of the Arcnet node you are connecting to.
     * @return handle to the Arcnet card.
     * @throws CommException is unable to initialize the arcnet card.
     */
    public static long initializeCard(int nodeNumber) throws CommException
    {
        // The native library must be loaded before any native method is called, or an
        // UnsatisfiedLinkError follows.
        loadLibrary();
        // Connect the ARCNET device
        long handle = ConnectToCard(nodeNumber);

        // A handle of -1 is the native failure value.
        if (handle == -1)
        {
            String msg = "Unable to initialize the Arcnet card.";

            if (trace.general) trace.error(msg);
            CommEnvironment.logError(4018, msg);
            throw new CommException(msg, CommException.CANNOT_CONNECT);
        }

        if (trace.detail) trace.info("Successfully initialized the Arcnet card.");

        // The receive wakeup is registered only for the Windows 9x library. shutdown releases it
        // under the same condition, so the two must stay paired.
        if (libraryType == PCM20_W98)
        {
            SetReceiveWakeup(handle);
        }
        return handle;
    }

    /**
     * Shutdown the arcnet connections. This includes card.
     * @throws CommException is the arcnet sub system was never properly initialized
     */
    public static void shutdown(long handle) throws CommException
    {
        // This also stops native calls from being made when no library could have been loaded.
        if (libraryType == INVALID) throw new CommException("Can not shutdown due to invalid arcnet card.",
                                                            CommException.INVALID_OS);

        if (libraryType == PCM20_W98)
        {
            ReleaseReceiveWakeup(handle);
        }

        // Disconnect the ARCNET device;
        String resultString = DisconnectCard(handle);

        // The native side reports success as an empty string. A null return would throw here.
        if (resultString.length() != 0)
        {
            if (trace.general) trace.error(resultString);
            CommEnvironment.logError(4018, resultString);
            throw new CommException(resultString, CommException.CANNOT_CONNECT);
        }
    }
}
