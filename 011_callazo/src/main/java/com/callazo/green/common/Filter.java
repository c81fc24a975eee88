/*
 * Holds one query condition: a field id, an operation code and a string value. Constructors and
 * setters turn any code outside NOP to GREATER_OR_EQUAL into NOP, and getOperation turns the code
 * into operator text padded with spaces.
 */
package com.callazo.green.common;

public class Filter {

    private static final CJTrace trace = new CJTrace(Filter.class);
	
	public final static int NOP = -1;
	public final static int EQUAL = 0;
	public final static int NOT_EQUAL = 1;
	public final static int LESS_THAN = 2;
	public final static int GREATER_THAN = 3;
	public final static int LESS_OR_EQUAL = 4;
	public final static int GREATER_OR_EQUAL = 5;
	
	private int fieldID;
	private int operation;
	private String value;
	
	public Filter(){
		fieldID = 0;
		// -1 is NOP, so a new empty filter has no operation.
		operation = -1;
		value = null;
	}
	
	public Filter(int fieldID, int operation, String value){
		this.fieldID = fieldID;
		// Example: a code of 9 or -2 is stored as NOP, and getOperation then logs an error and
		// returns null.
		if(operation < NOP || operation > GREATER_OR_EQUAL){
			this.operation = NOP;			
		}
		else{
			this.operation = operation;	
		}
		this.value = value;
	}	
	
	public Filter(Filter filter){
		this.fieldID = filter.fieldID;
		this.operation = filter.operation;
		this.value = filter.value;
	}
	
	public int getFieldID() {
		return fieldID;
	}
	
	/**
	 * Returns null for NOP, so callers building text from it must check for null.
	 */
	public String getOperation() {
		String ret;
		switch(operation){
			case EQUAL: 
				ret = " = ";
				break;
			case NOT_EQUAL:
				ret = " <> ";
				break;
			case LESS_THAN:
				ret = " > ";
				break;
			case GREATER_THAN:
				ret = " < ";
				break;
			case LESS_OR_EQUAL:
				ret = " <= ";
				break;
			case GREATER_OR_EQUAL:
				ret = " >= ";
				break;
			default:
				trace.error("Operation not supported");
				ret = null;			
		}
		return ret;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setFieldID(int fieldID) {
		this.fieldID = fieldID;
	}
	public void setOperation(int operation) {
		if(operation < NOP || operation > GREATER_OR_EQUAL){
			this.operation = NOP;			
		}
		else{
			this.operation = operation;	
		}
	}
	public void setValue(String value) {
		this.value = value;
	}		
}
