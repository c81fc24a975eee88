package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Tree;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Without a SOAP licence or a developer product the location a request was linked from is refused,
 * as the rest of the system access is.
 */
public class WebContextLicenceGateTest
{
	@Test(expected = UnsupportedOperationException.class)
	public void withoutALicenceTheLinkedLocationIsRefused() throws Exception
	{
		HttpServletRequest linked = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{HttpServletRequest.class}, new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						// Only getParameter("loc") is answered, with "$geo/site"; any other call
						// on the request gets null.
						return method.getName().equals("getParameter") && "loc".equals(args[0]) ? "$geo/site" : null;
					}
				});
		// An empty Tree is enough because the call must be refused with
		// UnsupportedOperationException, as this environment has no licence.
		WebContextFactory.getLinkedWebContext(linked).getLinkedFromLocation(new Tree() {});
	}
}
