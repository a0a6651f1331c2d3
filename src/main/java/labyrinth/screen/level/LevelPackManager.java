package labyrinth.screen.level;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import labyrinth.ResourceIdSet;

/**
 * Finds the level packs of one build and hands them to the level list that it is attached to. The
 * packs live in the app's files dir, each a zip of levels beside a .plist of the same base name.
 */
public abstract class LevelPackManager {
	/** The level list that the packs are loaded for. */
	protected LevelScreenActivity context;

	public final void attach(final LevelScreenActivity activity) {
		context = activity;
	}

	public final synchronized void reloadLevels() {
		loadLevelPacks();
	}

	/** The lite build needs no licence check; every other build checks its licence at start. */
	public final boolean isLicensed() {
		return isLite();
	}

	/** Whether the files dir holds a pack that was not shipped with the app. */
	public final boolean hasDownloadedLevels() {
		final List<String> shipped = Arrays.asList(shippedLevels());
		final File[] files = context.getFilesDir().listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.getName().endsWith(".zip") && !shipped.contains(file.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads a pack's plist with its progress from the level preferences, and records its number of
	 * levels there. Answers null for any file that is not a pack's plist.
	 */
	public final LevelPack parseLevelPack(final File file, final SharedPreferences levelprefs,
			final SharedPreferences.Editor editor, final DocumentBuilder parser) {
		final LevelPack pack = LevelPack.read(file, parser);
		if (pack != null) {
			pack.setCurrent(levelprefs.getInt(pack.getName() + "current", 0));
			pack.setCompleted(levelprefs.getInt(pack.getName() + "completed", 0));
			editor.putInt(pack.getName() + "numberoflevels", pack.getNumberOfLevels());
		}
		return pack;
	}

	/** Copies the packs shipped in the assets' levels folder into the files dir. */
	public final void installShippedLevels() {
		final byte[] buffer = new byte[8192];
		for (final String name : shippedLevels()) {
			try {
				final InputStream in = context.getAssets().open("levels/" + name);
				final OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String[] shippedLevels() {
		try {
			return context.getAssets().list("levels");
		} catch (final IOException e) {
			return new String[0];
		}
	}

	public abstract void loadLevelPacks();

	public abstract boolean isLite();

	public abstract ResourceIdSet createResourceIds();
}
