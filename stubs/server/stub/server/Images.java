/*
 * A stand-in for the app's backend and upload host, which are not served by any registry.
 * Part of the stub server: see StubServer.
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** The files the stub server makes itself, and the size of stored pictures. */
final class Images {
	private Images() {
	}

	/** A plain PNG of the given size and colour (0xRRGGBB). */
	static byte[] png(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** {width, height} of a picture ImageIO can read; null for anything else. */
	static int[] size(byte[] data) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			return image == null ? null : new int[] { image.getWidth(), image.getHeight() };
		} catch (IOException e) {
			return null;
		}
	}

	static boolean isPng(byte[] data) {
		return data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
	}

	/** The update package of a version: a small zip naming it. */
	static byte[] packageFile(String versionName) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(versionName.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
