/*
 * Search reply: the totals count every match, while product and dynamic hold only the current
 * page, so a screen can show totals larger than the lists.
 */
package com.quarivik.collection.data;

import java.util.List;

/**
 * 搜索结果: one page of products and dynamics, with the total count of each.
 */
public class SearchData {

	private int dnum; //动态总数
	private int pnum; //藏品总数
	private List<ProductData> product;
	private List<DynamicData> dynamic;

	public int getDnum() {
		return dnum;
	}

	public int getPnum() {
		return pnum;
	}

	public List<ProductData> getProduct() {
		return product;
	}

	public List<DynamicData> getDynamic() {
		return dynamic;
	}
}
