/*
 * Mutable address triple that can be filled one level at a time through setters, with a copy
 * constructor for taking a snapshot.
 */
package com.quarivik.collection.data;

/**
 * 所在地: country, province and city names.
 */
public class CityData {

	private String country;
	private String province;
	private String city;

	public CityData() {
	}

	/**
	 * A copy, so later changes to the source leave this one as it was.
	 */
	public CityData(CityData data) {
		// Throws NullPointerException when data is null; the strings are shared, and that needs no
		// deep copy because String is immutable.
		country = data.getCountry();
		province = data.getProvince();
		city = data.getCity();
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
