/*
 * Drives the buddy, chat, clan, message, profile, top-list, achievement and statistics screens by
 * clicks, each after a team has registered and logged in. Setup that the screen under test does
 * not cover, such as making buddies, joining clans or sending messages, goes straight through the
 * team, match and events web-service singletons. The outcome is then read back through the same
 * singletons, or found on the screen by waitFor polling with a timeout. Every test logs in before
 * it opens a screen, and logIn also refreshes the players, clans and buddies holders. The fixed
 * qualifiers give each test the same screen size and density.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The social jobs on the phone: buddies, buddy friendlies, chat, clans, clan foundation, answers
 * to messages, other teams' profiles, top lists, achievements and the archivist's statistics,
 * each opened as the program opens it and checked on the server stand-in or the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SocialJobsTest extends AppTestBase {

	/**
	 * This single instance serves both to prepare state behind the screens' backs and to check
	 * what the screens sent.
	 */
	private static final TeamCsvWebservice TEAMS = TeamCsvWebservice.getInstance();

	/** logs the team in and prefetches as the start does */
	private String logIn(String name) {
		// The token returned here belongs to the team that the screens now act for.
		String token = registerAndLogIn(name);
		// The three refreshes fill the shared holders before any screen reads them.
		MyPlayersHolder.getInstance().update();
		ClansHolder.getInstance().update();
		BuddiesCache.getInstance().updateBuddiesFromServer();
		return token;
	}

	private static int id(String name) {
		// The tests know teams only by name, so ids for invitations and assertions are looked up
		// on each use.
		return TEAMS.findTeamByName(name).getId();
	}

	/** the first team invites the other, which confirms */
	private static void makeBuddies(String token, String name, String otherToken, String otherName) {
		// The invitation goes out under the first team's token, and the confirmation under the
		// invited team's token with the inviter's id.
		TEAMS.sendBuddyInvitation(token, id(otherName));
		TEAMS.confirmBuddyInvitation(otherToken, id(name));
		// The buddies cache is refreshed at once, so a buddy list opened next already holds the
		// new buddy.
		BuddiesCache.getInstance().updateBuddiesFromServer();
	}

	private static View withText(View root, String text) {
		// Only shown TextViews count, and a partial match is enough, so a row whose text includes
		// the name is found.
		return find(root, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text));
	}

	private static Dialog latestDialog() {
		// Robolectric returns the dialog shown most recently, or null when none has been shown
		// yet.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void job41_addsABuddyBySearchAndListsItOnceConfirmed() throws Exception {
		// The friend's token is kept, because the confirmation must come from the friend's side.
		String friend = register("Buddy Finders");
		logIn("Buddy Seekers");
		BuddyActivity buddies = openFromMenu(R.string.buddies, BuddyActivity.class);
		// The add button opens a text-entry dialog; the exact team name is typed and sent, and
		// confirm() answers the question that follows.
		buddies.findViewById(R.id.btnAddBuddy).performClick();
		Dialog search = dialogWith(R.id.textentry);
		((EditText) search.findViewById(R.id.textentry)).setText("Buddy Finders");
		search.findViewById(R.id.ButtonOkay).performClick();
		confirm();
		// Confirming from the friend's side is retried until it returns true, which it does only
		// once the invitation sent from the screen has reached the server.
		assertTrue(waitFor(() -> TEAMS.confirmBuddyInvitation(friend, id("Buddy Seekers")), 15000));

		ListView list = buddies.findViewById(R.id.list);
		// The confirmed buddy must then show up as a row in the buddy list.
		assertTrue(waitFor(() -> withText(list, "Buddy Finders") != null, 15000));
	}

	@Test
	public void removesTheInactiveBuddiesAndKeepsTheActiveOne() throws Exception {
		// The active buddy is made through makeBuddies, and the top-prestige team only gets an
		// invitation.
		String friend = register("Active Buddies");
		String token = logIn("Buddy Cleaners");
		makeBuddies(token, "Buddy Cleaners", friend, "Active Buddies");
		// the team of the most prestige is a computer team, which makes no calls
		TEAMS.sendBuddyInvitation(token, TEAMS.getTopList("prestige").get(0).getId());
		BuddyActivity buddies = openFromMenu(R.string.buddies, BuddyActivity.class);
		// After the removal is confirmed, exactly one buddy must remain, and it must be the active
		// one.
		buddies.findViewById(R.id.btnRemoveInactive).performClick();
		confirm();
		assertTrue(waitFor(() -> TEAMS.getBuddies(token, 10).size() == 1, 15000));
		assertEquals(id("Active Buddies"), TEAMS.getBuddies(token, 10).get(0).getBuddyId());
	}

	/** the buddy search drops terms under three characters, and finds neither an unknown team nor the own */
	@Test
	public void buddySearchSkipsShortTermsUnknownTeamsAndItself() throws Exception {
		logIn("Lonely Searchers");
		BuddyActivity buddies = openFromMenu(R.string.buddies, BuddyActivity.class);
		// The three terms are a two-letter term padded with spaces, the team's own name and a name
		// that no team has.
		for (String term : new String[] { " ab ", "Lonely Searchers", "Nobody Here" }) {
			// The latest dialog before the click is kept, so the wait below notices when the
			// search dialog replaces it.
			Dialog before = latestDialog();
			buddies.findViewById(R.id.btnAddBuddy).performClick();
			assertTrue(waitFor(() -> latestDialog() != before, 15000));
			Dialog search = latestDialog();
			((EditText) search.findViewById(R.id.textentry)).setText(term);
			search.findViewById(R.id.ButtonOkay).performClick();
			// This wait is not asserted: a term that is dropped opens no new dialog, so the loop
			// just goes on after two seconds.
			waitFor(() -> latestDialog() != search, 2000);
		}
		assertTrue(waitFor(() -> latestDialogText() != null, 15000));
		// The last dialog is the not-found message for the unknown name, with $n replaced by that
		// name.
		assertEquals(buddies.getString(R.string.teamNotFound).replace("$n", "Nobody Here"), latestDialogText());
		for (String term : new String[] { " ab ", "Lonely Searchers" }) {
			String notFound = buddies.getString(R.string.teamNotFound).replace("$n", term);
			// The own name must also have produced a not-found message at some point, while the
			// padded two-letter term must never have produced one; the expected value is false
			// only for " ab ".
			assertEquals(!term.equals(" ab "), ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.text) instanceof TextView
					&& notFound.contentEquals(((TextView) d.findViewById(R.id.text)).getText())));
		}
	}

	@Test
	public void job42_acceptsABuddysFriendlyInvitation() throws Exception {
		String friend = register("Friendly Hosts");
		String token = logIn("Friendly Guests");
		makeBuddies(token, "Friendly Guests", friend, "Friendly Hosts");
		MainMenuActivity main = open(MainMenuActivity.class);
		// The invitation is handled only after the team is loaded and eleven players are set up,
		// so the match can start from a full setup.
		assertTrue(waitFor(() -> main.getTeam() != null && MyPlayersHolder.getInstance().countSetupPlayers() == 11, 15000));

		// The friend invites through the match service directly, and 1 is the expected success
		// result.
		assertEquals(1, MatchCsvWebservice.getInstance().inviteBuddy(friend, id("Friendly Guests")));
		// Events are polled at once, so the invitation dialog naming the host appears without
		// waiting.
		main.pollAndHandleEventsNow();
		assertTrue(waitFor(() -> latestDialog() != null && withText(latestDialog().getWindow().getDecorView(), "Friendly Hosts") != null, 10000));
		latestDialog().findViewById(R.id.ButtonOkay).performClick();

		// Accepting must lead to the before-match screen and leave a current match on the friend's
		// side.
		Intent next = nextStartedActivity(main, 10000);
		assertEquals(BeforeMatchActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(waitFor(() -> MatchCsvWebservice.getInstance().getCurrentMatch(friend) != null, 15000));
	}

	@Test
	public void job43_aBuddyChatMessageReachesTheOtherTeam() throws Exception {
		String friend = register("Chat Listeners");
		String token = logIn("Chat Talkers");
		makeBuddies(token, "Chat Talkers", friend, "Chat Listeners");
		// The friend writes first, addressed by the other team's id as a string, so the chat
		// dialog has a message to load.
		TEAMS.chat(friend, Integer.toString(id("Chat Talkers")), false, false, false, "Hi there");
		BuddyActivity buddies = openFromMenu(R.string.buddies, BuddyActivity.class);
		ListView list = buddies.findViewById(R.id.list);
		assertTrue(waitFor(() -> withText(list, "Chat Listeners") != null, 15000));
		// The only buddy's row is the first child, and its chat button opens the dialog.
		list.getChildAt(0).findViewById(R.id.ButtonChatBuddy).performClick();
		Dialog chat = latestDialog();
		// the talk so far is read before the answer is typed
		assertTrue(waitFor(() -> withText(chat.findViewById(R.id.container), "Hi there") != null, 15000));
		((EditText) chat.findViewById(R.id.textentry)).setText("Hello buddy");
		chat.findViewById(R.id.ButtonSend).performClick();

		// Calling chat with an empty text is used here to read back the talk from the friend's
		// side, which must now hold the reply.
		assertTrue(waitFor(() -> TEAMS.chat(friend, Integer.toString(id("Chat Talkers")), false, false, false, "")
				.contains("Hello buddy"), 5000));
		// The reply must also appear in the dialog's own container.
		assertTrue(waitFor(() -> withText(chat.findViewById(R.id.container), "Hello buddy") != null, 15000));
	}

	/** the clan screen's chat is the clan's room: another member reads it, and is told of it */
	@Test
	public void clanChatReachesTheOtherMembers() throws Exception {
		String member = register("Clan Readers");
		String token = logIn("Clan Writers");
		// Both teams join the clan KIO directly, and each call must succeed.
		assertTrue(TEAMS.applyForMembership(member, "KIO", 0, id("Clan Readers"), "Clan Readers", 0));
		assertTrue(TEAMS.applyForMembership(token, "KIO", 0, id("Clan Writers"), "Clan Writers", 0));
		ClansActivity clans = openFromMenu(R.string.clans, ClansActivity.class);
		// An event poll is forced at once instead of waiting for the next one.
		clans.pollAndHandleEventsNow();
		// The chat entry must be both shown and wired to a click listener before it is pressed.
		assertTrue(waitFor(() -> clans.findViewById(R.id.clanChat).isShown() && clans.findViewById(R.id.clanChat).hasOnClickListeners(), 15000));
		clans.findViewById(R.id.clanChat).performClick();
		Dialog chat = dialogWith(R.id.ButtonSend);
		((EditText) chat.findViewById(R.id.textentry)).setText("Hello clan");
		chat.findViewById(R.id.ButtonSend).performClick();

		// The true flag addresses the clan's room, so the member reads the clan text under its own
		// token.
		assertTrue(waitFor(() -> TEAMS.chat(member, "KIO", true, false, false, "").contains("Hello clan"), 15000));
		// The member must also have an event with subject NEW_CHAT_MESSAGE that names the clan
		// KIO.
		assertTrue(de.elvevio.android.kickitout.webservice.EventsCsvWebService.getInstance().getEventsNewerThan(member, 0).stream()
				.anyMatch(e -> "NEW_CHAT_MESSAGE".equals(e.get("subject")) && "KIO".equals(e.get("message"))));
	}

	@Test
	public void job44_appliesToAnOpenClanFromTheClanList() throws Exception {
		logIn("Clan Applicants");
		ClansActivity clans = openFromMenu(R.string.clans, ClansActivity.class);
		ViewGroup pager = clans.findViewById(R.id.pager);
		// Clan rows carry their Clan as a tag; the first tagged view is taken, and its parent is
		// the ListView that handles the item click.
		assertTrue(waitFor(() -> find(pager, v -> v.getTag(R.id.TAGKEY_CLAN) != null) != null, 15000));
		View row = find(pager, v -> v.getTag(R.id.TAGKEY_CLAN) != null);
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.indexOfChild(row), 0);
		Dialog details = latestDialog();
		assertTrue(details.findViewById(R.id.ButtonApply).isShown());
		details.findViewById(R.id.ButtonApply).performClick();
		// waitFor with a condition that never holds serves as a fixed half-second pause before the
		// confirmation.
		waitFor(() -> false, 500);
		confirm();

		// The clan's abbreviation is read from the row's tag, so the check works whichever clan
		// was listed first.
		String abbr = ((Clan) row.getTag(R.id.TAGKEY_CLAN)).getAbbreviation();
		assertTrue(waitFor(() -> TEAMS.getClanMembers(LoginTokenProvider.get(), abbr).stream()
				.anyMatch(t -> t.getName().equals("Clan Applicants")), 5000));
	}

	@Test
	public void job45_foundsAClanWithTheFoundationItem() throws Exception {
		String token = logIn("Clan Founders");
		// The Foundation item is given and then used from the inventory's "other" tab, which opens
		// the clan form.
		give("Clan Founders", "Clan Foundation", 1);
		use(openInventoryAt("other"), "Clan Foundation");
		Dialog form = dialogWith(R.id.clan_abbr);
		((EditText) form.findViewById(R.id.clan_name)).setText("Founders United");
		((EditText) form.findViewById(R.id.clan_descr)).setText("A new clan");
		((EditText) form.findViewById(R.id.clan_abbr)).setText("FO");
		// With the two-letter abbreviation FO the form stays open, so nothing was founded.
		form.findViewById(R.id.ButtonOkay).performClick();
		assertTrue(form.isShowing());
		((EditText) form.findViewById(R.id.clan_abbr)).setText("FND");
		form.findViewById(R.id.ButtonOkay).performClick();

		// After FND is sent, the founder's team must belong to FND, and the new clan must be
		// listed among the newcomer clans.
		assertTrue(waitFor(() -> "FND".equals(TEAMS.findTeamByName("Clan Founders").getClan()), 15000));
		assertTrue(TEAMS.getClans(token, "newcomer").stream().anyMatch(c -> c.getName().equals("Founders United")));
	}

	@Test
	public void job46_acceptsAClanApplicationAndABuddyInvitationFromMessages() throws Exception {
		String applicant = register("Hopeful Joiners");
		String token = logIn("Clan Leaders");
		// The clan is founded directly by activating the item with a pipe-separated text that
		// carries the abbreviation LDR, which is looked up next.
		world.giveItem("Clan Leaders", "Clan Foundation", 1);
		InventoryEntity item = TEAMS.getInventory(token).stream()
				.filter(i -> "Clan Foundation".equals(i.getPhysicalEntityType())).findFirst().get();
		assertEquals(1, TEAMS.activateInventoryEntity(token, item.getId(), 0, true, "Leaders|We lead|LDR|red|clan_LDR|"));
		Clan clan = TEAMS.getClans(token, "newcomer").stream().filter(c -> c.getAbbreviation().equals("LDR")).findFirst().get();
		// The applicant applies to LDR with the founder's id and also invites the leader as a
		// buddy, so two messages wait for an answer.
		assertTrue(TEAMS.applyForMembership(applicant, "LDR", clan.getFounder(), id("Hopeful Joiners"), "Hopeful Joiners", 0));
		assertTrue(TEAMS.sendBuddyInvitation(applicant, id("Clan Leaders")));

		MessagesActivity messages = openFromMenu(R.string.messages, MessagesActivity.class);
		String accept = messages.getString(R.string.accept);
		ViewGroup container = messages.findViewById(R.id.container);
		// At least two message rows must be shown before the loop runs.
		assertTrue(waitFor(() -> container.getChildCount() >= 2, 10000));
		java.util.List<View> accepts = new java.util.ArrayList<>();
		for (int i = 0; i < container.getChildCount(); i++) {
			// Each row is clicked, and its Accept button is looked up by its label.
			container.getChildAt(i).performClick();
			accepts.add(find(container.getChildAt(i), v -> v instanceof Button && accept.contentEquals(((Button) v).getText())));
		}
		// The buttons are gathered in one pass and pressed in a second, with a 600 ms pause after
		// each press.
		for (View button : accepts) {
			button.performClick();
			waitFor(() -> false, 600);
		}

		// Both answers must reach the server: the applicant joins LDR, and the applicant becomes
		// the leader's buddy.
		assertTrue(waitFor(() -> "LDR".equals(TEAMS.findTeamByName("Hopeful Joiners").getClan()), 15000));
		assertTrue(waitFor(() -> TEAMS.getBuddies(token, 10).stream().anyMatch(b -> b.getBuddyId() == id("Hopeful Joiners")), 15000));
	}

	/** the team's buddy, opened from the buddy list, is invited to a friendly on its profile: the waiting dialog shows */
	private OtherTeamActivity invitesFromTheProfile(String friend, String owner, String visitor) throws Exception {
		String token = logIn(visitor);
		// The visitor logs in and becomes the owner's buddy, so the buddy list has exactly one
		// row.
		makeBuddies(token, visitor, friend, owner);
		BuddyActivity buddies = openFromMenu(R.string.buddies, BuddyActivity.class);
		ListView list = buddies.findViewById(R.id.list);
		assertTrue(waitFor(() -> withText(list, owner) != null, 15000));
		// Tapping the emblem of the first row opens the owner's profile screen.
		list.getChildAt(0).findViewById(R.id.emblem).performClick();
		OtherTeamActivity profile = follow(buddies, OtherTeamActivity.class);
		// The profile counts as loaded once it shows the owner's name and the friendly button.
		assertTrue(waitFor(() -> owner.contentEquals(((TextView) profile.findViewById(R.id.TextViewTeamName)).getText())
				&& profile.findViewById(R.id.ButtonPlayBuddy).isShown(), 15000));
		profile.findViewById(R.id.ButtonPlayBuddy).performClick();

		// The waiting dialog that names the owner shows that the invitation was sent.
		assertTrue(waitFor(() -> withText(latestDialog().getWindow().getDecorView(), owner) != null, 15000));
		return profile;
	}

	@Test
	public void job47_showsABuddysProfileAndInvitesItToAFriendly() throws Exception {
		String friend = register("Profile Owners");
		invitesFromTheProfile(friend, "Profile Owners", "Profile Visitors");
		// The friend can register for the offered friendly with the visitor's id, which yields a
		// non-null result.
		assertNotNull(MatchCsvWebservice.getInstance().registerForFriendly(friend, 0, id("Profile Visitors")));
	}

	/** the buddy turns the friendly down, as its invitation dialog does: the inviter's waiting dialog closes and says so */
	@Test
	public void job47_aBuddyTurningTheFriendlyDownIsTold() throws Exception {
		String friend = register("Refusing Owners");
		OtherTeamActivity profile = invitesFromTheProfile(friend, "Refusing Owners", "Refused Visitors");
		// The waiting dialog is kept so that its closing can be checked after the denial.
		Dialog waiting = latestDialog();
		// The denial is sent the way the buddy's invitation dialog sends it, as the message
		// FRIENDLY_OFFER_DENIED to the visitor.
		assertEquals(1, EventsCsvWebService.getInstance().sendMessage(friend, id("Refused Visitors"), "FRIENDLY_OFFER_DENIED", ""));
		profile.pollAndHandleEventsNow();
		// The waiting dialog must be gone, and the latest dialog must show the denial text.
		assertTrue(waitFor(() -> !waiting.isShowing() && profile.getString(R.string.friendly_offer_denied).equals(latestDialogText()), 15000));
	}

	@Test
	public void job48_topListRowsOpenTheTeamsProfile() throws Exception {
		logIn("Top Listers");
		TopListActivity top = openFromMenu(R.string.toplists, TopListActivity.class);
		View root = top.findViewById(android.R.id.content);
		// The top list counts as loaded once any ListView has more than one row.
		assertTrue(waitFor(() -> find(root, v -> v instanceof ListView && ((ListView) v).getChildCount() > 1) != null, 15000));
		ListView list = (ListView) find(root, v -> v instanceof ListView && ((ListView) v).getChildCount() > 1);
		// The first team is read from the adapter, so the intent can be compared against it.
		Team first = (Team) list.getAdapter().getItem(0);
		list.getChildAt(0).performClick();
		Intent next = nextStartedActivity(top, 5000);
		assertEquals(OtherTeamActivity.class.getName(), next.getComponent().getClassName());
		// The profile must open with the row's team id in the teamId extra.
		assertEquals(first.getId(), next.getIntExtra("teamId", 0));
	}

	/** a list's rows change on the UI thread only: a ListView that was not told of a change throws on its next layout */
	@Test
	public void topListRowsChangeOnlyWhenTheListIsTold() throws Exception {
		logIn("Top Layouters");
		TopListActivity top = openFromMenu(R.string.toplists, TopListActivity.class);
		ViewPager pager = top.findViewById(R.id.pager);
		// setCurrentItem with false turns to page 3 with no smooth scroll.
		pager.setCurrentItem(3, false);
		// the server answers while the UI thread runs nothing that was posted to it
		Thread.sleep(3000);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof ListView) {
				ListView list = (ListView) pager.getChildAt(i);
				// ListView.getCount returns the count the list last learned of. It differs from
				// the adapter's count when the adapter changed without telling the list.
				assertEquals(list.getCount(), list.getAdapter().getCount());
			}
		// Once the posted work runs, a page must show rows.
		assertTrue(waitFor(() -> find(pager, v -> v instanceof ListView && ((ListView) v).getChildCount() > 1) != null, 15000));
	}

	@Test
	public void job49_achievementsShowTheTeamsRecord() throws Exception {
		logIn("Achievers");
		AchievementsActivity achievements = openFromMenu(R.string.achievements, AchievementsActivity.class);
		View root = achievements.findViewById(android.R.id.content);
		// The record counts as shown once the PRESTIGE label appears.
		assertTrue(waitFor(() -> withText(root, "PRESTIGE") != null, 15000));
	}

	@Test
	public void job50_statisticsOpenOnceTheArchivistIsBought() throws Exception {
		String token = logIn("Archive Keepers");
		// Without the Archivist the statistics stay closed, so it is bought first.
		buy(token, "Archivist");
		StatsActivity stats = openFromMenu(R.string.stats, StatsActivity.class);
		View pager = stats.findViewById(R.id.pager);
		// The statistics pager counts as loaded once a "cash: " label is shown.
		assertTrue(waitFor(() -> withText(pager, stats.getString(R.string.cash) + ": ") != null, 15000));
	}
}
