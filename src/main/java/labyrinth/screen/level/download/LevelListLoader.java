/*
 * Fetches levels/list.plist from the configured level server, reads every dict in it as a pack,
 * and hands each readable one to the tracker, which adds it to the adapter on the UI thread.
 * setProgressTracker must be called before loadLevels, which blocks on the network.
 */
package labyrinth.screen.level.download;

import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import labyrinth.screen.level.LevelAdapter;
import labyrinth.screen.level.LevelPack;

/** Lists the level server's packs: a plist whose array holds one dict a pack. */
public final class LevelListLoader {
	private DownloadProgressTracker tracker;

	public void setProgressTracker(final DownloadProgressTracker tracker) {
		this.tracker = tracker;
	}

	public void loadLevels(final LevelAdapter adapter, final RemoteLevelScreenActivity activity) {
		try {
			final HttpURLConnection connection = LevelDownloadHelper.open(
					LevelDownloader.serverUrl(activity) + "levels/list.plist", "GET");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 reply is thrown so that the single catch below handles it like a parse
				// or connection error, with one failure message.
				throw new java.io.IOException("HTTP " + connection.getResponseCode());
			}
			final NodeList dicts = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(connection.getInputStream()).getElementsByTagName("dict");
			for (int i = 0; i < dicts.getLength(); i++) {
				// A dict that lacks name, file or levels comes back null and is skipped.
				final LevelPack pack = LevelPack.fromDict((Element) dicts.item(i));
				if (pack != null) {
					tracker.listed(adapter, pack);
				}
			}
			connection.disconnect();
			tracker.listFinished();
		} catch (final Exception e) {
			tracker.failed("Could not get the list of levels.\nPlease check your internet connection.");
		}
	}
}
