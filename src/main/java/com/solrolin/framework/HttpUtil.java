/*
 * A lazily created singleton runs each request on a cached thread pool. addHttp asks the
 * application's ParseImpl to turn the flag and argument list into parameters and a URL; request
 * performs the exchange; ParseImpl parses the body before a Message carries the result to the
 * caller's Handler. Headers from addHeader are copied onto every connection, uploads included.
 * uploadFile streams a multipart body of precomputed length on the calling thread, so it must not
 * run on the UI thread.
 */
package com.solrolin.framework;

import android.os.Handler;
import android.os.Message;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the app's requests off the UI thread and hands each parsed reply to a handler.
 */
public class HttpUtil {
	private static HttpUtil instance;
	private ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * LinkedHashMap keeps header order; a name added twice keeps its first position but takes the
	 * latest value.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private long count = 0;

	private HttpUtil() {
	}

	public static synchronized HttpUtil getInstance() {
		if (instance == null) {
			instance = new HttpUtil();
		}
		return instance;
	}

	/**
	 * Sent with every request from now on.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * The reply reaches the handler as Message{what=urlFlag, obj=Result}. A request that fails
	 * is parsed as the empty body "".
	 */
	public synchronized long addHttp(final FrameworkApplication<?> application, final int urlFlag,
			final List<Object> list, final boolean isPost, final Handler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Everything below runs on a pool thread; the handler's looper decides which
				// thread sees the result.
				ParseImpl parseImpl = application.getParseImpl();
				List<NameValuePair> params;
				try {
					params = parseImpl.InitObject(urlFlag, list);
				} catch (NullPointerException e) {
					// A null list is allowed for flags whose parameters need none.
					params = new ArrayList<NameValuePair>();
				}
				String body = request(parseImpl.getHttpUrl(urlFlag), params, isPost);
				// obtainMessage puts urlFlag in what and the parsed value in obj, so one handler
				// can tell replies apart by flag.
				Message msg = handler.obtainMessage(urlFlag, parseImpl.ParseObject(urlFlag, body));
				handler.sendMessage(msg);
			}
		});
		// Returned as soon as the task is queued, before the request runs; the first call returns
		// 1, the next 2.
		return ++count;
	}

	public long addUploadThread(UploadThread thread) {
		thread.start();
		// The thread's id serves as the returned handle, unlike the counter addHttp returns.
		return thread.getId();
	}

	/**
	 * GET with the parameters in the query string, or POST them form-encoded. Both in UTF-8.
	 */
	private String request(String url, List<NameValuePair> params, boolean isPost) {
		HttpURLConnection conn = null;
		try {
			String query = encode(params);
			// A url that already holds ? gets "&" plus the query appended; otherwise "?" plus the
			// query. No parameters leave the url unchanged.
			if (!isPost && query.length() > 0) {
				url = url + (url.contains("?") ? "&" : "?") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			setHeaders(conn);
			if (isPost) {
				byte[] data = query.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length streaming sends Content-Length up front and avoids buffering the
				// whole body in memory.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			// An HTTP error status makes getInputStream throw an IOException, so such replies also
			// come back as "".
			return read(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// disconnect runs on both success and failure, after read has already closed the
			// stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Multipart form POST of the parameters followed by each file as a part named "file".
	 * listener, when given, receives the share of the body sent so far, from 0 to 1.
	 */
	public String uploadFile(String url, List<String> filePaths, List<NameValuePair> params,
			UploadListener listener) throws Exception {
		String boundary = "----solrolin" + System.currentTimeMillis();
		List<byte[]> heads = new ArrayList<byte[]>();
		long total = 0;
		StringBuilder sb = new StringBuilder();
		// Parameter parts build up in sb, so they become the start of the first file's head bytes.
		// With no files, they land in the end bytes instead.
		for (NameValuePair pair : params) {
			sb.append("--").append(boundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"").append(pair.getName()).append("\"\r\n");
			sb.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
			sb.append(pair.getValue()).append("\r\n");
		}
		for (String path : filePaths) {
			File file = new File(path);
			sb.append("--").append(boundary).append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n");
			sb.append("Content-Type: application/octet-stream\r\n\r\n");
			byte[] head = sb.toString().getBytes("UTF-8");
			heads.add(head);
			// Each file part counts its head, the file's size and the CRLF after its data. total
			// must equal the bytes written exactly, since fixed-length mode fails on a mismatch.
			total += head.length + file.length() + 2;
			// A fresh builder, so the next head holds only that file's part.
			sb = new StringBuilder();
		}
		sb.append("--").append(boundary).append("--\r\n");
		byte[] end = sb.toString().getBytes("UTF-8");
		total += end.length;

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			setHeaders(conn);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(total);
			OutputStream out = conn.getOutputStream();
			long sent = 0;
			int percent = 0;
			byte[] buffer = new byte[8192];
			for (int i = 0; i < filePaths.size(); i++) {
				out.write(heads.get(i));
				sent += heads.get(i).length;
				InputStream in = new FileInputStream(filePaths.get(i));
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					sent += len;
					// Reported once per whole percent, not once per buffer.
					if (listener != null && sent * 100 / total > percent) {
						// percent jumps to the current value, so a single read that crosses
						// several percent reports only once.
						percent = (int) (sent * 100 / total);
						listener.progress((float) sent / total);
					}
				}
				in.close();
				out.write("\r\n".getBytes("UTF-8"));
				sent += 2;
			}
			out.write(end);
			out.close();
			if (listener != null) {
				// A final 1 is reported after the closing boundary, even if no file read reached
				// it.
				listener.progress(1f);
			}
			return read(conn.getInputStream());
		} finally {
			// disconnect also runs when a write or read throws; the exception still reaches the
			// caller.
			conn.disconnect();
		}
	}

	private void setHeaders(HttpURLConnection conn) {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
	}

	private String encode(List<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder encodes spaces as +, as form encoding expects for both the query string
			// and the POST body.
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private String read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		in.close();
		// The whole reply is buffered and decoded as UTF-8, whatever charset the server declares.
		return bos.toString("UTF-8");
	}
}
