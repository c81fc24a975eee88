/*
 * Wraps a service request with its creation time and an optional observable status string. The
 * timestamp lets callers measure how long the request has been queued, and the observable
 * publishes its progress to anyone watching it.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class RAServiceRequest extends CJServiceRequest
{
	private CJObservableValueImpl statusValue = null;

	public static final int TYPE_RA_EXECUTE = 101;
	public static final int TYPE_RA_TEST = 102;
	public static final int PRIORITY_TEST = 1;
	private long creationTime;

	public RAServiceRequest(int type, int priority, Object args, CJServiceCallback cb, CJObservableValueImpl value)
	{
		super(type, priority, args, cb);
		statusValue = value;
		creationTime = CJIO.currentTimeMillis();
	}

	public long getAge()
	{
		return CJIO.currentTimeMillis() - creationTime;
	}

	public void setStatus(String msg)
	{
		if (statusValue != null)
		{
			statusValue.setValue(msg);
		}
	}

	public String getStatus()
	{
		if (statusValue != null)
		{
			return (String) statusValue.getValue();
		}
		// With no observable attached, setStatus does nothing and the status reads as an empty
		// string.
		return "";
	}

	public CJObservableValue getStatusObservable()
	{
		return statusValue;
	}
}
