/*
 * Callback handed to the upload call to receive progress as a float.
 */
package com.solrolin.framework;

/**
 * 上传的进度接口
 */
public interface UploadListener {
	public void progress( float progress );
}
