/*
 * Shared request flags; BaseFragmentImpl implements this, so every page inherits them.
 */
package com.solrolin.framework;

public interface HttpUrl {
	static final int Update = 11001;// 更新标记
	static final int SubitError = 11002;
}
