/*
 * Immutable link from an optional type and source to a required target string, compared by value.
 */
package com.callazo.green.core.proxy;

public class ProxyAssociation
{
	private String source;
	private String target;
	private String type;

	public ProxyAssociation(String target)
	{
		this(null, null, target);
	}
	
	public ProxyAssociation(String type, String target)
	{
		this(type, null, target);
	}

	public ProxyAssociation(String type, String source, String target)
	{
		if (target == null)
			throw new NullPointerException("target cannot be null");
		
		this.type = type;
		this.source = source;
		this.target = target;
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getSource()
	{
		return source;
	}
	
	public String getTarget()
	{
		return target;
	}
	
	/**
	 * Null parts match only null parts: for example, (null, null, "a") equals another (null, null,
	 * "a") but not ("t", null, "a").
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ProxyAssociation))
			return false;
		
		ProxyAssociation that = (ProxyAssociation) obj;
		return ((this.type == null) ? that.type == null : this.type.equals(that.type)) &&
			   ((this.source == null) ? that.source == null : this.source.equals(that.source)) &&
			   ((this.target == null) ? that.target == null : this.target.equals(that.target));
	}
	
	/**
	 * Sums the parts' hashes, with null counting as zero, so equal associations always get equal
	 * hashes.
	 */
	public int hashCode()
	{
		return (this.type == null ? 0 : this.type.hashCode()) +
		       (this.source == null ? 0 : this.source.hashCode()) +
		       (this.target == null ? 0 : this.target.hashCode());
	}
}
