/*
 * Abstract update descriptor: subclasses decide from server data whether an update exists and
 * whether it is mandatory.
 */
package com.solrolin.framework;

/**
 * Update information of the app, as UpdateUtil keeps it.
 */
public abstract class Updata {
	/**
	 * True when the server's version is newer than the given version code.
	 */
	public abstract boolean isUpdate(int version);

	public abstract boolean isForce();
}
