/*
 * Request whose output calls the inherited testAndOutput with the tag "wrapper", passing the
 * location node twice and ignoring the given targetObject.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import org.xml.sax.SAXException;

public class WrapperRequest extends Request {

	@Override
	public void doOutput(Context context, CoreNode location, Object targetObject)
			throws SAXException, MaxCountExceededException, Exception {
        testAndOutput(context, "wrapper", location, location);
	}

}
