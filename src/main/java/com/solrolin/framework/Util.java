/*
 * Static Android helpers: version lookups from the package manager, relative time labels, an input
 * filter that strips line breaks, and reads of manifest meta-data. Every lookup of the app's own
 * package falls back when the package manager throws: 0 for the version code, "" for the version
 * name and null for meta-data. timeToString works in seconds, while the system clock works in
 * milliseconds, so it converts both ways.
 */
package com.solrolin.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Date;

public class Util {

	/**
	 * versionCode comes from the app's own PackageInfo; a failed lookup returns 0.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVierSionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * time is in seconds. Under a minute gives 刚刚, under an hour N分钟前, under a day N小时前,
	 * older times the date in the context's date format.
	 */
	public static String timeToString(long time, Context context) {
		// diff is the number of seconds since time. A time in the future gives a negative diff, so
		// it also reads 刚刚. Example: a diff of 7200 fails the hour test and passes the day test,
		// and 7200 / 3600 gives 2小时前.
		long diff = System.currentTimeMillis() / 1000 - time;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 60 * 60) {
			// Integer division rounds down, so 119 seconds gives 1分钟前.
			return diff / 60 + "分钟前";
		} else if (diff < 24 * 60 * 60) {
			return diff / 3600 + "小时前";
		}
		// The seconds are multiplied back to milliseconds because Date expects milliseconds since
		// the epoch.
		return DateFormat.getDateFormat(context).format(new Date(time * 1000));
	}

	/**
	 * Line breaks typed or pasted into the field are dropped. The field's other filters stay.
	 */
	public static void setEditTextNoEnter(EditText editText) {
		InputFilter[] filters = editText.getFilters();
		// Copying into an array one longer keeps the field's existing filters, such as a length
		// limit, and appends this filter last.
		InputFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
		newFilters[filters.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Only the inserted span between start and end is looked at, so text already in
				// the field is never touched.
				String st = source.subSequence(start, end).toString();
				if (st.contains("\n")) {
					return st.replace("\n", "");
				}
				// Returning null accepts the source unchanged; otherwise the returned text
				// replaces the typed or pasted span.
				return null;
			}
		};
		editText.setFilters(newFilters);
	}

	/**
	 * The application's manifest meta-data value for key, or null when there is none.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// An application with no meta-data at all has a null Bundle, which is checked before
			// reading the key.
			if (info.metaData != null) {
				return info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
