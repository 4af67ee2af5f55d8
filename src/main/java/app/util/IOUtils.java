/*
 * Small file helpers: one reads an asset fully into memory through the background service's app
 * context, the other writes a bitmap to a JPEG file.
 */
package app.util;

import android.graphics.Bitmap;

import com.brasatix.device.BackgroundService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	private static final Logger LOG = Logger.getLogger("UIInfo");

	/**
	 * Reads a file shipped in the app's assets; null when it is missing or unreadable.
	 */
	public static byte[] loadResource(String path) {
		// Declared outside the try so the finally block can close the stream whether reading
		// succeeded or failed.
		InputStream in = null;
		try {
			in = BackgroundService.appContext.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 at end of stream, and each pass copies only the bytes actually read,
			// so a short final read adds no stale buffer bytes.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			LOG.errorWithThrowable("IOUtils", "Unable to read resource " + path, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Encodes the bitmap as JPEG and only then replaces the file, so a failed encode leaves the
	 * old picture in place. Returns whether the file was written.
	 */
	public static boolean writeJpeg(Bitmap bitmap, File file) throws IOException {
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, encoded)) {
			return false;
		}
		// Opening the FileOutputStream truncates the file, which is why it happens only after
		// encoding succeeded; a write IOException is passed on to the caller.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(encoded.toByteArray());
		}
		return true;
	}
}
