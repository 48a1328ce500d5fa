/*
 * Stand-in for Baidu location (com.baidu.location), which is not served by any registry.
 * A location as the code reads it: province and city names. No device makes one here.
 */
package com.baidu.location;

public class BDLocation {

	/**
	 * Always null in this stub, whereas Baidu's BDLocation gives the province name, and likewise
	 * the city, when the client was asked for addresses.
	 */
	public String getProvince() {
		return null;
	}

	public String getCity() {
		return null;
	}
}
