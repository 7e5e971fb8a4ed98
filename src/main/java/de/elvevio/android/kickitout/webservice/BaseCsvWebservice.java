package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.URLSettings;
import de.elvevio.android.transport.StringListHttpClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Common part of the webservice singletons. Every call POSTs f=<call name> with its parameters
 * to {@link URLSettings#BASE_URL} through {@link StringListHttpClient}; the answer is one line
 * per row, columns separated by {@link #SEPARATOR} in the order of the model's KEYS, read back by
 * {@link CsvDeserializer}. Single values are the first line ("null" when the answer is empty).
 * Failures reach the caller as the unchecked ConnectivityException.
 */
public abstract class BaseCsvWebservice {
	/** column separator of all answer rows */
	public static final char SEPARATOR = '|';
	/** parameter name of the login token */
	public static final String TOKEN = "loginToken";

	private final CsvDeserializer deserializer = new CsvDeserializer(SEPARATOR);

	protected StringListHttpClient client() {
		return new StringListHttpClient(URLSettings.BASE_URL);
	}

	/** parameters as name/value pairs; values are sent as their string form */
	protected static Map<String, String> params(Object... nameValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			params.put(String.valueOf(nameValues[i]), String.valueOf(nameValues[i + 1]));
		return params;
	}

	protected List<String> lines(String call, Object... nameValues) {
		return client().callMultiResult(call, params(nameValues));
	}

	protected String single(String call, Object... nameValues) {
		return client().callSingleResult(call, params(nameValues));
	}

	/** a numeric answer; anything that is no number counts as failure (-1) */
	protected int number(String call, Object... nameValues) {
		try {
			return Integer.parseInt(single(call, nameValues).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	protected boolean ok(String call, Object... nameValues) {
		return "ok".equalsIgnoreCase(single(call, nameValues).trim());
	}

	protected <T> List<T> list(String call, String[] keys, Function<Map<String, String>, T> creator,
			Object... nameValues) {
		return toList(lines(call, nameValues), keys, creator);
	}

	protected <T> List<T> toList(List<String> lines, String[] keys, Function<Map<String, String>, T> creator) {
		List<T> result = new ArrayList<T>();
		for (String line : lines)
			if (line.length() > 0)
				result.add(creator.apply(deserializer.deserialize(line, keys)));
		return result;
	}

	/** the first row of the answer, or null when there is none */
	protected <T> T first(String call, String[] keys, Function<Map<String, String>, T> creator,
			Object... nameValues) {
		List<T> result = list(call, keys, creator, nameValues);
		return result.isEmpty() ? null : result.get(0);
	}
}
