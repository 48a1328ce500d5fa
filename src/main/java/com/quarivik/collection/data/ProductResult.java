/*
 * Read-only holder of a parsed home-page reply: the products to list and the ads for the banner
 * pager.
 */
package com.quarivik.collection.data;

import java.util.List;

/**
 * 首页数据: one page of products plus the banner ads.
 */
public class ProductResult {

	private List<ProductData> products;
	private List<AdData> ads;

	public List<ProductData> getProducts() {
		return products;
	}

	public List<AdData> getAds() {
		return ads;
	}
}
