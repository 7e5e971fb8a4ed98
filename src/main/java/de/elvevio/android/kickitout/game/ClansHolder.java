/*
 * Cached list of clans fetched from the web service with the argument "season", plus a lookup by
 * abbreviation over the cached list.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class ClansHolder extends CacheableObjectHolder<List<Clan>> {

	protected static ClansHolder instance;

	public static ClansHolder getInstance() {
		if (instance == null) {
			instance = new ClansHolder();
		}
		return instance;
	}

	@Override
	protected List<Clan> fetchObject() {
		try {
			List<Clan> result = TeamCsvWebservice.getInstance().getClans(
					LoginTokenProvider.get(), "season");
			return result;
		} catch (ConnectivityException e) {
			// A failed fetch yields an empty list, which the base class stores with a fresh
			// timestamp. No retry happens until the time limit passes or reset is called.
			Log.e("KiO", "could not get clans", e);
			return Collections.emptyList();
		}
	}

	public Clan findClanById(String abbreviation) {
		if (abbreviation==null)
			return null;
		for (Clan c: getCached()) {
			if (c.getAbbreviation()==null)
				continue;
			if (c.getAbbreviation().equals(abbreviation))
				return c;
		}
		return null;
	}

}
