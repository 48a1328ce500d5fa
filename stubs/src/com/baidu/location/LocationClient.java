/*
 * Stand-in for Baidu location (com.baidu.location), which is not served by any registry.
 * There is no location device here: a started client delivers nothing unless a test gives a
 * location with setTestLocation, which reaches the started client's listeners at once (and any
 * client started later).
 */
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static BDLocation testLocation;
	private static LocationClient started;

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
	}

	/** For tests only: the device's location from now on; null means none. */
	public static void setTestLocation(BDLocation location) {
		testLocation = location;
		if (started != null && location != null) {
			started.deliver(location);
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = this;
		if (testLocation != null) {
			deliver(testLocation);
		}
	}

	public void stop() {
		if (started == this) {
			started = null;
		}
	}

	private void deliver(BDLocation location) {
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
