package labyrinth.screen.level;

import java.io.File;
import java.util.Comparator;

/**
 * Orders level pack files by the number that starts their names ("0_CustomLevels_1.plist",
 * "1_Beginner.plist", ...), then by name.
 */
public final class LevelPackFileComparator implements Comparator<File> {
	@Override
	public int compare(final File a, final File b) {
		final int order = Long.compare(leadingNumber(a.getName()), leadingNumber(b.getName()));
		return order != 0 ? order : a.getName().compareTo(b.getName());
	}

	private static long leadingNumber(final String name) {
		int end = 0;
		while (end < name.length() && end < 18 && Character.isDigit(name.charAt(end))) {
			end++;
		}
		return end == 0 ? Long.MAX_VALUE : Long.parseLong(name.substring(0, end));
	}
}
