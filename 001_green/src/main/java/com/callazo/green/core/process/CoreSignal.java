package com.callazo.green.core.process;

/**
 * This class provides a simple signalling mechanism between
 * cooperating threads, and is intended to be used to "send"
 * asynchronous events (such as ^C from a user) to an application.
 *
 * The standard signal denominations are defined as static integers
 * in this class.  Additionally, individual signals may have a parameter
 * which provides further information about the signal.
 */
public class CoreSignal {
	/**
	 * Signal numbers start at 1; getName maps any number outside 1..4 to "???", so adding a
	 * constant means adding a case there too.
	 */
	public static final int SIGINT = 1;
	public static final int SIGKILL= 2;
	public static final int SIGQUIT= 3;
	public static final int SIGCHILD=4;

	private int    number;
	private Object parameter;

	/**
	 * Constructor specifying the signal number.
	 * @param number Number/identifier for this signal (standard values are defined in this class)
	 */
	public CoreSignal(int number) {
		this.number = number;
	}

	/**
	 * Constructor specifying the signal number and an parameter.
	 * @param number Number/identifier for this signal (standard values are defined in this class)
	 * @param parameter Additional information for this signal
	 */
	public CoreSignal(int number, Object parameter) {
		this.number = number;
		this.parameter = parameter;
	}

	/**
	 * Returns the signal number/identifier.
	 * @return The integer signal number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Returns the signal parameter.
	 * @return An object (or null), whose class depends on the signal.
	 */
	public Object getParameter() {
		return parameter;
	}

	public String toString() {
		// A null parameter prints the bare name, e.g. "SIGINT"; otherwise the parameter's toString
		// is appended, e.g. "SIGINT(abc)".
		return (parameter == null) ? getName() : getName() + "(" + parameter.toString() + ")";
	}

	public String getName() {
		switch (number) {
			case SIGINT   : return "SIGINT";
			case SIGKILL  : return "SIGKILL";
			case SIGQUIT  : return "SIGQUIT";
			case SIGCHILD : return "SIGCHILD";
		}
		return "???";
	}
}
