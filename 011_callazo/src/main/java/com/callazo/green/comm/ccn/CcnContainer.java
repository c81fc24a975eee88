package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJContainer;

// TODO, there are potentially many different containers that are to be used for all the 
// different commands. A container can keep track of each different call necessary, into its 
// own containers 
public class CcnContainer extends CJContainer {
	int bus;
	int address;
	int tableType;
	int blockNum;
	int instance;
	String tableName;
	CcnBlock block;
	
	/**
	 * With this form the table is addressed by type and instance and the name stays null.
	 */
	public CcnContainer(int bus, int address, int tableType, int blockNum, int instance) {
		this.bus = bus;
		this.address = address;
		this.tableType = tableType;
		this.blockNum = blockNum;
		this.instance = instance;
		tableName = null;
	}
	
	/**
	 * With this form instance is 0; toString prints the name only when the type is 0.
	 */
	public CcnContainer(int bus, int address, String tableName, int type, int blockNum) {
	    this.bus = bus;
	    this.address = address;
	    this.tableType = type;
	    this.blockNum = blockNum;
	    this.instance = 0;
	    this.tableName = tableName;
	}
	
	public CcnBlock getBlock() {
		return block;
	}
	
	public void setBlock(CcnBlock _block) {
		block = _block;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("(");
		sb.append(bus+","+address);
		sb.append(") (");
		if (tableType == 0) {
			sb.append(tableName);
		} else {
			sb.append(tableType+","+instance);
		}
		sb.append(") (");
		sb.append(blockNum);
		sb.append(")");
		
		return sb.toString();
	}
}
