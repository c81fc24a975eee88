package com.callazo.green.gcp;

/**
 * Describes a configurable property of a microblock.  Most microblocks
 * have no such properties.
 *
 * @see MicroblockDescriptor
 */
public interface PropertyDescriptor
{
	/**
	 * Returns the property's space (<code>STATUS</code> or <code>PARAMETER</code>).
	 *
	 * @return one of <code>STATUS</code> or <code>PARAMETER</code>
	 */
	public int getSpace();

	/** A constant representing the STATUS space.  This is <code>2</code>. */
	public static final int STATUS = 2;

	/** A constant representing the PARAMETER space.  This is <code>1</code>. */
	public static final int PARAMETER = 1;

	/**
	 * Returns the space (<code>STATUS</code> or <code>PARAMETER</code>) of this property as a String.
	 *
	 * @return one of <code>STATUS</code> or <code>PARAMETER</code>
	 */
	public String getSpaceAsString();

	/**
	 * Returns the type of this property.
	 *
	 * @return one of <code>REAL</code>(numeric), <code>BOOL</code> or <code>UNSIGNED32</code>
	 */
	public int getType();

	/** A constant representing the property type string REAL.  This is <code>1</code>. */
	public static final int REAL = 1;

	/** A constant representing the property type string BOOL.  This is <code>2</code>. */
	public static final int BOOL = 2;

	/** A constant representing the property type string UNSIGNED32.  This is <code>3</code>. */
	public static final int UNSIGNED32 = 3;

	/**
	 * Returns the type of this property as a String.
	 *
	 * @return one of <code>REAL</code>(numeric), <code>BOOL</code> or <code>UNSIGNED32</code>
	 */
	public String getTypeAsString();

	/**
	 * This path is like a microblock reference name in that it represents the prop.  However, unlike a microblock
	 * reference, it is not resolvable within Graph.
	 *
	 * @return the property name
	 */
	public String getPath();

	/**
	 * Returns the name of the property (for example: Diff Temp).
	 *
	 * @return the name of the property
	 */
	public String getText();

	/**
	 * Returns the default value of the property (for example: 4).
	 *
	 * @return the default value
	 */
	public String getValue();
}
