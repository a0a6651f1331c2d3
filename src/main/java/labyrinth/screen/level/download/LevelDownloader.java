package labyrinth.screen.level.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import labyrinth.screen.level.LevelPack;

/**
 * The player's own levels on the level server: the player's id, made once and kept in the
 * settings, and where the server keeps that id's level pack.
 */
public final class LevelDownloader {
	/** The level server used until the "levelserver" setting names another. */
	static final String DEFAULT_SERVER = "http://127.0.0.1:8642/";

	private final String userId;
	private final String server;

	public LevelDownloader(final Context context) {
		final SharedPreferences settings = context.getSharedPreferences("LabyrinthSettings", Context.MODE_PRIVATE);
		String id = settings.getString("userid", null);
		if (id == null) {
			id = Integer.toString(100000 + new Random().nextInt(900000));
			settings.edit().putString("userid", id).commit();
		}
		userId = id;
		server = serverUrl(context);
	}

	/** The level server's address, ending in a slash. */
	static String serverUrl(final Context context) {
		return context.getSharedPreferences("LabyrinthSettings", Context.MODE_PRIVATE)
				.getString("levelserver", DEFAULT_SERVER);
	}

	public String getUserId() {
		return userId;
	}

	public String getPlistUrl() {
		return server + "users/" + userId + "/levels.plist";
	}

	public String getZipUrl() {
		return server + "users/" + userId + "/levels.zip";
	}

	/** Whether the server has levels for this id: SUCCESS, NOT_FOUND or CONNECTION_FAILED. */
	public int getStatus() {
		return LevelDownloadHelper.status(getPlistUrl());
	}

	/** Reads a downloaded pack's plist, as the level list reads the shipped ones. */
	public static LevelPack parseLevelFile(final String path) {
		try {
			return LevelPack.read(new File(path), DocumentBuilderFactory.newInstance().newDocumentBuilder());
		} catch (final ParserConfigurationException e) {
			return null;
		}
	}
}
