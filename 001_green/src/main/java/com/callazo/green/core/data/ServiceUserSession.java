package com.callazo.green.core.data;

import com.callazo.green.core.ui.UserSession;

/**
 *  Session intended to be used by services. It runs under the root operator unless
 *  another operator is given.
 */
public class ServiceUserSession extends UserSession {
	private String serviceName;
	/**
	 * The account is always "core", and the third argument is false for both constructors. Without
	 * an operator, this runs as root.
	 */
	public ServiceUserSession(String serviceName) {
		super(Operator.getRootOperator(), "core", false);
		this.serviceName = serviceName;
	}
	
	public ServiceUserSession(String serviceName, Operator operator) {
		super(operator, "core", false);
		this.serviceName = serviceName;
	}

	/**
	 * Sessions identify themselves by the service name.
	 */
	public String toString() {
		return serviceName;
	}
}
