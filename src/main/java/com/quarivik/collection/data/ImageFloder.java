/*
 * One album folder for the photo picker: its path, the image shown as its cover and how many
 * images it holds.
 */
package com.quarivik.collection.data;

/**
 * 相册里的一个图片文件夹. The all-photos entry has dir "".
 */
public class ImageFloder {

	private String dir;
	private String firstImagePath;
	private int count;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	/**
	 * The last part of dir: "/sdcard/DCIM/Camera" gives "Camera", "" gives "".
	 */
	public String getName() {
		// lastIndexOf gives -1 when there is no slash, so the whole dir is returned; a null dir
		// throws here.
		return dir.substring(dir.lastIndexOf("/") + 1);
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
