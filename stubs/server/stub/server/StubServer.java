/*
 * A stand-in for the app's backend (ParseUitl.BASE_URL) and for the Qiniu upload host, which are
 * not served by any registry. Tests start it in-process; `java stub.server.StubServer PORT` runs
 * it alone (0 = any free port) and prints its base URL and its upload host.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's backend in memory. Paths under /api/ are the ParseUitl paths, taking GET query
 * strings, url-encoded POST forms and multipart forms alike, and answering {"code":1,"result":..}
 * or {"code":0,"result":"message"}. /files/NAME serves every stored file. The Qiniu upload host
 * (POST / and /mkblk, /bput, /mkfile, see Qiniu) listens on a port of its own, uploadHost().
 */
public final class StubServer {
	private final HttpServer http;
	private final UploadHost uploadHost;
	private final ExecutorService executor;
	/** Guards backend, which holds all state. */
	private final Object lock = new Object();
	private Backend backend;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private int pictures;

	private StubServer(HttpServer http, ExecutorService executor) throws IOException {
		this.http = http;
		this.executor = executor;
		this.backend = new Backend("http://127.0.0.1:" + http.getAddress().getPort() + "/files/", 2000);
		this.uploadHost = new UploadHost(new UploadHost.Handler() {
			@Override
			public Qiniu.Answer answer(String method, URI uri, Map<String, String> headers, byte[] body) {
				return upload(method, uri, headers, body);
			}
		}, executor);
	}

	/** Starts a server on 127.0.0.1:port; port 0 takes any free one. */
	public static StubServer start(int port) {
		try {
			// Bound to the loopback address, so only programs on this machine can reach it,
			// whereas the app's real backend is reached over the network.
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}
			});
			final StubServer server = new StubServer(http, executor);
			http.setExecutor(executor);
			http.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					server.serve(exchange);
				}
			});
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Prints the base URL, then the upload host on a line of its own. */
	public static void main(String[] args) {
		StubServer server = start(Integer.parseInt(args[0]));
		System.out.println(server.baseUrl());
		System.out.println(server.uploadHost());
	}

	/** "http://127.0.0.1:PORT/api/", for the system property collection.base_url. */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
	}

	/** "http://127.0.0.1:UPLOADPORT", for the system property collection.upload_host. */
	public String uploadHost() {
		return "http://127.0.0.1:" + uploadHost.port();
	}

	public void stop() {
		http.stop(0);
		try {
			uploadHost.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		executor.shutdownNow();
	}

	// ------------------------------------------------------------------ seeding, for tests

	/** Forgets everything stored, as at start; ids keep counting up, so none is given twice. */
	public void reset() {
		synchronized (lock) {
			backend = new Backend(backend.url(""), backend.newId());
		}
	}

	/** A category with the given attribute names (its configures); answers its id. */
	public String addCategory(String name, String... configureNames) {
		synchronized (lock) {
			return backend.addCategory(name, configureNames);
		}
	}

	/** A user who logs in with phone and password; answers the id. */
	public String addUser(String phone, String password, String name) {
		synchronized (lock) {
			return backend.addUser(phone, md5(password), name);
		}
	}

	/** A treasure of the user in the category, pictured by image (PNG or JPEG) or, if null, a small PNG; answers its id. */
	public String addProduct(String userId, String name, String categoryId, byte[] image) {
		synchronized (lock) {
			return backend.addProduct(userId, name, categoryId, image != null ? image : picture(240, 320));
		}
	}

	/** An attribute (name：value) shown on the treasure. */
	public void addAttribute(String productId, String name, String value) {
		synchronized (lock) {
			backend.addAttribute(productId, name, value);
		}
	}

	/** A comment of the user on the treasure, as 1013 would make it. */
	public void addComment(String userId, String productId, String content) {
		Req r = new Req();
		r.fields.put("uid", userId);
		r.fields.put("pid", productId);
		r.fields.put("content", content);
		r.fields.put("type", "1");
		synchronized (lock) {
			backend.handle("addProductDis", r);
		}
	}

	/** A dynamic of the user without photos, as 1020 would make it. */
	public void addDynamic(String userId, String content) {
		Req r = new Req();
		r.fields.put("userid", userId);
		r.fields.put("content", content);
		synchronized (lock) {
			backend.handle("addDynamic", r);
		}
	}

	/** The complaints received (1042): uid, content, class, pid and the addresses of their photos. */
	public List<Map<String, Object>> complaints() {
		synchronized (lock) {
			return new ArrayList<Map<String, Object>>(backend.complaints);
		}
	}

	/** fromId follows the museum of toId. */
	public void addFollow(String fromId, String toId) {
		synchronized (lock) {
			backend.addLink("follow", fromId, toId);
		}
	}

	/** userId collects the treasure productId. */
	public void addCollect(String userId, String productId) {
		synchronized (lock) {
			backend.addLink("collect", userId, productId);
		}
	}

	/** A room of the user holding the given treasures; answers its id. */
	public String addRoom(String userId, String name, String... productIds) {
		synchronized (lock) {
			return backend.addRoom(userId, name, productIds);
		}
	}

	/** A banner on the home page, opening url on a tap ("" for none); image null makes a small PNG. */
	public void addAd(byte[] image, String url) {
		synchronized (lock) {
			String name = "ad_" + backend.newId() + (image == null || Images.isPng(image) ? ".png" : ".jpg");
			backend.files.put(name, image != null ? image : picture(640, 240));
			backend.ads.add(new String[] { name, url });
		}
	}

	/** Keys offered in the search menu (1049) until searches rank others above them. */
	public void addHotKeys(String... keys) {
		synchronized (lock) {
			for (String key : keys) {
				if (!backend.hotKeys.containsKey(key)) {
					backend.hotKeys.put(key, 0);
				}
			}
		}
	}

	/** A version offered by the update check, its package served at its download_url. */
	public void addVersion(int code, String name, String content, boolean force) {
		synchronized (lock) {
			backend.addVersion(code, name, content, force);
		}
	}

	/** The SMS code last sent to the phone (1046), or null. */
	public String lastCode(String phone) {
		synchronized (lock) {
			return backend.lastCodes.get(phone);
		}
	}

	/** For tests: the feedback received (1041), oldest first, each with content, class and contact. */
	public List<Map<String, Object>> suggestions() {
		synchronized (lock) {
			return new ArrayList<Map<String, Object>>(backend.suggestions);
		}
	}

	/** While true, upload tokens (1051) are refused, so every photo upload fails. */
	public void setRefuseUploads(boolean refuse) {
		synchronized (lock) {
			backend.refuseUploads = refuse;
		}
	}

	private byte[] picture(int width, int height) {
		int[] colors = { 0xc0392b, 0x2980b9, 0x27ae60, 0x8e44ad, 0xd35400, 0x16a085 };
		return Images.png(width, height, colors[pictures++ % colors.length]);
	}

	/** The lower-case hex MD5 the app sends as a password (CollectionBaseFragment.getMd5). */
	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ HTTP

	/** A request's form fields (query string and body) and uploaded files. */
	static final class Req {
		final Map<String, String> fields = new HashMap<String, String>();
		final List<Part> files = new ArrayList<Part>();

		String s(String name) {
			return fields.get(name);
		}
	}

	static final class Part {
		String name, filename;
		byte[] data;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/api/")) {
				api(ex, path.substring(5), request(ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), body));
			} else if (path.startsWith("/files/") && "GET".equals(ex.getRequestMethod())) {
				file(ex, path.substring(7));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String name, Req r) throws IOException {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		synchronized (lock) {
			try {
				Object result = backend.handle(name, r);
				if (result == null) {
					send(ex, 404, "text/plain", ("no such path: " + name).getBytes(StandardCharsets.UTF_8));
					return;
				}
				reply.put("code", 1);
				reply.put("result", result);
			} catch (Backend.Fail f) {
				reply.put("code", 0);
				reply.put("result", f.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply.put("code", 0);
				reply.put("result", "服务器出错了，请稍后再试");
			}
		}
		send(ex, 200, "application/json; charset=UTF-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex, String name) throws IOException {
		byte[] data;
		synchronized (lock) {
			data = backend.files.get(name);
		}
		if (data == null) {
			send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		send(ex, 200, type, data);
	}

	/** A request to the upload host: a form upload to "/", or a step of a resumable upload. */
	private Qiniu.Answer upload(String method, URI uri, Map<String, String> headers, byte[] body) {
		String path = uri.getPath();
		synchronized (lock) {
			if ("POST".equals(method) && path.equals("/")) {
				return backend.qiniu.formUpload(backend, request(uri.getRawQuery(), headers.get("content-type"), body));
			}
			if ("POST".equals(method) && path.matches("/(mkblk|bput|mkfile)/.*")) {
				return backend.qiniu.resumable(backend, path, headers.get("authorization"), body);
			}
		}
		return Qiniu.Answer.error(404, "no such entry");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	/** The query string plus a url-encoded or multipart body. */
	private static Req request(String query, String type, byte[] body) {
		Req r = new Req();
		parseForm(query, r);
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			m.find();
			parseMultipart(body, m.group(1), r);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), r);
		}
		return r;
	}

	private static void parseForm(String form, Req r) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				r.fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	/** Parts with a filename, or named "file", are files; the others are UTF-8 fields. */
	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// The first delimiter has no CRLF before it.
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
		while (pos >= -2) {
			int start = pos + delimiter.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2;
			int headersEnd = indexOf(body, headEnd, start);
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataStart = headersEnd + headEnd.length;
			int next = indexOf(body, delimiter, dataStart);
			Part part = new Part();
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					String value = line.substring(line.indexOf(':') + 1);
					Matcher name = NAME.matcher(value);
					part.name = name.find() ? name.group(1) : null;
					Matcher filename = FILENAME.matcher(value);
					part.filename = filename.find() ? filename.group(1) : null;
				}
			}
			part.data = Arrays.copyOfRange(body, dataStart, next);
			if (part.filename != null || "file".equals(part.name)) {
				r.files.add(part);
			} else {
				r.fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
