/*
 * Feed post record that the screens edit in place: the like state, the like and comment counts and
 * the deleted mark all have setters. Because equals and hashCode use only id, a freshly parsed
 * copy of the same post matches the old one in a list or set.
 */
package com.quarivik.collection.data;

import java.io.Serializable;
import java.util.List;

/**
 * 动态数据. Equality uses id alone.
 */
public class DynamicData implements Serializable {

	private String id;
	private String uid; //发布人id
	private String url; //发布人头像, may be relative to the site
	private String name; //发布人名字
	private String content;
	private long time;
	private List<String> images;
	private boolean link; //当前用户是否赞过
	private int link_num;
	private int dis_num;
	private boolean del; //已被删除

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}

	public List<String> getImages() {
		return images;
	}

	public boolean isLink() {
		return link;
	}

	public void setLink(boolean link) {
		this.link = link;
	}

	public int getLink_num() {
		return link_num;
	}

	public void setLink_num(int link_num) {
		this.link_num = link_num;
	}

	public int getDis_num() {
		return dis_num;
	}

	public void setDis_num(int dis_num) {
		this.dis_num = dis_num;
	}

	public boolean isDel() {
		return del;
	}

	public void setDel(boolean del) {
		this.del = del;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DynamicData) {
			DynamicData data = (DynamicData) obj;
			// Two posts whose ids are both null count as equal, so posts without ids collapse into
			// one in a set.
			return id == null ? data.getId() == null : id.equals(data.getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
}
