/*
 * Keeps the signed-in team in memory, stores it as a pipe-separated string in SharedPreferences
 * and restores it from there when the single instance is created. getTeam reloads from the team
 * webservice when shallUpdate reports the team missing, expired, or older than four minutes, and
 * falls back to the held team when the connection fails. Each successful reload is written back
 * through persistLocally.
 */
package de.elvevio.android.kickitout.game;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.CsvDeserializer;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Map;

public class MyTeamHolder {
	private Team team = null;

	private long lastUpdate = 0;

	private static final int TEAMUPDATE_INTERVAL = 4 * 60; // 4 minutes
	private static final String MYTEAM = "MYTEAM";
	private static MyTeamHolder instance;

	public MyTeamHolder() {
		SharedPreferences prefs = KickItOutApplication.getInstance().getSharedPreferences(MYTEAM, 0);
		String teamArray = prefs.getString("t", null);
		if (teamArray != null) {
			CsvDeserializer ds = new CsvDeserializer('|');
			// Field names come from Team's private serialization key list and are paired with the
			// '|'-separated values.
			Map<String, String> values = ds.deserialize(teamArray, new Team(null).getSerializationKeysPrivate());
			Log.d("KiO","fetched team from preferences");
			team = new Team(values);
		}
	}

	/**
	 * estimates team level by points
	 * 
	 * @param points
	 * @return team level
	 */
	public static int calcTeamLevel(int points) {
		// Points divided by ten and rounded half up: 44 gives 4, 45 gives 5.
		return (int) Math.round((1d * points) / 10d);
	}

	public static MyTeamHolder getInstance() {
		if (instance == null)
			instance = new MyTeamHolder();
		return instance;
	}

	public void clear() {
		// Only the in-memory team is dropped; the persisted copy stays, and shallUpdate reports
		// true while team is null.
		this.team = null;
	}

	/**
	 * expires cache the inner cache
	 */
	public void expire() {
		lastUpdate = 0;

	}

	public Team getCachedTeam() {
		return team;
	}

	/**
	 * gets team from inner cache or downloads team
	 * 
	 * @return
	 * @throws ClientOutdatedException
	 * @throws AgbNotAcceptedException
	 * @throws TeamBannedException
	 */
	public synchronized Team getTeam() throws AgbNotAcceptedException, ClientOutdatedException, TeamBannedException {
		if (shallUpdate()) {
			Log.d("KiO", "refreshing cached team (lastUpdate=" + lastUpdate + ")"
					+ (team == null ? " team is null" : ""));
			try {
				update();
			} catch (ConnectivityException e) {
				// With no team held the connectivity error is rethrown; otherwise the old team is
				// returned and lastUpdate is unchanged, so the next call tries again.
				if (team == null) {
					// really not loadable or call again? Add notification?
					Log.w("KiO", "could not load team due to connectivity exception", e);
					throw e;
				}
				// use old one
			}
		}

		return team;
	}

	public void persistLocally() {
		SharedPreferences prefs = KickItOutApplication.getInstance().getSharedPreferences(MYTEAM, 0);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("t", team.getCsvSerialized());
		// team must not be null here; update calls this only after a non-null fetch.
		ed.commit();
	}

	public void removePersisted() {
		SharedPreferences prefs = KickItOutApplication.getInstance().getSharedPreferences(MYTEAM, 0);
		SharedPreferences.Editor ed = prefs.edit();
		// A null value in SharedPreferences.Editor.putString removes the key, so a later
		// constructor starts with no team.
		ed.putString("t", null);
		ed.commit();
	}

	public boolean shallUpdate() {
		return team == null || lastUpdate == 0
				|| (System.currentTimeMillis() - lastUpdate) > TEAMUPDATE_INTERVAL * 1000;
	}

	/**
	 * updates team from server
	 * 
	 * @throws ClientOutdatedException
	 * @throws TeamBannedException
	 * @throws AgbNotAcceptedException
	 */
	private synchronized void update() throws AgbNotAcceptedException, ClientOutdatedException, TeamBannedException {
		String loginToken = LoginTokenProvider.get();
		if (!TextUtils.isEmpty(loginToken)) {

			team = TeamCsvWebservice.getInstance().getTeam(loginToken,
					KickItOutApplication.getInstance().getClientVersionCode(),
					KickItOutApplication.getInstance().getAndroidId(), GameState.getInstance().tablet, "", "");

			// A null reply replaces any held team, so the next getTeam refreshes again.
			if (team == null)
				Log.e("KiO", "team not loaded");
			else {
				Log.d("KiO", "updated team, id= " + team.getId());
				persistLocally();
			}

		}
		// Set even without a login token, which holds off further refreshes for four minutes while
		// a team is still held.
		lastUpdate = System.currentTimeMillis();
	}
}
