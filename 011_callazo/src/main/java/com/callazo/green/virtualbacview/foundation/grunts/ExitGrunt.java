package com.callazo.green.virtualbacview.foundation.grunts;

import com.callazo.green.virtualbacview.foundation.Foundation;

/**
 * Class which is responsible to exit the BacView.
 */
public class ExitGrunt implements Grunt {
	private Foundation foundation;

	public ExitGrunt(Foundation foundation) {
		this.foundation = foundation;
	}

	public void exit() {
		// The exit is delegated to Foundation.stop().
		foundation.stop();
	}
}
