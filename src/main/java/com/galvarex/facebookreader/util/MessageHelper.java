/*
 * Builds a word-based preview of a message, cutting mid-word only when the first word alone
 * exceeds the limit.
 */
package com.galvarex.facebookreader.util;

public class MessageHelper {

	public static String createMessageSnippet(String msg, int lenghtLimit) {
		String snippet = "";
		if (msg == null)
			return snippet;
		String[] snipWords = msg.split(EmoticonsHelper.WHITESPACE_PATTERN);
		if (snipWords.length > 0) {
			if (snipWords[0].length() > lenghtLimit) {
				snippet = msg.substring(0, lenghtLimit);
				snippet += "...";
			} else {
				for (String word : snipWords) {
					// Checked before appending, so the output may overrun the limit by one word.
					if (snippet.length() >= lenghtLimit) {
						snippet += "...";
						break;
					}
					snippet += word + " ";
				}
			}
		}
		return snippet;
	}

}
