/*
 * Pairs a title with a data string. toString writes them joined by a blank line and parse reads
 * that form back.
 */
package com.elvaren.base.ui.app;

import com.elvaren.base.tool.Misc;

public class MediaEntry {
	private static final String SPLIT = "\n\n";
	public static final MediaEntry MUTE = new MediaEntry("\ufffd?\u8ba4\ufffd??\ufffd?", null);
	public final String title;
	public final String data;

	public MediaEntry(String title, String data) {
		this.title = title;
		this.data = data;
	}

	/**
	 * Returns null for empty input or any split other than two parts: "a\n\nb" gives ("a","b"),
	 * "a\n\nb\n\nc" gives null.
	 */
	public static MediaEntry parse(String data) {
		if (!Misc.isEmpty(data) && data.split(SPLIT).length == 2) {
			String[] item = data.split(SPLIT);
			return new MediaEntry(item[0], item[1]);
		} else
			return null;

	}

	@Override
	public String toString() {
		return this.title + SPLIT + this.data;
	}
}
