package labyrinth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

import se.cyreno.labyrinth.full.StartUpActivity;

/** What the tests share: the app's start, and level packs written for the level server stand-in. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Starts the app as a user does: AppContainer then holds the screen, the resources and the packs. */
	public static StartUpActivity startApp() {
		return Robolectric.buildActivity(StartUpActivity.class).setup().get();
	}

	/**
	 * Writes a pack into dir as base.plist and base.zip (or the given names), its levels those of
	 * the shipped Beginner pack.
	 */
	public static void writePack(final File dir, final String plistName, final String zipName, final String packName,
			final String fileName) throws IOException {
		dir.mkdirs();
		Files.write(new File(dir, plistName).toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
				+ "<key>name</key><string>" + packName + "</string>\n<key>file</key><string>" + fileName + "</string>\n"
				+ "<key>levels</key><integer>2</integer>\n</dict>\n</plist>\n").getBytes(StandardCharsets.UTF_8));
		try (ZipFile shipped = new ZipFile("assets/levels/1_Beginner.zip");
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, zipName)))) {
			for (final String entry : new String[] { "level0.txt", "level1.txt" }) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(shipped.getInputStream(shipped.getEntry(entry)).readAllBytes());
				out.closeEntry();
			}
		}
	}
}
