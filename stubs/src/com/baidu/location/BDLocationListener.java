/*
 * Stand-in for Baidu location (com.baidu.location), which is not served by any registry.
 * Receives locations from a started LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
