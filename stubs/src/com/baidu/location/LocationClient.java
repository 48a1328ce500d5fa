/*
 * Stand-in for Baidu location (com.baidu.location), which is not served by any registry.
 * There is no location device here: a started client delivers nothing.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	public LocationClient(Context context) {
	}

	/**
	 * The listener is not kept here, whereas Baidu's client passes each location it gets to every
	 * registered listener.
	 */
	public void registerLocationListener(BDLocationListener listener) {
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
	}

	public void stop() {
	}
}
