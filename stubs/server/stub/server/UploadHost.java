/*
 * A stand-in for the Qiniu upload host the app's uploads go to, which is not served by any
 * registry. Part of the stub server: see StubServer.
 */
package stub.server;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * The upload host on a plain socket, one request per connection. The SDK takes an answer for
 * Qiniu's only when it carries a header named exactly "X-Reqid" (ResponseHandler), and the JDK's
 * HttpServer writes header names as "X-reqid", so this host writes its own answers.
 */
final class UploadHost {
	interface Handler {
		/** headers holds the request's header names in lower case. */
		Qiniu.Answer answer(String method, URI uri, Map<String, String> headers, byte[] body);
	}

	private final ServerSocket socket;
	private final Gson gson = new Gson();

	UploadHost(final Handler handler, final ExecutorService executor) throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket client = socket.accept();
						executor.execute(new Runnable() {
							@Override
							public void run() {
								serve(client, handler);
							}
						});
					}
				} catch (IOException closed) {
					// stop() closed the socket
				}
			}
		}, "stub-upload-host");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	int port() {
		return socket.getLocalPort();
	}

	void close() throws IOException {
		socket.close();
	}

	private void serve(Socket client, Handler handler) {
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			String[] requestLine = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String header = line(in); !header.isEmpty(); header = line(in)) {
				int colon = header.indexOf(':');
				headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			// Only Content-Length sizes the body here, so a chunked body is read as empty, whereas
			// HTTP/1.1 requires servers to decode chunked request bodies.
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
			for (int read = 0; read < body.length;) {
				int n = in.read(body, read, body.length - read);
				if (n < 0) {
					throw new IOException("request body cut short");
				}
				read += n;
			}
			Qiniu.Answer answer;
			try {
				answer = handler.answer(requestLine[0], new URI(requestLine[1]), headers, body);
			} catch (Exception e) {
				e.printStackTrace();
				answer = Qiniu.Answer.error(500, String.valueOf(e));
			}
			byte[] json = gson.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
			// Every answer closes its connection, so a client never gets a second request through
			// it, though HTTP/1.1 keeps connections open by default.
			String head = "HTTP/1.1 " + answer.status + (answer.status == 200 ? " OK" : " Error") + "\r\n"
					+ "X-Reqid: " + UUID.randomUUID() + "\r\n"
					+ "Content-Type: application/json\r\n"
					+ "Content-Length: " + json.length + "\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(json);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
				// already gone
			}
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
