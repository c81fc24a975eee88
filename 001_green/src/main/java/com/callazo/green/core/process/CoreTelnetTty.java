package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.net.Socket;

/**
 * CoreTelnetTty objects are specifically for terminals attached
 * through a telnet connection.
 * CoreTelnetTty objects are constructed from a Socket.
 *
 * CoreTelnetTty objects are combination input/output streams.
 */

public class CoreTelnetTty extends CoreTty {

    private static final CJTrace trace = new CJTrace(CoreTelnetTty.class);


    private Socket socket = null;

    /**
     * Constructor for TelnetTty.
     * @param s The connected telnet socket
     * @throws java.io.IOException
     */
    public CoreTelnetTty(Socket s) throws IOException {
        // The super constructor starts the input pump thread, so the pump may run before the names
        // and tty flags below are set.
        super(new CoreReader(s.getInputStream(), ""), new CoreWriter(s.getOutputStream(), "", CoreWriter.Type.ANSI));

        physicalReader.setName(this.toString() + ":telnet-reader");
        physicalWriter.setName(this.toString() + ":telnet-writer");

        physicalReader.setIsTty(true);
        physicalWriter.setIsTty(true);

        setName(getName() + "@" + s.getInetAddress());

        socket = s;
    }

    public String getSourceAddress() {
        // Throws NullPointerException if socket is null, which the null check in close allows for.
        return socket.getInetAddress().toString();
    }

    public void close() {
        // Marks the tty closed first so the pump loop stops after its current read; closing the
        // socket then ends that blocking read.
        super.close();

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) {
                if (trace.general)
                    trace.error(this.toString() + " socket.close() exception: " + ioe);
            }
        }
    }
}
