package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.core.data.Operator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The beans of this package's context: StandardWebOperatorProvider's helper, and the
 * "webOperator" made for a server operator (a new one for each request).
 */
@Configuration
public class WebOperatorBeans
{
	@Bean
	StandardWebOperatorProvider.Helper webOperatorHelper()
	{
		return new CoreWebOperatorHelper();
	}

	/**
	 * Prototype scope makes each getBean call with an operator build a new wrapper. As a
	 * singleton, every later caller would get the first operator.
	 */
	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public WebOperator webOperator(Operator coreOperator)
	{
		return new CoreWebOperator(coreOperator);
	}
}
