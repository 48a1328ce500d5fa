/*
 * Stand-in for Baidu location (com.baidu.location), which is not served by any registry.
 * A location as the code reads it: province and city names.
 */
package com.baidu.location;

public class BDLocation {

	private final String province;
	private final String city;

	/** Tests make one to hand to LocationClient.setTestLocation. */
	public BDLocation(String province, String city) {
		this.province = province;
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}
}
