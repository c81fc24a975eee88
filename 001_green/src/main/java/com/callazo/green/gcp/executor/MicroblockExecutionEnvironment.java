package com.callazo.green.gcp.executor;

import java.util.Calendar;

/**
 * Interface for microblocks to interact with the control program object itself.
 * This object is not used in user Java source code.
 */
public interface MicroblockExecutionEnvironment
{
	/**
	 * Each consume and provide call advances a shared cursor, so blocks must call them in the
	 * order and number their layout declares.
	 */
	public short consumeXDataByte();
	public short[] consumeXDataBytes(int length);
	public int getNumberOfInputWires();
	public float consumeAnalogWire();
	public boolean consumeDigitalWire();
	public void provideAnalogWire(float value);
	public void provideDigitalWire(boolean value);
	public boolean isSimulation();
	/**
	 * False throughout the first complete execution pass.
	 */
	public boolean isInitialized();

	public Calendar getTime();
	public long getTimeInMillis();
	public long getTimeInSeconds();

	public int getColor();
	public void setColor(int color);
	public float getPrime();
	public void setPrime(float prime);
	public boolean getReadCommIsLost();
	public boolean getWriteCommIsLost();
	public boolean getPointsAreLocked();

	public float getOATemperature();
	public float getOAHumidity();
	public float getOAEnthalpy();
}
