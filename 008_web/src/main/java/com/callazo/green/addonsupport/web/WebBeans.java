package com.callazo.green.addonsupport.web;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans of this package's context that WebAccess, Link and WebContextFactory look up.
 */
@Configuration
public class WebBeans
{
	@Bean
	public WebAccess webAccess()
	{
		return new AddOnWebApps();
	}

	@Bean
	IWebContextFactory webContextFactory()
	{
		return new LinkedWebContexts();
	}

	/**
	 * This is a singleton. TreeLinks keeps no per-request state, so one instance serves every
	 * link.
	 */
	@Bean
	ILink link()
	{
		return new TreeLinks();
	}
}
