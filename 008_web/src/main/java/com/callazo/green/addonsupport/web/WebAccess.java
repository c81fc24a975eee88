package com.callazo.green.addonsupport.web;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public abstract class WebAccess
{
	@NotNull
	public static WebAccess getWebAccess()
	{
		// Looks up the bean named "webAccess" on every call. The result is not cached here.
		return ApplicationContextFactory.getBean(WebAccess.class, "webAccess");
	}

	/**
	 * @return The URI that identifies the root of the content for this add-on. This is useful for those
	 * servlets and resources that are configured via relative URIs but
	 * cannot know the server and webapp context where they are deployed.
	 */
	@NotNull
	public abstract String getContextPath();

	/**
	 * Call this method from the {@link javax.servlet.ServletContextListener#contextInitialized} method when it is not safe
	 * for the module to start.
	 *
	 * @param cause the reason why it is unsafe to start this module.
	 * @throws java.lang.IllegalStateException with the provided message cause.
	 */
	public abstract void failStartup(String cause) throws IllegalStateException;
}
