package com.ea.sdk;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Text engine (current font, measuring, drawing, word wrap), the string table by text id in the current
 * language, the language list, the save slots and mutable images.
 */
public final class Text {
	private static Painter target;
	private static Font font = Font.getDefaultFont();
	// the game picks its second font together with red and its first with white: text in the red font stays red
	private static boolean redFont;
	private static int spacing;
	// one row per language: name, "select" label, resource id of its string table
	private static String[][] languages = new String[0][];
	private static int language = -1;
	private static String[] strings = new String[0];

	private Text() {
	}

	public static void setPainter(Painter painter) {
		target = painter;
	}

	public static void setFont(Object newFont) {
		font = (Font) newFont;
		// The colour is read when the font is set, so the painter must be set and coloured first;
		// with no painter this is false.
		redFont = target != null && (target.graphics.getColor() & 0xFFFFFF) == 0xFF0000;
	}

	public static void setLineSpacing(int lineSpacing) {
		spacing = lineSpacing;
	}

	/** Line height: the font's height and the extra spacing. */
	public static int lineHeight() {
		return font.getHeight() + spacing;
	}

	public static int width(TextBuffer text) {
		return font.charsWidth(text.chars, 0, text.length);
	}

	public static void draw(TextBuffer text, int x, int y, int anchor) {
		draw(text, 0, text.length, x, y, anchor);
	}

	public static void draw(TextBuffer text, int offset, int count, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			// VCENTER is not a valid text anchor in MIDP, so it becomes TOP moved up half the font
			// height.
			y -= font.getHeight() >> 1;
			anchor &= ~Graphics.VCENTER;
		}
		// Missing vertical or horizontal parts of the anchor default to TOP and LEFT.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		// The colour is restored after drawing, so a red font does not turn later drawing red.
		int color = target.graphics.getColor();
		target.graphics.setFont(font);
		if (redFont) {
			target.graphics.setColor(0xFF0000);
		}
		target.graphics.drawChars(text.chars, offset, count, x, y, anchor);
		target.graphics.setColor(color);
	}

	/**
	 * Wraps text at maxWidth pixels, breaking lines at spaces, between wide chars, and at breakChar.
	 * lines[0] is the line count; line i starts at lines[2i-1] and ends at lines[2i].
	 */
	public static short[] wrap(TextBuffer text, short[] lines, int maxWidth, short breakChar) {
		// Example, one width unit per char and maxWidth 4: "ab cd" gives the table 2, 0, 2, 3, 5
		// (lines "ab" and "cd").
		int count = 0;
		// A new table has 128 entries: room for 63 lines before it doubles.
		short[] table = lines != null ? lines : new short[128];
		int start = 0;
		// <= so empty text, or text ending in breakChar, still gives a last empty line.
		while (start <= text.length) {
			int end = start;
			int lastSpace = -1;
			int width = 0;
			while (end < text.length && text.chars[end] != breakChar) {
				char ch = text.chars[end];
				width += font.charWidth(ch);
				// end > start keeps at least one char on a line, even one wider than maxWidth.
				if (width > maxWidth && end > start) {
					break;
				}
				if (ch == ' ') {
					lastSpace = end;
				}
				end++;
			}
			int next = end;
			if (end < text.length && text.chars[end] != breakChar) {
				// Below U+2E80 the line breaks back at the last space; from U+2E80 up it breaks
				// before the char that overflowed.
				if (lastSpace > start && text.chars[end] < 0x2e80) {
					end = lastSpace;
				}
				next = end;
				// The line ends before the spaces and the next one starts after them.
				while (next < text.length && text.chars[next] == ' ') {
					next++;
				}
			} else {
				// Steps over breakChar, or past the end so the outer loop stops.
				next = end + 1;
			}
			if (2 * count + 3 > table.length) {
				short[] grown = new short[table.length * 2];
				System.arraycopy(table, 0, grown, 0, table.length);
				table = grown;
			}
			// Offsets are stored as shorts, so the text must stay under 32768 chars.
			table[2 * count + 1] = (short) start;
			table[2 * count + 2] = (short) end;
			count++;
			start = next;
		}
		table[0] = (short) count;
		return table;
	}

	/** Draws lines first..first+count-1 of a wrapped table, one every lineHeight() pixels, the block placed by anchor. */
	public static void drawLines(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
		// The block height counts the line spacing of every line.
		int height = count * lineHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		// Lines are drawn top-anchored one under the other; only the horizontal part of anchor is
		// kept.
		anchor = (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) | Graphics.TOP;
		for (int i = first; i < first + count; i++) {
			// Line numbers start at 1 (index 2i-1), so first must be at least 1.
			int start = lines[2 * i - 1];
			draw(text, start, lines[2 * i] - start, x, y, anchor);
			y += lineHeight();
		}
	}

	/** Fills buf (a new one when null) with the text of id in the current language. */
	public static TextBuffer get(int id, TextBuffer buf) {
		if (buf == null) {
			buf = new TextBuffer();
		}
		buf.setLength(0);
		// An id out of range, or one with no row, leaves the buffer empty.
		if (id >= 0 && id < strings.length && strings[id] != null) {
			buf.append(strings[id]);
		}
		return buf;
	}

	/** Takes the language list (a line a language: name, select label, string table id) and gives the count. */
	public static int loadLanguages(byte[] data) {
		String[] rows = lines(data);
		languages = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			languages[i] = split(rows[i]);
		}
		// Only the first load picks a language; a later load keeps the current one.
		if (language < 0) {
			setLanguage(0);
		}
		return languages.length;
	}

	/** Field 0 (name) or 1 (select label) of a language. */
	public static TextBuffer languageField(int lang, int field, TextBuffer buf) {
		buf.setLength(0);
		buf.append(languages[lang][field]);
		return buf;
	}

	/** Makes sure the string table of the current language is loaded; it holds every group. */
	public static void loadStrings(int group) {
		// group is ignored; the table is reloaded only when none is loaded yet.
		if (strings.length == 0 && language >= 0) {
			setLanguage(language);
		}
	}

	/** Selects a language and loads its string table. */
	public static void setLanguage(int lang) {
		language = lang;
		// Field 2 of the language row is the resource id, as decimal text.
		String[] rows = lines(Resource.load(Integer.parseInt(languages[lang][2])));
		int size = 0;
		for (int i = 0; i < rows.length; i++) {
			// The table is sized by the largest id, so ids may be sparse: ids 0 and 5 give 6
			// entries, the gaps null.
			size = Math.max(size, Integer.parseInt(split(rows[i])[0]) + 1);
		}
		strings = new String[size];
		for (int i = 0; i < rows.length; i++) {
			String[] row = split(rows[i]);
			// Each row is id, tab, text; a repeated id keeps its last row.
			strings[Integer.parseInt(row[0])] = row[1];
		}
	}

	/** The language to use: the saved one when it is on the list, else the default (the first). */
	public static int languageOrDefault(int saved) {
		return saved >= 0 && saved < languages.length ? saved : 0;
	}

	public static byte[] readSave(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("save" + slot, true);
			// Each slot is its own record store with a single record, id 1.
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	/** True when nothing is saved in the slot. */
	public static boolean isSaveEmpty(int slot) {
		return readSave(slot) == null;
	}

	public static void writeSave(int slot, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("save" + slot, true);
			if (store.getNumRecords() == 0) {
				// The first write adds record 1; later writes replace it.
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			// A failed write is only printed; the caller is not told.
			ex.printStackTrace();
		}
	}

	/** A mutable image of the given size. */
	public static Picture createPicture(int width, int height) {
		return new Picture(Image.createImage(width, height));
	}

	private static String[] lines(byte[] data) {
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Falls back to the platform encoding when UTF-8 is not supported.
			text = new String(data);
		}
		int count = 0;
		// Each kept row takes at least one char and a newline, so length/2+1 slots always suffice.
		String[] rows = new String[text.length() / 2 + 1];
		for (int start = 0; start < text.length();) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// A trailing CR is dropped, so CRLF files read the same as LF ones.
			String row = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
			// Blank lines are skipped and take no row.
			if (row.length() > 0) {
				rows[count++] = row;
			}
			start = end + 1;
		}
		String[] result = new String[count];
		System.arraycopy(rows, 0, result, 0, count);
		return result;
	}

	private static String[] split(String row) {
		int count = 1;
		// Fields are tabs plus one: "a\t\tb" gives "a", "" and "b".
		for (int i = row.indexOf('\t'); i >= 0; i = row.indexOf('\t', i + 1)) {
			count++;
		}
		String[] fields = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = row.indexOf('\t', start);
			fields[i] = row.substring(start, end < 0 ? row.length() : end);
			start = end + 1;
		}
		return fields;
	}
}
