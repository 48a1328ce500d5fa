/*
 * Holds the flat region lists the address pickers read. The levels are linked only by ids, so
 * finding a nation's provinces or a province's cities means filtering the next list by nid or pid.
 */
package com.quarivik.collection.data;

import java.util.List;

/**
 * 地区数据: every nation, province and city. A province points to its nation through nid, a city
 * to its province through pid.
 */
public class ChooseCityData {

	private List<Nation> nation;
	private List<Province> province;
	private List<City> city;

	public List<Nation> getNation() {
		return nation;
	}

	public List<Province> getProvince() {
		return province;
	}

	public List<City> getCity() {
		return city;
	}

	public static class Nation {
		private String id;
		private String name;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	public static class Province {
		private String id;
		private String name;
		private String nid; //所属国家id

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getNid() {
			return nid;
		}
	}

	public static class City {
		/**
		 * City has no id of its own, so nothing can point below it; it is the last level.
		 */
		private String name;
		private String pid; //所属省份id

		public String getName() {
			return name;
		}

		public String getPid() {
			return pid;
		}
	}
}
