package de.elvevio.android.kickitout.webservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits one line of a server answer into its columns. Columns are separated by the separator
 * char; a backslash escapes the next char ("\n" stands for a line break), so values may hold the
 * separator. The i-th column is stored under keys[i]; missing trailing columns stay absent.
 */
public class CsvDeserializer {
	private final char separator;

	public CsvDeserializer(char separator) {
		this.separator = separator;
	}

	public Map<String, String> deserialize(String line, String[] keys) {
		Map<String, String> result = new HashMap<String, String>();
		if (line == null)
			return result;
		StringBuilder value = new StringBuilder();
		int column = 0;
		for (int i = 0; i < line.length() && column < keys.length; i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				char next = line.charAt(++i);
				value.append(next == 'n' ? '\n' : next);
			} else if (c == separator) {
				result.put(keys[column++], value.toString());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		if (column < keys.length)
			result.put(keys[column], value.toString());
		return result;
	}
}
