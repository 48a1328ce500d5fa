/*
 * Filter for File.list or listFiles that keeps image files; lowercasing first makes "IMG.JPG"
 * match, and dir is ignored.
 */
package com.quarivik.collection.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the image files of a folder: names ending in .jpg, .jpeg or .png, in any case.
 */
public class ImgFilenameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		String name = filename.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
	}
}
