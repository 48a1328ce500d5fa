/*
 * A lazily created singleton keeps the activity and the camera target Uri between showChoose and
 * onActivityResult, so both steps must use the same instance. For the camera, an empty MediaStore
 * image entry is created first and passed as the output location; the gallery path uses the chosen
 * item's Uri. Either way getPath resolves the Uri to a file path through the DATA column, and
 * revitionImageSize can load a downscaled bitmap from that path.
 */
package com.solrolin.framework;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Takes a picture with the camera or picks one from the gallery. The activity's result must be
 * passed to onActivityResult, which hands the picture's file path to the listener.
 */
public class ImageChooseUtil {
	/**
	 * Request codes that let onActivityResult tell its own results apart from the activity's other
	 * requests.
	 */
	private static final int CAMERA = 3001;
	private static final int GALLERY = 3002;
	private static ImageChooseUtil instance;
	private BaseActivity activity;
	// Where the camera writes the picture it takes.
	private Uri cameraUri;

	public static synchronized ImageChooseUtil getInstance() {
		if (instance == null) {
			instance = new ImageChooseUtil();
		}
		return instance;
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * isCamera true opens the camera, false the gallery.
	 */
	public void showChoose(boolean isCamera, BaseActivity activity) {
		// Stored for onActivityResult and getPath, which use its content resolver.
		this.activity = activity;
		if (isCamera) {
			// The entry is inserted empty so the camera has a content Uri to write into.
			cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new ContentValues());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			activity.startActivityForResult(intent, CAMERA);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, GALLERY);
		}
	}

	/**
	 * Results of other requests are ignored, and so is a cancelled choice. With isShow the picture,
	 * at most maxPx on each side, is also shown in imageView, which the listener gets back.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, boolean isShow,
			ImageView imageView, int maxPx, OnActivityResultListener listener) {
		if (requestCode != CAMERA && requestCode != GALLERY) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == CAMERA) {
				// The camera wrote nothing, so the empty entry made for it goes.
				activity.getContentResolver().delete(cameraUri, null, null);
			}
			return;
		}
		// For the camera, the stored Uri is used rather than data, because the picture went to the
		// location given in EXTRA_OUTPUT.
		String path = getPath(requestCode == CAMERA ? cameraUri : data.getData());
		if (isShow) {
			imageView.setImageBitmap(revitionImageSize(path, maxPx));
		}
		listener.resultComplete(path, imageView);
	}

	private String getPath(Uri uri) {
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		String path = null;
		// An empty query result leaves path null, and the listener receives that null.
		if (cursor.moveToFirst()) {
			path = cursor.getString(0);
		}
		cursor.close();
		return path;
	}

	/**
	 * Decodes the picture scaled down by a power of two until neither side is above maxPx. For
	 * example, 4000x3000 with 2560 is decoded at 2000x1500.
	 */
	public Bitmap revitionImageSize(String path, int maxPx) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Integer division is used, so 4000x3000 with maxPx 1000 stops at 4, since 4000/4 is not
		// above 1000, giving 1000x750.
		while (options.outWidth / sampleSize > maxPx || options.outHeight / sampleSize > maxPx) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		// The loop yields only powers of two, which BitmapFactory honours as the sample size.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public interface OnActivityResultListener {
		void resultComplete(String path, ImageView imageView);
	}
}
