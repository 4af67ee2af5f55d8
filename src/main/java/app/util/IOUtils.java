package app.util;

import com.brasatix.device.BackgroundService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	private static final Logger LOG = Logger.getLogger("UIInfo");

	/**
	 * Reads a file shipped in the app's assets; null when it is missing or unreadable.
	 */
	public static byte[] loadResource(String path) {
		InputStream in = null;
		try {
			in = BackgroundService.appContext.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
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
}
