/*
 * Two copies of one filter-and-sort step, one for TypeData and one for AttData. Each keeps the
 * entries whose isOwn is true in a new list, then sorts that list ascending by getHot. An empty
 * list, or one with nothing owned, gives an empty list.
 */
package com.quarivik.collection.util;

import com.quarivik.collection.data.AttData;
import com.quarivik.collection.data.TypeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the user's own menu. hot holds an owned type's position in that menu (AddMenuFragment
 * saves position i as hot i), so the menu is the owned entries ordered by hot.
 */
public class ToolUtil {

	/**
	 * The owned types of list, ordered by hot. The list itself is left unchanged.
	 */
	public static List<TypeData> CreateTypeList(List<TypeData> list) {
		List<TypeData> temps = new ArrayList<TypeData>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isOwn()) {
				temps.add(list.get(i));
			}
		}
		Collections.sort(temps, new Comparator<TypeData>() {

			@Override
			public int compare(TypeData lhs, TypeData rhs) {
				// Subtraction orders ascending: hot 2 comes before hot 5 because 2 - 5 is
				// negative. Collections.sort is stable, so equal hot values keep their order from
				// list.
				return lhs.getHot() - rhs.getHot();
			}
		});
		return temps;
	}

	/**
	 * The owned entries of list, ordered by hot. The list itself is left unchanged.
	 */
	public static List<AttData> CreateAttList(List<AttData> list) {
		List<AttData> temps = new ArrayList<AttData>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isOwn()) {
				temps.add(list.get(i));
			}
		}
		Collections.sort(temps, new Comparator<AttData>() {

			@Override
			public int compare(AttData lhs, AttData rhs) {
				return lhs.getHot() - rhs.getHot();
			}
		});
		return temps;
	}
}
