package kioserver;

import kioserver.KioServer.Forbidden;
import kioserver.KioServer.Req;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Part of the stand-in for the game's server (see {@link KioServer}): what the call classes
 * share. Each public method of a subclass that takes a {@link Req} answers the call of its name.
 */
abstract class Calls {
	final World w;

	Calls(World w) {
		this.w = w;
	}

	/** the caller's team; an unknown token is refused with HTTP 403 */
	Row me(Req r) {
		Row t = w.teamByToken(r.token());
		if (t == null)
			throw new Forbidden();
		t.set("lastSeen", w.now());
		return t;
	}

	static List<String> lines(Collection<Row> rows, String[] keys) {
		List<String> lines = new ArrayList<>();
		for (Row row : rows)
			lines.add(row.line(keys));
		return lines;
	}

	/** "ok" or the refusal */
	static String ok(boolean success, String refusal) {
		return success ? "ok" : refusal;
	}
}
