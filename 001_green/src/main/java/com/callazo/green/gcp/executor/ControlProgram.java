package com.callazo.green.gcp.executor;

/**
 * An interface to a unique and restorable control program.
 */
public interface ControlProgram
{
	// COLOR ERROR CONDITION COLOR CODES

	/** Indicates no error color (color code 0). */
	public static final int BLACK = 0;
	/** Indicates misplaced (orphaned) commander color (color code 1). */
	public static final int GRAY = 1;
	/** Indicates software error color (color code 2). */
	public static final int COOL_RED = 2;
	/** Indicates input missing or has bad value color (color code 3). */
	public static final int DARK_BLUE = 3;
	/** Indicates hardware error color (color code 4). */
	public static final int LIGHT_BLUE = 4;
	/** Indicates invalid structure or fatal configuration error color (color code 5). */
	public static final int GREEN = 5;
	/** Indicates mystery error color (color code 6). */
	public static final int FREE_COOL = 6;
	/** Indicates configuration error color (color code 7). */
	public static final int YELLOW = 7;
	/** Indicates low priority color (color code 8). */
	public static final int ORANGE = 8;
	/** Indicates high priority color (color code 9). */
	public static final int HEAT_RED = 9;
	/** Indicates not in use color (color code 10). */
	public static final int WHITE = 10;

	/**
	 * Executes the <code>ControlProgram</code> in the given environment. May throw an Exception if an error is detected not
	 * related to the logic being executed.
	 *
	 * @param cpexec a <code>ControlProgramExecutionEnvironment</code> implemented outside the <code>ControlProgram</code> class
	 * @throws Exception the pertinent Exception if an error occurs
	 */
	public void execute(ControlProgramExecutionEnvironment cpexec) throws Exception;

	/**
	 * Set values in the <code>ControlProgram</code> for the given microblock (microblock reference name followed by '/'
	 * followed by the property or parameter name).
	 *
	 * @param expression the string naming the microblock reference name followed by '/' followed by the microblock name and
	 *                       parameter or property name
	 * @param value the string containing the value to set (for property or parameter)
	 * @throws Exception the pertinent Exception if an error occurs
	 */
	public void evalAndSet(String expression, String value) throws Exception;

	/**
	 * Set values in the <code>ControlProgram</code> for the given microblock (microblock reference name followed by '/'
	 * followed by the property or parameter name).
	 *
	 * @param microblockName the string naming the microblock reference name
	 * @param expression the string containing the property or parameter name
	 * @param value the string containing the value to set (for property or parameter)
	 * @throws Exception the pertinent Exception if an error occurs
	 */
	public void evalAndSet(String microblockName, String expression, String value) throws Exception;

	/**
	 * Returns the value of the property in the <code>ControlProgram</code> for the given microblock (microblock reference
	 * name followed by '/' followed by the property or parameter name) as a String.
	 *
	 * @param expression the string naming the microblock reference name followed by '/' followed by the microblock name and
	 *                       parameter or property name
	 * @return the value of the property as a String
	 * @throws Exception the pertinent Exception if an error occurs
	 */
	public String eval(String expression) throws Exception;

	/**
	 * Returns the contents of the given microblock called by reference name followed by '/' followed by the property or
	 * parameter name as a String
	 *
	 * @param microblockName the string naming the microblock reference name
	 * @param expression the string naming the microblock name and parameter or property name
	 * @return the value of the property as a String
	 * @throws Exception the pertinent Exception if an error occurs
	 */
	public String eval(String microblockName, String expression) throws Exception;

	/**
	 * This returns the current value of an input or output wire by offset (index). The offset is obtained from either
	 * <code>getOSpaceOffsetForInputWire</code> or <code>getOSpaceOffsetForOutputWire</code>.
	 *
	 * @param ospaceOffset a numeric index of the wire object in the ControlProgram's Output space
	 * @return the value held in or transferred between microblocks at the given offset in this ControlProgram's Ospace
	 * (may return <code>null</code>)
	 */
	public Object getOSpaceValue(int ospaceOffset);

	/**
	 * Given a microblock reference name and a 1-based output number, this returns the index into this ControlProgram's
	 * Output space that corresponds to the values of that output.
	 *
	 * @param microblockName the name of the microblock whose values you're interested in
	 * @param outputNumber the 1-based number of the output wire that corresponds to the desired value
	 * @return the index into this ControlProgram's Output space wherein the values of the wire are held
	 * @throws Exception the pertinent Exception if an error occurs
	 */
	public int getOSpaceOffsetForOutputWire(String microblockName, int outputNumber) throws Exception;

	/**
	 * Given a microblock reference name and a 1-based input number, this returns the index into this ControlProgram's Output
	 * space that corresponds to the values of that input.
	 *
	 * @param microblockName the name of the microblock whose values you're interested in
	 * @param inputNumber the 1-based number of the input that corresponds to the desired value of the input
	 * @return the index into this ControlProgram's Output space wherein the values of the wire are held
	 * @throws Exception the pertinent Exception if an error occurs
	 */
	public int getOSpaceOffsetForInputWire(String microblockName, int inputNumber) throws Exception;

	/**
	 * Returns true if the microblocks' points are locked.
	 *
	 * @return <code>true</code> if the points are locked, <code>false</code> otherwise.
	 */
	public boolean getPointsAreLocked();

	/**
	 * Sets the ControlProgram's pointsAreLocked flag according to the given flag.
	 *
	 * @param flag object whose value determines pointsAreLocked
	 */
	public void setPointsAreLocked(boolean flag);

	/**
	 * Returns the ControlProgram's read communications is lost flag.
	 *
	 * @return <code>true</code> if the ControlProgram's read communications is lost; <code>false</code> otherwise
	 */
	public boolean getReadCommIsLost();

	/**
	 * Sets the ControlProgram's read communications is lost flag according to the given flag.
	 *
	 * @param flag object whose value determines readCommIsLost
	 */
	public void setReadCommIsLost(boolean flag);

	/**
	 * Returns the ControlProgram's write communications is lost flag.
	 *
	 * @return <code>true</code> if the ControlProgram's write communications is lost; <code>false</code> otherwise
	 */
	public boolean getWriteCommIsLost();

	/**
	 * Sets the ControlProgram's write communications is lost flag according to the given flag.
	 *
	 * @param flag object whose value determines writeCommIsLost
	 */
	public void setWriteCommIsLost(boolean flag);
}
