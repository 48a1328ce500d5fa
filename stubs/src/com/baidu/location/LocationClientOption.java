/*
 * Stand-in for Baidu location (com.baidu.location), which is not served by any registry.
 * Location settings; the stand-in client has no device to apply them to, so they are not kept.
 */
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setAddrType(String addrType) {
	}
}
