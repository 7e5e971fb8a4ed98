package kioserver;

import de.elvevio.android.kickitout.webservice.CsvDeserializer;

import java.util.LinkedHashMap;

/**
 * Part of the stand-in for the game's server (see {@link KioServer}): one stored record. The
 * columns the client reads are written by {@link #line} in the order of the model's KEYS, the
 * same lists the client's {@link CsvDeserializer} reads them with; other keys stay on the server.
 */
class Row extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	Row set(String key, Object value) {
		put(key, value == null ? "" : String.valueOf(value));
		return this;
	}

	String s(String key) {
		String v = get(key);
		return v == null ? "" : v;
	}

	long l(String key) {
		try {
			return Long.parseLong(s(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	int i(String key) {
		return (int) l(key);
	}

	boolean b(String key) {
		return "true".equals(s(key));
	}

	Row add(String key, long delta) {
		return set(key, l(key) + delta);
	}

	/** the answer line: the values of the keys, separator and backslash escaped */
	String line(String[] keys) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < keys.length; k++) {
			if (k > 0)
				sb.append(KioServer.SEPARATOR);
			for (char c : s(keys[k]).toCharArray()) {
				if (c == '\n') {
					sb.append("\\n");
					continue;
				}
				if (c == '\\' || c == KioServer.SEPARATOR)
					sb.append('\\');
				if (c != '\r')
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
