/*
 * Maps HTTP replies from the level server onto three result codes that callers compare with
 * SUCCESS. status sends a HEAD request to ask whether a file exists. download streams a GET body
 * into a temporary .part file and then renames it into place, so an unfinished transfer never sits
 * under the final name. downloadPlist and downloadZip both go through that same download.
 */
package labyrinth.screen.level.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import labyrinth.screen.level.LevelPack;

/** Fetches level files from the level server into the app's files dir. */
public final class LevelDownloadHelper {
	public static final int SUCCESS = 0;
	public static final int NOT_FOUND = 1;
	public static final int CONNECTION_FAILED = 2;

	static HttpURLConnection open(final String url, final String method) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// The timeouts are in milliseconds: five seconds to connect and ten between reads. Past
		// either, a SocketTimeoutException, which is an IOException, is reported as
		// CONNECTION_FAILED.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		return connection;
	}

	/**
	 * For example, 200 gives SUCCESS, 404 gives NOT_FOUND, and any other code, such as 403 or 500,
	 * gives CONNECTION_FAILED.
	 */
	private static int result(final int httpCode) {
		return httpCode == HttpURLConnection.HTTP_OK ? SUCCESS
				: httpCode == HttpURLConnection.HTTP_NOT_FOUND ? NOT_FOUND : CONNECTION_FAILED;
	}

	/** Whether the server has the file: SUCCESS, NOT_FOUND or CONNECTION_FAILED. */
	static int status(final String url) {
		try {
			final HttpURLConnection connection = open(url, "HEAD");
			final int code = connection.getResponseCode();
			connection.disconnect();
			return result(code);
		} catch (final IOException e) {
			return CONNECTION_FAILED;
		}
	}

	/** Saves the file at url into the files dir as name, whole or not at all. */
	private static int download(final Context context, final String url, final String name) {
		try {
			final HttpURLConnection connection = open(url, "GET");
			final int code = connection.getResponseCode();
			// On any other code nothing is written, but the code is still mapped below, so a 404
			// reports NOT_FOUND.
			if (code == HttpURLConnection.HTTP_OK) {
				final File part = new File(context.getFilesDir(), name + ".part");
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(part);
				final byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
				// A failed rename counts as a failed download, even though all the bytes arrived.
				if (!part.renameTo(new File(context.getFilesDir(), name))) {
					return CONNECTION_FAILED;
				}
			}
			connection.disconnect();
			return result(code);
		} catch (final IOException e) {
			return CONNECTION_FAILED;
		}
	}

	public static int downloadPlist(final Context context, final String url, final String name) {
		return download(context, url, name);
	}

	public static int downloadZip(final Context context, final String url, final String name) {
		return download(context, url, name);
	}

	/** Records a newly downloaded pack in the level preferences, with no progress yet. */
	public static void saveLevelPack(final LevelPack pack, final SharedPreferences levelprefs) {
		// The keys are the pack name followed by numberoflevels, current and completed, the same
		// keys that LevelPackManager reads. commit writes them before it returns.
		levelprefs.edit().putInt(pack.getName() + "numberoflevels", pack.getNumberOfLevels())
				.putInt(pack.getName() + "current", 0).putInt(pack.getName() + "completed", 0).commit();
	}
}
