/*
 * Builds a runnable control program from a descriptor's microblocks in execution order, creating
 * each by reflection, then runs them in sequence while acting as their shared environment. Wire
 * values live in ospace, one float per block output; ispace holds, for every block input, the
 * ospace offset that feeds it; xspace holds each block's extra bytes back to back. During execute
 * each microblock consumes its xdata and inputs and provides its outputs through cursor fields
 * that advance per call, so every block must use exactly its declared counts in order. Blocks are
 * addressed by reference name in eval and evalAndSet.
 */
package com.callazo.green.gcp.executor;

import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.MicroblockDescriptor;
import com.callazo.green.gcp.PropertyDescriptor;

import java.util.Calendar;

public class ControlProgramImpl implements ControlProgram, MicroblockExecutionEnvironment
{
	private boolean initialized;

	private String[] referenceNames;

	private Microblock[] microblocks;

	private byte[] numberOfInputs;
	private byte[] numberOfOutputs;
	private float[] ospace;
	private boolean[] ospaceIsDigital;
	private short[] ispace;
	private byte[] xspace;

	private short ospaceIndex;
	private short ispaceIndex;
	private short xspaceIndex;

	private short mbIndex;

	private byte color = 0;
	private float prime = 0.0f;

	private boolean readCommIsLost = false;
	private boolean writeCommIsLost = false;
	private boolean pointsAreLocked = false;

	ControlProgramExecutionEnvironment cpEnvironment = null;

	public ControlProgramImpl(ControlProgramDescriptor controlProgramDescriptor) throws Exception
	{
		final MicroblockDescriptor[] blockdefs = controlProgramDescriptor.getBlocksInExecutionOrder();

		microblocks = new Microblock[blockdefs.length];

		referenceNames = new String[blockdefs.length];
		numberOfInputs = new byte[blockdefs.length];
		numberOfOutputs = new byte[blockdefs.length];

		int ispaceSize = 0;
		int xspaceSize = 0;
		int ospaceSize = 0;

		// The mbIndex field doubles as the loop counter here and as the current-block cursor that
		// getNumberOfInputWires and toString read.
		for (mbIndex = 0; mbIndex < blockdefs.length; mbIndex++)
		{
			final MicroblockDescriptor blockdef = blockdefs[mbIndex];
			final String execName = blockdef.getExecName();
			Class microblockClass;
			// The class is found by package plus exec name, so exec name "MbOCL" loads
			// com.callazo.green.gcp.executor.microblocks.MbOCL; newInstance then needs a public
			// no-argument constructor.
			try { microblockClass = Class.forName("com.callazo.green.gcp.executor.microblocks." + execName); }
			catch (ClassNotFoundException e) { throw new Exception("MicroblockRegistry: microblock " + blockdef.getTypeName() + " not supported"); }
			microblocks[mbIndex] = (Microblock)microblockClass.newInstance();


			String[] defaultExpressions = blockdef.getDefaultExpressions();
			String[] defaultValues = blockdef.getDefaultValues();
			// Defaults are applied pairwise by index, so defaultValues must be at least as long as
			// defaultExpressions.
			if (defaultExpressions != null)
				for (int j = 0; j<defaultExpressions.length; j++)
					microblocks[mbIndex].evalAndSet(defaultExpressions[j], defaultValues[j]);

			// Only PARAMETER-space values are joined, each followed by a space: values "4" and
			// "2.5" become "4 2.5 ".
			if (execName.equals("MbOCL") && blockdef.getPropertyDescriptors() != null)
			{
				// For OCL microblocks, the parameter_values have to be massaged into one space delimited string
				StringBuffer parameterValues = new StringBuffer();
				PropertyDescriptor[] props = blockdef.getPropertyDescriptors();
				for (int i = 0; i<props.length; i++)
				{
					if (props[i].getSpace() == PropertyDescriptor.PARAMETER)
					{
						parameterValues.append(props[i].getValue());
						parameterValues.append(' ');
					}
				}
				microblocks[mbIndex].evalAndSet("parameter_values", parameterValues.toString());
			}

			xspaceSize += blockdef.getNumberOfXData();

			// The byte cast keeps counts only up to 127.
			numberOfInputs[mbIndex] = (byte)blockdef.getNumberOfInputs();
			ispaceSize += numberOfInputs[mbIndex];

			numberOfOutputs[mbIndex] = (byte)blockdef.getNumberOfOutputs();
			ospaceSize += numberOfOutputs[mbIndex];

			referenceNames[mbIndex] = blockdef.getReferenceName();
		}

		// Sizes are the sums over all blocks; ospaceIsDigital starts all false and only
		// provideDigitalWire sets an entry.
		ispace = new short[ispaceSize];
		xspace = new byte[xspaceSize];
		ospace = new float[ospaceSize];
		ospaceIsDigital = new boolean[ospaceSize];

		// The cursors are reused as fill positions for copying each block's xdata and input
		// indexes into the shared arrays.
		ospaceIndex = xspaceIndex = ispaceIndex = 0;

		for (mbIndex = 0; mbIndex < blockdefs.length; mbIndex++)
		{
			final MicroblockDescriptor blockdef = blockdefs[mbIndex];

			final byte[] xdataBytes = blockdef.getXdata();
			// Each block's xdata must fit the space summed from getNumberOfXData, or arraycopy
			// throws IndexOutOfBoundsException.
			System.arraycopy(xdataBytes, 0, xspace, xspaceIndex, xdataBytes.length);
			xspaceIndex += xdataBytes.length;

			final short[] inputIndexes = blockdef.getInputIndexes();
			System.arraycopy(inputIndexes, 0, ispace, ispaceIndex, inputIndexes.length);
			ispaceIndex += inputIndexes.length;
		}
	}

	/**
	 * The environment is kept for the time and outside-air calls the microblocks make during this
	 * run.
	 */
	public void execute(ControlProgramExecutionEnvironment cpexec) throws Exception
	{
		cpEnvironment = cpexec;
		// Resetting the cursors makes each run read and write the same slots from the start.
		ospaceIndex = xspaceIndex = ispaceIndex = 0;

		for (mbIndex = 0; mbIndex < microblocks.length; mbIndex++)
		{
			microblocks[mbIndex].execute(this);
		}

		// After all blocks run, each cursor must sit exactly at its array end, proving every block
		// consumed and provided its declared counts; the message shows the next unread input
		// offset or xdata byte.
		if (ispaceIndex != ispace.length || ospaceIndex != ospace.length || xspaceIndex != xspace.length)
			throw new Exception("internal error - space bumping not accurate - ispaceIndex=" + ispaceIndex + " ispace.length=" + ispace
				.length + ((ispaceIndex < ispace.length)?(" (" + ispace[ispaceIndex] + ")"): "") + " ospaceIndex=" + ospaceIndex + " ospace.length=" + ospace.length + " xspaceIndex=" + xspaceIndex + " xspace.length=" + xspace.length + ((xspaceIndex < xspace.length)?(" (" + xspace[xspaceIndex] + ")"): ""));

		// Set only after a pass that completes, so microblocks see isInitialized false throughout
		// the first run.
		initialized = true;
	}

	/**
	 * Linear scan returning the first case-insensitive match, or null when none matches.
	 */
	public Microblock getMicroblock(String microblockName)
	{
		// search case-insensitively

	    for (int i = 0; i<microblocks.length; i++)
		{
	        if (referenceNames[i].equalsIgnoreCase(microblockName))
		    	return microblocks[i];
		}

	    return null;
	}

	/**
	 * Splits at the first '/': "PID1/setpoint" becomes block "PID1" and expression "setpoint";
	 * without '/' substring throws StringIndexOutOfBoundsException unwrapped.
	 */
	public void evalAndSet(String expression, String value) throws Exception
	{
		String microblockName = expression.substring(0, expression.indexOf("/"));
		expression = expression.substring(expression.indexOf("/") + 1);
		evalAndSet(microblockName, expression, value);
	}

	public void evalAndSet(String microblockName, String expression, String value)
		throws Exception
	{
		// Input and output wire names are skipped without error, since their values come from
		// execution.
		if (isInputOutputName(expression))
			return;

		Microblock microblock = getMicroblock(microblockName);
		if (microblock != null)
			microblock.evalAndSet(expression, value);
		else
			throw new Exception("Microblock " + microblockName + " not found");
	}

	public String eval(String expression) throws Exception
	{
		try
		{
			String microblockName = expression.substring(0, expression.indexOf("/"));
			expression = expression.substring(expression.indexOf("/") + 1);
			return eval(microblockName, expression);
		} catch (StringIndexOutOfBoundsException sioobe)
		{
			throw new Exception("Invalid path: no '/'");
		}
	}

	/**
	 * Walks blocks in order, summing inputs and outputs of earlier blocks so that on a match the
	 * two indexes point at that block's first ispace and ospace slots. With block A (2 inputs, 1
	 * output) before B, "B/input2" reads ospace[ispace[3]] and "B/output1" reads ospace[1].
	 */
	public String eval(String microblockName, String expression) throws Exception
	{
		int myISpaceIndex = 0;
		int myOSpaceIndex = 0;

		// microblock lookup is case-insensitive

		for (int i = 0; i<microblocks.length; i++)
		{
			if (referenceNames[i].equalsIgnoreCase(microblockName))
			{
				int ioNumber = parseInputOutputName(expression);
				if (ioNumber > 0)
				{
					// An input's value is the value of the output that feeds it, found through
					// ispace.
					return Float.toString(ospace[ispace[myISpaceIndex + ioNumber - 1]]);
				}
		    if (ioNumber < 0)
		    {
		      // A negative number marks an output, so it is negated before indexing.
		      return Float.toString(ospace[myOSpaceIndex + -(ioNumber) - 1]);
		    }
				return microblocks[i].eval(expression);
			}

			myISpaceIndex += numberOfInputs[i];
			myOSpaceIndex += numberOfOutputs[i];
		}

		throw new Exception("Microblock " + microblockName + " not found");
	}

	/**
	 * Digital slots come back as Boolean, true for any nonzero value; all others as Float.
	 */
	public Object getOSpaceValue(int ospaceOffset)
	{
		if (ospace != null && ospaceIsDigital != null)
		{
			if (ospaceIsDigital[ospaceOffset])
				return new Boolean(ospace[ospaceOffset] != 0.0d);
			else
				return new Float(ospace[ospaceOffset]);
		}
		return null;
	}

  /**
   * Offset is the sum of earlier blocks' outputs plus the 1-based number minus one; the name must
   * match exactly, unlike eval.
   */
  public int getOSpaceOffsetForOutputWire(String microblockName, int outputNumber) throws Exception
  {
    int myOSpaceIndex = 0;

    for (int i = 0; i<microblocks.length && !referenceNames[i].equals(microblockName); i++)
      myOSpaceIndex += numberOfOutputs[i];

    return myOSpaceIndex + outputNumber - 1;
  }

  public int getOSpaceOffsetForInputWire(String microblockName, int inputNumber) throws Exception
  {
    int myISpaceIndex = 0;

    for (int i = 0; i<microblocks.length && !referenceNames[i].equals(microblockName); i++)
      myISpaceIndex += numberOfInputs[i];

    // Returns the ospace offset stored for that input, that is, the slot of the feeding output,
    // not the ispace position.
    return ispace[myISpaceIndex + inputNumber - 1];
  }

	// microblock-oriented methods, called from the microblocks...

	public short consumeXDataByte()
	{
		// Maps the signed byte into 0 to 255, so a stored -1 yields 255.
		int whyDoesntJavaHaveUnsignedBytes = xspace[xspaceIndex++];
		if (whyDoesntJavaHaveUnsignedBytes < 0) whyDoesntJavaHaveUnsignedBytes = (256 + whyDoesntJavaHaveUnsignedBytes);
		return (short)whyDoesntJavaHaveUnsignedBytes;
	}

	public short[] consumeXDataBytes(int length)
	{
		final short result[] = new short[length];

		for (int i = 0; i<length; i++)
			result[i] = consumeXDataByte();

		return result;
	}

	/**
	 * Valid only during execute, where mbIndex is the running block.
	 */
	public int getNumberOfInputWires()
	{
		return numberOfInputs[mbIndex];
	}

	public float consumeAnalogWire()
	{
		float result = 0.0f;

		// The input cursor advances even when ospace is null, keeping later blocks aligned.
		if (ospace != null) result = ospace[ispace[ispaceIndex]];

		ispaceIndex++;
		return result;
	}

	public boolean consumeDigitalWire()
	{
		boolean result = false;

		if (ospace != null) result = (ospace[ispace[ispaceIndex]] != 0.0f);

		ispaceIndex++;
		return result;
	}

	public void provideAnalogWire(float value)
	{
		if (ospace != null) ospace[ospaceIndex] = value;

		ospaceIndex++;
	}

	/**
	 * Also marks the slot digital for getOSpaceValue; provideAnalogWire never clears this flag.
	 */
	public void provideDigitalWire(boolean value)
	{
		if (ospace != null) ospace[ospaceIndex] = (value)?1.0f:0.0f;
		if (ospaceIsDigital != null) ospaceIsDigital[ospaceIndex] = true;

		ospaceIndex++;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * These delegate to the environment given to execute, so calling them before the first execute
	 * throws NullPointerException.
	 */
	public boolean isSimulation()
	{
		return cpEnvironment.isSimulation();
	}

	public Calendar getTime()
	{
		return cpEnvironment.getTime();
	}

	public long getTimeInMillis()
	{
		return cpEnvironment.getTime().getTimeInMillis();
	}

	public long getTimeInSeconds()
	{
		// Integer division drops the milliseconds.
		return cpEnvironment.getTime().getTimeInMillis() / 1000;
	}

	public float getOATemperature()
	{
		return cpEnvironment.getOATemperature();
	}

	public float getOAHumidity()
	{
		return cpEnvironment.getOAHumidity();
	}

	public float getOAEnthalpy()
	{
		return cpEnvironment.getOAEnthalpy();
	}

	public int getColor()
	{
		return color;
	}

	/**
	 * Stored as a byte; the ControlProgram color codes 0 to 10 fit.
	 */
	public void setColor(int color)
	{
		this.color = (byte)color;
	}

	public float getPrime()
	{
		return prime;
	}

	public void setPrime(float prime)
	{
		this.prime = prime;
	}

	public boolean getPointsAreLocked()
	{
		return pointsAreLocked;
	}

	public void setPointsAreLocked(boolean pointsAreLocked)
	{
		this.pointsAreLocked = pointsAreLocked;
	}

	public boolean getReadCommIsLost()
	{
		return readCommIsLost;
	}

	public void setReadCommIsLost(boolean readCommIsLost)
	{
		this.readCommIsLost = readCommIsLost;
	}


	public boolean getWriteCommIsLost()
	{
		return writeCommIsLost;
	}

	public void setWriteCommIsLost(boolean writeCommIsLost)
	{
		this.writeCommIsLost = writeCommIsLost;
	}

	public String toString()
	{
		// After a full run mbIndex equals the block count, so the position shows as "end".
		return "CP at " + ((mbIndex < referenceNames.length) ? referenceNames[mbIndex] : "end") + " m=" + mbIndex + " o=" + ospaceIndex + " i=" + ispaceIndex + " x=" + xspaceIndex;
	}

	// "inputN" yields N, "outputN" yields -N, anything else yields 0
	private int parseInputOutputName(String name)
	{
		// "input" or "output" followed by nothing or non-digits throws NumberFormatException and
		// yields 0, as does "input0", so such names are treated as ordinary expressions.
		try
		{
      if (name.startsWith("input"))
      {
        // "input3" yields 3; "output2" below yields -2.
        return Integer.parseInt(name.substring(5));
      }

      if (name.startsWith("output"))
      {
        return -Integer.parseInt(name.substring(6));
      }

		} catch (NumberFormatException nfe) {}

		return 0;
	}

	private boolean isInputOutputName(String name)
	{
		return parseInputOutputName(name) != 0;
	}
}
