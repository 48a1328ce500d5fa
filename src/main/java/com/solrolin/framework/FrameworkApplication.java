/*
 * Application base that sets up the shared image loader at startup, with a disk cache in a
 * directory named by getCacheName. It holds two LoadingDataImpl slots and a parse hook for
 * subclasses to fill. getImageSize reports the cache size, and exitApp ends the process.
 */
package com.solrolin.framework;

import java.io.File;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

public abstract class FrameworkApplication<T> extends Application {
	private CrashHandler crashHandler;
	public LoadingDataImpl impl;
	public LoadingDataImpl updateImpl;
	private boolean isDebug = false;
	public abstract ParseImpl getParseImpl();
	public abstract String getCacheName();
	private ImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		// A null cache name becomes an empty string before it is used as the directory name.
		initImageLoader(getCacheName() == null ? "" : getCacheName());
	}

	public LoadingDataImpl getImpl() {
		return impl;
	}

	public void setImpl(LoadingDataImpl impl) {
		this.impl = impl;
	}

	public LoadingDataImpl getUpdateImpl() {
		return updateImpl;
	}

	public void setUpdateImpl(LoadingDataImpl updateImpl) {
		this.updateImpl = updateImpl;
	}

	public FrameworkApplication<T> getOwnApplication() {
		return this;
	}

	public void initImageLoader(String name) {
		// LIFO runs the newest image requests first. The disk cache is capped at 200 * 1024 * 1024
		// = 209,715,200 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO).memoryCache(new UsingFreqLimitedMemoryCache(200))
				.defaultDisplayImageOptions(
						new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build())
				.discCache(new TotalSizeLimitedDiscCache(StorageUtils.getOwnCacheDirectory(this, name), 200 * 1024 * 1024))
				.enableLogging().build();
		imageLoader = ImageLoader.getInstance(); imageLoader.init(config);
		
	}

	public void exitApp() {
		// System.exit ends the process at once, without further lifecycle callbacks.
		System.exit(0);
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setJsonLog(String st) {
		// Does nothing when no crash handler is set.
		if (crashHandler != null)
			crashHandler.setJsonLog(st);
	}

	public String getImageSize() {
		long size = 0;
		// Sums only the files directly in the cache directory. Integer division truncates, so
		// 3,500,000 bytes gives "3M", 2048 gives "2K", and exactly 1024 stays "1024byte".
		for (File file : StorageUtils.getOwnCacheDirectory(this, getCacheName()).listFiles())
			size += file.length();
		String unit = "";
		if (size > 1024 * 1024) {
			unit = "M";
			size = size / 1024 / 1024;
		} else if (size > 1024) {
			unit = "K";
			size = size / 1024;
		} else
			unit = "byte";
		return size + unit;
	}
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
}
