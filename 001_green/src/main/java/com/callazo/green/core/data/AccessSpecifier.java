package com.callazo.green.core.data;

import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.AccessTypeSpecifier;

/**
 * <!-- This is generated documentation. Do not manually edit this page.--><p>
 * This node holds information for creating an AccessSpecifier and setting the properties of that AccessSpecifier.
 * Access specifiers describe where and how information for a data points
 * can be found. This information tells the system where to look and how
 * to interpret the data once it is read from the specified location.
 * </p><p>
 * This node provides the properties that tell the system what kind
 * of information the access specifier is to retrieve.  Some of the properties
 * only apply to specify access methods.
 * </p><p>
 * Note that not all of these fields are specified when
 * accessSpecifier is created because the access specifier is not complete
 * until the language specific children of this node are applied to it.
 * </p><p>
 * AccessSpecifier objects are created for each point or property, that uses a
 * type, and method using this reference.
 * </p><p>
 * You can access these properties with the set/get methods from the
 * <a href="../data/AccessSpecifier.html" title="class in com.callazo.green.core.data"><code>com.callazo.green.core.data.AccessSpecifier</code></a>
 * Interface.
 * </p>
 */
public interface AccessSpecifier
{
	/**
	 * Returns the CoreNode that owns this specifier
	 *
	 * @return the owning CoreNode
	 */
	public abstract CoreNode getOwner();

	/**
	 * The type. Note that the value will always equal the "method"
	 * property if the value is a predefined type such as "BACnet" or "BACnetAsynch".
	 * If this is a generic type this is the name of the node underneath this tree item.
	 *
	 * @return String
	 */
	public abstract String getType();

	/**
	 * The accessType as an enum
	 *
	 * @return an AccessType enum or UNDEFINED if an error somehow occurred
	 */
	public abstract AccessType getTypeAsEnum();

	/**
	 * Returns the AccessTypeSpecifier based on this specifiers fields
	 *
	 * @return a AccessTypeSpecifier or null if this is not applicable
	 */
	public abstract AccessTypeSpecifier getAccessTypeSpec();

	/**
	 * The size.  Note that the size can be overridden in the AccessTypeSpec when the spec is retrieved.
	 *
     * @see #getAccessTypeSpec
	 * @return int
	 */
	public abstract int getSize();

	/**
	 * The encoding.
	 *
	 * @return String
	 */
	public abstract String getEncoding();

	/**
	 * The pad.
	 *
	 * @return int
	 */
	public abstract int getPad();

	/**
	 * The skip.
	 *
	 * @return int
	 */
	public abstract int getSkip();

	/**
	 * The position.
	 *
	 * @return int
	 */
	public abstract int getPosition();

	/**
	 * The property.
	 *
	 * @return int
	 */
	public abstract int getProperty();

	/**
	 * The index.
	 *
	 * @return int
	 */
	public abstract int getIndex();

	/**
	 * The priority.
	 *
	 * @return int
	 */
	public abstract int getPriority();

	/**
	 * The context.
	 *
	 * @return int
	 */
	public abstract int getContext();

	/**
	 * The optional.
	 *
	 * @return int
	 */
	public abstract int getOptional();

	/**
	 * The method of access.  If this node has a parent,
	 * then it contains the type name.
	 *
	 * @return String
	 */
	public abstract String getMethod();

	/**
	 * The access method as an enum
	 *
	 * @return the access method or UNDEFINED if an error occurred
	 */
	public abstract AccessMethod getMethodAsEnum();

	/**
	 * Returns the AccessMethodSpecifier based on this specifiers fields
	 *
	 * @return a AccessMethodSpecifier or null if this is not applicable
	 */
	public abstract AccessMethodSpecifier getAccessMethodSpec();

	/**
	 * The offset.
	 *
	 * @return int
	 */
	public abstract int getOffset();

	/**
	 * The device (case in context of bacnet) as an integer.
	 * If the value on the spec is an empty string 0xffffffff is returned.
	 *
	 * @return bacnet case if appropriate, possibly 0xffffffff
	 */
	public abstract int getDeviceAsInt();

	/**
	 * The object (instance of the bacnet) as an integer.
	 * If the value on the spec is an empty string 0 is returned.
	 *
	 * @return bacnet instance if appropriate, possibly 0
	 */
	public abstract int getObjectAsInt();

	/**
	 * The device address
	 *
	 * @return String
	 */
	public abstract String getDevice();

	/**
	 * The object address
	 *
	 * @return String
	 */
	public abstract String getObject();

	/**
	 * The site.
	 *
	 * @return int
	 */
	public abstract int getSite();

	/**
	 * The gcm.
	 *
	 * @return int
	 */
	public abstract int getGcm();

	/**
	 * The cm.
	 *
	 * @return int
	 */
	public abstract int getCm();

	/**
	 * The fb.
	 *
	 * @return int
	 */
	public abstract int getFb();

	/**
	 * is points with the access spec exec3.
	 *
	 * @return boolean
	 */
	public abstract boolean isExec3();

	/**
	 * does this access need to be preread?
	 *
	 * @return boolean
	 */
	public abstract boolean getNeedsPreFresh();

	/**
	 * is this object marked as invalid
	 *
	 * @return boolean
	 */
	public abstract boolean isInvalid();

	/**
	 * Set the index.
	 * @param index index
	 */
	public abstract void setIndex(final int index);
}
