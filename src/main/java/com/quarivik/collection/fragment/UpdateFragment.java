/*
 * Shows an update dialog that compares the installed version code with the update record held by
 * UpdateUtil and, when a newer one exists, lets the user download and install it. initView decides
 * which controls are visible and wires the buttons, and the confirm button calls load. load runs
 * the download on a worker thread through getFileFromServer, checks the archive with
 * hasAppSignature, then hands it to installApk. The worker reports progress and failures to
 * thanderl, which updates the bar and percentage on the UI thread. The isStop flag is shared by
 * the cancel button, onDismiss and the read loop, so cancelling or closing the dialog ends a
 * running download.
 */
package com.quarivik.collection.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.VersionData;
import com.solrolin.framework.BaseDialog;
import com.solrolin.framework.BaseDialogFragment;
import com.solrolin.framework.UpdateUtil;
import com.solrolin.framework.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateFragment extends BaseDialogFragment {

	private LinearLayout bottonLauout;
	private TextView tv2;
	private TextView cancle, enter, nowVersion, newVersion, cancleDownload, newVersionTitle;
	private ProgressBar progress;
	private VersionData data;
	private TextView now_count;
	private PackageInfo info;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog width is the default display width minus 100 pixels.
		BaseDialog dialog = new BaseDialog(baseactivity, baseactivity.getWindowManager().getDefaultDisplay().getWidth() - 100);
		return dialog;
	}

	@Override
	protected void initView() {
		try {
			// info supplies the installed versionCode that the isUpdate comparison below uses.
			info = baseactivity.getPackageManager().getPackageInfo(baseactivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		data = (VersionData) UpdateUtil.getInstance(getBaseApplication()).getUpdata();
		// A forced update cannot be closed by back or by an outside tap, so the only way out is
		// cancel, which also exits the app.
		if (data.isForce()) {
			setCancelable(false);
			getDialog().setCanceledOnTouchOutside(false);
		}
		bottonLauout = (LinearLayout) view.findViewById(R.id.botton_lauout);
		tv2 = (TextView) view.findViewById(R.id.content);
		cancle = (TextView) view.findViewById(R.id.cancle);
		newVersionTitle = (TextView) view.findViewById(R.id.new_version_title);
		nowVersion = (TextView) view.findViewById(R.id.now_version);
		newVersion = (TextView) view.findViewById(R.id.new_version);
		cancleDownload = (TextView) view.findViewById(R.id.cancle_download);
		cancleDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only sets the flag; the read loop in getFileFromServer sees it on its next pass
				// and stops.
				isStop = true;
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (data.isForce())
					baseactivity.getBaseApplication().exitApp();
			}
		});
		enter = (TextView) view.findViewById(R.id.enter);
		enter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				tv2.setText("正在下载更新");
				load();
			}
		});
		progress = (ProgressBar) view.findViewById(R.id.down_bar);
		now_count = (TextView) view.findViewById(R.id.now_count);
		// If isUpdate reports no newer version for the installed versionCode, every control is
		// hidden except newVersionTitle, which shows the up-to-date notice.
		if (data.isUpdate(info.versionCode)) {
			String st = data.getContent();
			tv2.setText(getResources().getString(R.string.update_content_) + "\n" + st);
			enter.setVisibility(View.VISIBLE);
			cancle.setVisibility(View.VISIBLE);
			bottonLauout.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);
			nowVersion.setVisibility(View.VISIBLE);
			nowVersion.setText(getResources().getString(R.string.now_version_) + "v" + Util.getVersionCode(baseactivity) + "." + Util.getVierSionName(baseactivity));
			newVersion.setText(getResources().getString(R.string.new_version_) + "v" + data.getVersion_code());
			newVersion.setVisibility(View.VISIBLE);
		} else {
			bottonLauout.setVisibility(View.GONE);
			enter.setVisibility(View.GONE);
			cancle.setVisibility(View.GONE);
			nowVersion.setVisibility(View.GONE);
			newVersion.setVisibility(View.GONE);
			newVersionTitle.setText("温馨提示\n您的版本已经是最新的了！");
			tv2.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closing the dialog by any route, including dismiss from the cancel button or from the
		// worker, stops a running download.
		isStop = true;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_update;
	}

	public void load() {
		// Reset here so that an earlier cancel does not stop this new download at once.
		isStop = false;
		view.findViewById(R.id.down_lay).setVisibility(View.VISIBLE);
		view.findViewById(R.id.content_layout).setVisibility(View.GONE);
		new Thread() {
			public void run() {
				// The file is written to external storage, so without mounted storage the worker
				// only posts a -1 error message.
				if (!Environment.getExternalStorageState().equals(

				Environment.MEDIA_MOUNTED)) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = "需要SD卡才能升级哦~";
					thanderl.sendMessage(msg);
				} else {
					try {
						File file = getFileFromServer(data.getDownload_url(), "apk");
						// When stopped, getFileFromServer returned null, so the file is not
						// touched in this branch; a stopped forced update exits the app.
						if (isStop) {
							dismiss();
							if (data.isForce()) {
								baseactivity.getBaseApplication().exitApp();
							}
						} else {
							// The archive is installed only if its package name and full signature
							// array equal the running app's; otherwise the file is deleted and the
							// exception leads to the -1 failure message.
							if (!hasAppSignature(file)) {
								file.delete();
								throw new SecurityException("apk signature mismatch");
							}
							installApk(file);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = -1;
						msg.obj = "下载apk失败";
						thanderl.sendMessage(msg);
					}

				}
			};
		}.start();
	}

	private boolean isStop = false;

	/**
	 * Returns false when the archive cannot be parsed, carries no signatures, or the own package
	 * lookup fails. Arrays.equals needs the same count and order of Signature elements.
	 */
	private boolean hasAppSignature(File file) {
		PackageManager pm = baseactivity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0)
			return false;
		try {
			PackageInfo own = pm.getPackageInfo(baseactivity.getPackageName(), PackageManager.GET_SIGNATURES);
			return own.packageName.equals(archive.packageName) && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Streams path into a file called name in the external storage root, replacing any earlier
	 * one, in 1024-byte reads. Each read posts the running byte total to thanderl as the message
	 * what. Returns null if isStop was set during the read.
	 */
	public File getFileFromServer(String path, String name) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		// HttpURLConnection gives -1 here when the server sends no length, so the bar maximum
		// comes straight from the response header.
		progress.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream fos = new FileOutputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		try {
			// isStop is checked after every read, so a cancel takes effect within one buffer.
			while ((len = bis.read(buffer)) != -1 && !isStop) {
				fos.write(buffer, 0, len);
				total += len;
				// 获取当前下载量
				thanderl.sendEmptyMessage(total);
			}
		} finally {
			// The streams and the connection are closed even when a read or write throws.
			fos.close();
			bis.close();
			is.close();
			conn.disconnect();
		}
		if (isStop) {
			file = null;
		}
		return file;
	}

	/**
	 * 处理返回的handler
	 */
	private Handler thanderl = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what -1 marks a failure: the toast shows msg.obj, the progress resets, and the
			// content view with the update notes returns so the user can try again. Any other what
			// is a byte total.
			if (msg.what == -1) {
				baseactivity.showToast((String) msg.obj);
				progress.setProgress(0);
				now_count.setText("0%");
				view.findViewById(R.id.down_lay).setVisibility(View.GONE);
				view.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
				String st = data.getContent();
				tv2.setText(getResources().getString(R.string.update_content_) + "\n" + st);
			} else {
				progress.setProgress(msg.what);
				int max = progress.getMax();
				// The percentage is the total over the maximum; for example 512000 of 2048000
				// bytes gives 25%.
				float fl = msg.what / (float) max * 100;
				now_count.setText((int) fl + "%");
			}
		};
	};

	/**
	 * Starts the system package-archive view on the file URI, then exits the app right after
	 * starting it.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		baseactivity.startActivity(intent);
		baseactivity.getBaseApplication().exitApp();
	}

}
