/*
 * Answers the framework's two update questions, whether a newer build exists and whether it must
 * be installed, from the server's version record.
 */
package com.quarivik.collection.data;

import com.solrolin.framework.Updata;

/**
 * 版本信息, the newest version the server offers. An empty server list gives a VersionData with
 * every field null, which reports no update.
 */
public class VersionData extends Updata {

	private String id;
	private String version_code; //新版本的versionCode
	private String content; //更新内容
	private String download_url;
	private boolean force; //是否强制更新

	public VersionData() {
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean isUpdate(int versionCode) {
		if (version_code == null || version_code.equals("")) {
			return false;
		}
		// Compares as numbers; for example, "12" against 9 gives true. A version_code that is not
		// a number throws NumberFormatException.
		return Integer.parseInt(version_code) > versionCode;
	}

	@Override
	public boolean isForce() {
		return force;
	}

	public String getVersion_code() {
		return version_code;
	}

	public String getContent() {
		return content;
	}

	public String getDownload_url() {
		return download_url;
	}
}
