/*
 * Holds the state of one upload task: a list of objects, an integer flag, a list of PhotoInfo
 * items, a notification id with its notification builder, and counters plus a list of integer ids
 * for tracking results. Only getters, setters and an equals override are defined, so any code that
 * updates the counters does it through the setters.
 */
package com.quarivik.collection.data;

import android.support.v4.app.NotificationCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UploadTaskData implements Serializable {
	private List<Object>objects;
	private int flag;
	private List<PhotoInfo>filsList;
	private int nid;
	/**
	 * Java serialization skips this transient builder, so a deserialized task has it null until
	 * setmBuilder is called again.
	 */
	private transient NotificationCompat.Builder mBuilder;
	private List<Integer> defeatList=new ArrayList<>();//记录所有上传失败得ID
	private int uploadNum=0;//记录所有上传成功的数量
	private int nowuploadNum=0;//记录当前需要上传的个数
	private String image;
	
	
	public UploadTaskData(){
		
	}
	
	public UploadTaskData(List<Object> objects, int flag,
						  List<PhotoInfo> filsList) {
		super();
		setObjects(objects);
		setFlag(flag);
		setFilsList(filsList);
	}

	public List<Integer> getDefeatList() {
		return defeatList;
	}

	public void setDefeatList(List<Integer> defeatList) {
		this.defeatList = defeatList;
	}

	public int getUploadNum() {
		return uploadNum;
	}

	public void setUploadNum(int uploadNum) {
		this.uploadNum = uploadNum;
	}

	public List<Object> getObjects() {
		return objects;
	}

	public void setObjects(List<Object> objects) {
		this.objects = objects;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public List<PhotoInfo> getFilsList() {
		return filsList;
	}

	public void setFilsList(List<PhotoInfo> filsList) {
		this.filsList = filsList;
	}

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public NotificationCompat.Builder getmBuilder() {
		return mBuilder;
	}

	public void setmBuilder(NotificationCompat.Builder mBuilder) {
		this.mBuilder = mBuilder;
	}
	
	/**
	 * Two tasks are equal when their nid values match, whatever their lists and counters hold;
	 * List.contains or remove therefore finds a task by nid alone.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof UploadTaskData) {
			UploadTaskData data = (UploadTaskData) o;
			if (data.getNid() == nid) {
				return true;
			}
		}
		return false;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getNowuploadNum() {
		return nowuploadNum;
	}

	public void setNowuploadNum(int nowuploadNum) {
		this.nowuploadNum = nowuploadNum;
	}
	
	
}
