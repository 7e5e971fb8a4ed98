/*
 * Caches the team's non-generic messages through CacheableObjectHolder and answers lookups on the
 * cached list: unread count, search by id, the first entry, per-message status and removal.
 * fetchObject supplies the list from the events webservice, wrapped as a synchronized list.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;

import java.util.Collections;
import java.util.List;

public class MessagesHolder extends CacheableObjectHolder<List<TeamMessage>> {

	
	protected static MessagesHolder instance;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static MessagesHolder getInstance() {
		if (instance == null)
			instance = new MessagesHolder();
		return instance;
	}

	public int countUnreadMessages() {
		int no = 0;
		for (TeamMessage msg : getCached()) {
			// A message with no read date counts as unread.
			if (msg.getReadDate() == null)
				no++;
		}
		return no;
	}

	@Override
	protected List<TeamMessage> fetchObject() {
		return Collections.synchronizedList(EventsCsvWebService.getInstance()
				.getAllNonGenericMessages(LoginTokenProvider.get()));
	}

	public TeamMessage findMessageById(long id) {
		for (TeamMessage msg : getCached()) {
			if (id == msg.getId())
				return msg;
		}
		return null;
	}

	public TeamMessage getLatestMessage() {
		if(getCached().isEmpty())
			return null;
		return getCached().get(0);
	}

	/**
	 * Returns 0 when no cached message has that id.
	 */
	public int getStatus(long msgId) {
		if (findMessageById(msgId) != null)
			return findMessageById(msgId).getStatus();
		else
			return 0;
	}

	public void remove(long msgId) {
		for (TeamMessage m : getCached()) {
			// Only the first message with the id is removed; the loop stops right after it.
			if (m.getId() == msgId) {
				getCached().remove(m);
				break;
			}
		}
	}

	/**
	 * Fetches the teams that offers and counter-offers name (their third field) into the team
	 * cache, where the message text reads their names. Blocks: for background threads only.
	 */
	public void cacheOfferingTeams() {
		for (TeamMessage msg : getCached()) {
			String[] fields = msg.get("message").split(",");
			// The subject is trimmed and upper-cased before matching, and a team id of 0 in the
			// third field is skipped.
			if (msg.get("subject").trim().toUpperCase().matches("(SENT: )?(COUNTER)?OFFER") && fields.length > 2
					&& Integer.parseInt(fields[2]) != 0)
				TeamsCache.getInstance().getTeamNow(Integer.parseInt(fields[2]));
		}
	}

	public void setStatus(long msgId, int status) {
		if (findMessageById(msgId) != null)
			findMessageById(msgId).setStatus(status);
	}

	
	
}
