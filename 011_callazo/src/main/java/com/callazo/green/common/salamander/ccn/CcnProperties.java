/*
 * Holds one CCN decision as mutable strings: pic type, table, point, data value, hash code and
 * model, plus a table-def name, an instance number and a pic-table flag. Equality compares pic
 * type, table name, point name and, unless told otherwise, data, all ignoring case. override
 * layers a second set over this one field by field, copying only non-empty strings.
 * isValidDecision checks that table, point and data are all filled in.
 */
package com.callazo.green.common.salamander.ccn;

public class CcnProperties {

	private String picType = "";
	private String tableType = "";
	private String tableName = "";
	private String pointName = "";
	private String data = "";
	private String pocTable = "";
	/**
	 * Neither constructor, override nor equals touches this field, so it stays "1" until
	 * setInstanceNumber is called.
	 */
	private String instanceNumber = "1";
	private boolean usePicTable = true;
	private String hashCode = "";
	private String model;
		
	public CcnProperties() {
		picType = "";
		tableType = "";
		tableName = "";
		pointName = "";
		data = "";
		this.model = "";
	}
	
	/**
	 * The table-def name, instance number and pic-table flag keep their field defaults.
	 */
	public CcnProperties(String picType, String tableType, String tableName, String pointName, String data, String hashCode, String model) {
		this.picType = picType;
		this.tableType = tableType;
		this.tableName = tableName;
		this.pointName = pointName;
		this.data = data;
		this.hashCode = hashCode;
		this.model = model;
	}
	
	public String getPicType() {
		return picType;
	}

	public void setPicType(String picType) {
		this.picType = picType;
	}

	public String getTableType() {
		return tableType;
	}

	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getPointName() {
		return pointName;
	}

	public void setPointName(String pointName) {
		this.pointName = pointName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isBasedOnPicTable() {
		return usePicTable;
	}

	public void setUsePicTable(boolean usePicTable) {
		this.usePicTable = usePicTable;
	}

	public String getTableDefName() {
		return pocTable;
	}

	public void setTableDefName(String pocTable) {
		this.pocTable = pocTable;
	}

	public String getInstanceNumber() {
		return instanceNumber;
	}

	public void setInstanceNumber(String instanceNumber) {
		this.instanceNumber = instanceNumber;
	}
	
	public String getHashCode(){
		return hashCode;
	}
	
	public void setHashCode(String hashCode){
		this.hashCode = hashCode;
	}
	
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * Forwards to the typed overload, so null or any other type gives false.
	 */
	public boolean equals(Object ccnProperties) {
		
		if (ccnProperties instanceof CcnProperties)
			return equals((CcnProperties)ccnProperties);
		return false;
	}

	/**
	 * Table type, hash code, model and the remaining fields are ignored; e.g. table "T1", point
	 * "P" equals table "t1", point "p" when pic type and data also match ignoring case.
	 */
	public boolean equals(CcnProperties ccnProperties) {

		return (ccnProperties.getPicType().equalsIgnoreCase(getPicType()) &&
				ccnProperties.getTableName().equalsIgnoreCase(getTableName()) &&
				ccnProperties.getPointName().equalsIgnoreCase(getPointName()) &&
				ccnProperties.getData().equalsIgnoreCase(getData()));
	}

	/**
	 * With compareData false, sets that differ only in data are equal; with true the result
	 * matches the one-argument overload.
	 */
	public boolean equals(CcnProperties ccnProperties, boolean compareData) {

		boolean picType = ccnProperties.getPicType().equalsIgnoreCase(getPicType());
		boolean table = ccnProperties.getTableName().equalsIgnoreCase(getTableName());
		boolean point = ccnProperties.getPointName().equalsIgnoreCase(getPointName());
		boolean data = compareData && ccnProperties.getData().equalsIgnoreCase(getData());
		
		boolean result = picType && table && point;
		
		if (compareData)
			result = result && data;

		return (result);
	}
	
	/**
	 * An empty source string keeps this object's value: source table "" and point "P2" applied
	 * over table "T1", point "P1" yields "T1" and "P2". A null source changes nothing, and the
	 * table-def name, instance number and pic-table flag are never copied.
	 */
	public void override(CcnProperties ccnProperties) {
		
		if (ccnProperties != null) {
			String myPicType = ccnProperties.getPicType();
			String myTableType = ccnProperties.getTableType();
			String myTableName = ccnProperties.getTableName();
			String myPointName = ccnProperties.getPointName();
			String myData = ccnProperties.getData();
			String myHashCode = ccnProperties.getHashCode();
			String myModel = ccnProperties.getModel();
			
			if (myPicType.length() > 0)
				setPicType(myPicType);
			if (myTableType.length() > 0)
				setTableType(myTableType);
			if (myTableName.length() > 0)
				setTableName(myTableName);
			if (myPointName.length() > 0)
				setPointName(myPointName);
			if (myData.length() > 0)
				setData(myData);
			if (myHashCode.length() > 0)
				setHashCode(myHashCode);
			if (myModel.length() > 0)
				setModel(myModel);
		}
	}

	/**
	 * Pic type is not checked.
	 */
	public boolean isValidDecision() {
		
		boolean isValid = true;
		String myTableName = getTableName();
		String myPointName = getPointName();
		String myData = getData();
		
		if (myTableName.length() == 0 || myPointName.length() == 0 || myData.length() == 0)
			isValid = false;
		
		return isValid;
	}

	public String toString() {
		return "picType = " + picType + ", tableType = " + tableType + ", tableName = " + tableName + ", pointName = " + pointName + ", data = " + data + ", model=" + model;
	}
	
}
