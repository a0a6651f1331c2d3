package labyrinth.screen.level;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One level pack as the lists show it: its name, the zip that holds its levels, how many levels it
 * has, and the player's progress (the level to play next and how many are completed).
 */
public final class LevelPack {
	private final String name;
	private final String fileName;
	private final int numberOfLevels;
	private int current;
	private int completed;

	public LevelPack(final String name, final String fileName, final int numberOfLevels) {
		this.name = name;
		this.fileName = fileName;
		this.numberOfLevels = numberOfLevels;
	}

	/**
	 * Reads a pack from a plist dict of key/value pairs: name, file and levels. Answers null when a
	 * key is missing.
	 */
	public static LevelPack fromDict(final Element dict) {
		String name = null;
		String file = null;
		int levels = -1;
		final NodeList children = dict.getElementsByTagName("key");
		for (int i = 0; i < children.getLength(); i++) {
			final String key = children.item(i).getTextContent().trim();
			// The value is the next element after its key.
			Node next = children.item(i).getNextSibling();
			while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
				next = next.getNextSibling();
			}
			if (next == null) {
				continue;
			}
			final String text = next.getTextContent().trim();
			if (key.equals("name")) {
				name = text;
			} else if (key.equals("file")) {
				file = text;
			} else if (key.equals("levels")) {
				levels = Integer.parseInt(text);
			}
		}
		if (name == null || file == null || levels < 0) {
			return null;
		}
		return new LevelPack(name, file, levels);
	}

	/** Reads a pack's .plist file; answers null for any other file or one that does not parse. */
	public static LevelPack read(final File plist, final DocumentBuilder parser) {
		if (!plist.getName().endsWith(".plist")) {
			return null;
		}
		try {
			final Document document = parser.parse(plist);
			final NodeList dicts = document.getElementsByTagName("dict");
			return dicts.getLength() == 0 ? null : fromDict((Element) dicts.item(0));
		} catch (final Exception e) {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public int getNumberOfLevels() {
		return numberOfLevels;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(final int current) {
		this.current = current;
	}

	public int getCompleted() {
		return completed;
	}

	public void setCompleted(final int completed) {
		this.completed = completed;
	}
}
