package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.ManagedNews;
import de.elvevio.android.kickitout.model.TeamMessage;

import java.util.List;

/**
 * Client of the message and event calls. Events are TeamMessage rows whose subject is the
 * event type and whose message is the event info.
 */
public class EventsCsvWebService extends BaseCsvWebservice {
	private static final EventsCsvWebService INSTANCE = new EventsCsvWebService();

	public static EventsCsvWebService getInstance() {
		return INSTANCE;
	}

	/** the team's events with an id above the given one, in id order */
	public List<TeamMessage> getEventsNewerThan(String loginToken, long lastEventId) {
		return list("getEventsNewerThan", TeamMessage.KEYS, TeamMessage::new, TOKEN, loginToken, "lastEventId",
				lastEventId);
	}

	/** the inbox */
	public List<TeamMessage> getAllNonGenericMessages(String loginToken) {
		return list("getAllNonGenericMessages", TeamMessage.KEYS, TeamMessage::new, TOKEN, loginToken);
	}

	public void removeMessage(String loginToken, long messageId) {
		single("removeMessage", TOKEN, loginToken, "messageId", messageId);
	}

	/** sends a message to another team; >0 on success */
	public int sendMessage(String loginToken, long teamId, String subject, String body) {
		return number("sendMessage", TOKEN, loginToken, "teamId", teamId, "subject", subject, "body", body);
	}

	/** the news ticker, one item a line */
	public List<String> getLatestNewsExt() {
		return lines("getLatestNewsExt");
	}

	public List<KioNews> getNews(String language) {
		return list("getNews", KioNews.KEYS, KioNews::new, "language", language);
	}

	public ManagedNews getManagedNews(String language) {
		return first("getManagedNews", ManagedNews.KEYS, ManagedNews::new, "language", language);
	}
}
