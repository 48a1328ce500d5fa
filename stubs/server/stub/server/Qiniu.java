/*
 * A stand-in for the Qiniu upload host the app's uploads go to, which is not served by any
 * registry. Part of the stub server: see StubServer.
 */
package stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Upload tokens in the SDK's format ("accessKey:sign:putPolicy", the policy a URL-safe base64
 * JSON with scope and deadline, signed with HMAC-SHA1 by this server's own secret) and the
 * upload host's form upload ("/") and resumable upload (mkblk, bput, mkfile; the SDK uses it for
 * files over Configuration.putThreshhold). A stored upload answers its key and the picture's
 * width and height as "w" and "h", the keys MainActivity reads.
 */
final class Qiniu {
	static final String ACCESS_KEY = "stub-access-key";
	static final String BUCKET = "collection";

	/** Status and JSON body of an upload host answer. */
	static final class Answer {
		final int status;
		final Map<String, Object> body = new LinkedHashMap<String, Object>();

		Answer(int status) {
			this.status = status;
		}

		static Answer error(int status, String error) {
			Answer a = new Answer(status);
			a.body.put("error", error);
			return a;
		}
	}

	private final byte[] secret = new byte[20];
	/** Blocks of resumable uploads under way, by their ctx. */
	private final Map<String, ByteArrayOutputStream> blocks = new HashMap<String, ByteArrayOutputStream>();
	private int blockCount;

	Qiniu() {
		new SecureRandom().nextBytes(secret);
	}

	String token(long deadline) {
		JsonObject policy = new JsonObject();
		policy.addProperty("scope", BUCKET);
		policy.addProperty("deadline", deadline);
		String encoded = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
		return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
	}

	/** null for a token this server signed that is still valid; otherwise Qiniu's error text. */
	String check(String token) {
		String[] parts = token == null ? new String[0] : token.split(":");
		if (parts.length != 3 || !ACCESS_KEY.equals(parts[0]) || !sign(parts[2]).equals(parts[1])) {
			return "bad token";
		}
		JsonObject policy = JsonParser.parseString(
				new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
		if (!BUCKET.equals(policy.get("scope").getAsString().split(":")[0])) {
			return "bad token";
		}
		if (policy.get("deadline").getAsLong() < Backend.now()) {
			return "expired token";
		}
		return null;
	}

	/** Form upload: fields token, key, file and, when the SDK checks it, crc32. */
	Answer formUpload(Backend backend, StubServer.Req r) {
		String error = check(r.s("token"));
		if (error != null) {
			return Answer.error(401, error);
		}
		byte[] data = r.files.get(0).data;
		if (r.s("crc32") != null && Long.parseLong(r.s("crc32")) != crc32(data)) {
			return Answer.error(406, "crc32 not match");
		}
		return store(backend, r.s("key"), data);
	}

	/** POST /mkblk/{blockSize}, /bput/{ctx}/{offset} and /mkfile/{size}[/mimeType/..]/key/{key}..., authorized by "UpToken token". */
	Answer resumable(Backend backend, String path, String authorization, byte[] body) {
		String error = check(authorization == null ? null : authorization.replaceFirst("^UpToken ", ""));
		if (error != null) {
			return Answer.error(401, error);
		}
		String[] parts = path.substring(1).split("/");
		if ("mkfile".equals(parts[0])) {
			String key = null;
			for (int i = 2; i + 1 < parts.length; i += 2) {
				if ("key".equals(parts[i])) {
					key = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
				}
			}
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
				byte[] block = blocks.remove(ctx).toByteArray();
				file.write(block, 0, block.length);
			}
			return store(backend, key, file.toByteArray());
		}
		String ctx;
		if ("mkblk".equals(parts[0])) {
			ctx = "block" + (++blockCount);
			blocks.put(ctx, new ByteArrayOutputStream());
		} else {
			// The offset in a bput path is never read and each chunk is simply appended to its
			// block, whereas Qiniu rejects a bput whose offset does not match the block's current
			// size.
			ctx = parts[1];
		}
		ByteArrayOutputStream block = blocks.get(ctx);
		block.write(body, 0, body.length);
		Answer a = new Answer(200);
		a.body.put("ctx", ctx);
		// This is always an empty string here, where Qiniu's mkblk and bput answers carry the
		// block's checksum; the host field that Qiniu also returns is absent too.
		a.body.put("checksum", "");
		a.body.put("crc32", crc32(body));
		a.body.put("offset", block.size());
		return a;
	}

	private static Answer store(Backend backend, String key, byte[] data) {
		backend.files.put(key, data);
		Answer a = new Answer(200);
		// Qiniu's default answer also carries the file's hash, which is absent here; w and h are
		// added whenever ImageIO can read the data, without any return body in the token's policy.
		a.body.put("key", key);
		int[] size = Images.size(data);
		if (size != null) {
			a.body.put("w", size[0]);
			a.body.put("h", size[1]);
		}
		return a;
	}

	private String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret, "HmacSHA1"));
			return base64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String base64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	private static long crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}
}
