/*
 * Records one database lock: the run mode and system id that took it, and its lock time as a long,
 * none of which change after construction. equals and hashCode use all three fields, so two locks
 * match only when mode, system and time all agree.
 */
package com.callazo.green.core.data;

public class DBLock {
	private String runmode;
	private String systemId;
	private long lockTime;
	
	public DBLock(String mode, String sysId, long time) {
		this.runmode = mode;
		this.systemId = sysId;
		this.lockTime = time;
	}
	
	public String getRunmode() {
		return runmode;
	}
	
	public String getSystemId() {
		return systemId;
	}
	
	public long getLockTime() {
		return lockTime;
	}
	
	@Override
	public String toString() {
		return runmode + " " + systemId + " " + lockTime;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DBLock))
			return false;
		DBLock d = (DBLock) o;
		return runmode.equals(d.runmode)
			&& systemId.equals(d.systemId)
			&& lockTime == d.lockTime;
	}
	
	@Override
	public int hashCode() {
		return runmode.hashCode() + systemId.hashCode() + (int) lockTime;
	}
	
}
