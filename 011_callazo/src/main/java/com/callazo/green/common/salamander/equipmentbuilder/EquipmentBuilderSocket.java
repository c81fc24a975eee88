/*
 * Client side of a text connection to the equipment builder server. connect must be called first:
 * it opens the socket, builds the line reader, the writer and the buffered streams over it, and
 * performs the CONNECT/READY handshake. sendString, readString and request rely on those streams
 * and log each line through the EBServerLogger.
 */
package com.callazo.green.common.salamander.equipmentbuilder;

import com.callazo.green.common.CJTimer;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EBServerLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class EquipmentBuilderSocket implements EquipmentBuilderServerMessages {

	private String host;
	private int port;
	protected Socket socket;
	protected PrintWriter writer;
	protected BufferedReader reader;
	protected BufferedInputStream bufferedInputStream;
	protected BufferedOutputStream bufferedOutputStream;
	private EBServerLogger logger; 

	public EquipmentBuilderSocket(String host, int port, EBServerLogger logger) {

		this.logger = logger;

		setHost(host);
		setPort(port);
	}
	
	public boolean connect() throws Exception {
		// Uses a 30000 ms default, which bounds both the connection retries and the wait for the
		// handshake reply.
		return connect(30000);
	}
	
	public boolean connect(int timeout) throws Exception {
		boolean didConnect = false;

		socket = createSocket(timeout);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		writer = new PrintWriter(socket.getOutputStream());
		bufferedInputStream = new BufferedInputStream(socket.getInputStream());
		bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
		// The read timeout applies only to the handshake, so a silent server makes request throw
		// instead of blocking; the timeout is then reset so later reads wait indefinitely.
		setTimeout(timeout);
		String response = request(CONNECT_REQUEST);
		// 0 means no read timeout
		setTimeout(0);

		if (READY_RESPONSE.equalsIgnoreCase(response)) {
			didConnect = true;
		} else {
			// Any reply other than READY, including null at end of stream, closes the connection
			// and returns false.
			close();
		}

		return didConnect;		
	}
	
	public Socket createSocket(int timeout) throws Exception {
		InetAddress ipAddress;
		socket = null;
		CJTimer timer = new CJTimer(timeout);
		// Retries every 100 ms, waiting before each attempt, and treats an IOException from lookup
		// or connect as a reason to try again until the timer expires.
		while ((socket == null) && !timer.expired()) {
			Thread.sleep(100L);
			try {
				ipAddress = InetAddress.getByName(getHost());
				socket = new Socket(ipAddress, getPort());
			} catch (IOException e) {
			}
		}
		
		if (socket == null)
			throw new Exception("Can't create socket.  Connection timeout.");
		
		return (socket);
	}
	
	public void close() throws IOException {
		socket.close();
		writer.close();
		reader.close();
		bufferedInputStream.close();
		bufferedOutputStream.close();
	}
	
	public void setKeepAlive(boolean keepAlive) throws Exception {
		socket.setKeepAlive(keepAlive);
	}
	
	public void setTimeout(int timeout) throws Exception {
		socket.setSoTimeout(timeout);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void sendString(String string) {
		writer.println(string);
		writer.flush();
		logger.logMessage("send = " + string);
	}

	public String readString() throws IOException {
		// Returns null once the server has closed the connection.
		String read = reader.readLine();
		logger.logMessage("read = " + read);
		return read;
	}
	
	public String waitForResponse() throws IOException {
		return readString();
	}
	
	public String request(String request) throws IOException {
		sendString(request);
		return waitForResponse();
	}

}
