package com.callazo.green.virtualbacview.foundation.grunts;

import com.callazo.green.virtualbacview.foundation.Foundation;
import com.callazo.green.virtualbacview.foundation.VirtualBacview;

import gnu.io.CommPortIdentifier;

/**
 * Class which is responsible to the stopping and starting of the Virtual BacView
 * for the running application.
 */
public class RestartGrunt implements Grunt {
	private Foundation foundation;

	public RestartGrunt(Foundation foundation) {
		this.foundation = foundation;
	}

	public void stop() {
		// Both methods act on whatever VirtualBacview the Foundation holds at the time of the
		// call.
		foundation.getVirtualBacview().stop();
	}

	public void start(VirtualBacview.VirtualBacviewConnectionListener virtualBacviewConnectionListener, int peferredRowCount, int peferredColumnCount, CommPortIdentifier commPortIdentifier) {
		// The row and column counts are preferences passed through to VirtualBacview unchanged.
		foundation.getVirtualBacview().start(virtualBacviewConnectionListener, peferredRowCount, peferredColumnCount, commPortIdentifier);
	}
}
