/*
 * Contract for a framework dialog: shown under a tag, checked for visibility, and closed either
 * normally or while allowing state loss.
 */
package com.solrolin.framework;

/**
 * A dialog the framework opens while requests run (loading) or for an update.
 */
public interface LoadingDataImpl {
	void show(String tag);

	boolean isCanVisible();

	void dismissAllowingStateLoss();

	void dismiss();
}
