/*
 * Checks the tournament and league screens of the phone build under Robolectric, each test
 * starting from a team set up with registerAndLogIn. Screens are opened in one of three ways:
 * directly, from the main menu, or from the intent another screen started. started() skips over
 * other started intents until the wanted class turns up. Server data is set up and read back
 * through TournamentCsvWebservice, and world.advance moves the server's clock so sign-ups close
 * and matches are played. List pages inside a ViewPager are reached through page(), which picks a
 * page by its adapter's type.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.LeagueScheduleCompleteAdapter;
import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The tournament and league jobs on the phone: each screen is opened the way the program opens it,
 * and the result is checked on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class TournamentJobsTest extends AppTestBase {

	/** the next screen of that type that the program started, skipping repeats of others */
	private static Intent started(Activity activity, Class<? extends Activity> type) throws InterruptedException {
		Intent next;
		// Each call waits up to 15 seconds. Intents for other classes are dropped, and a null ends
		// the loop, so assertNotNull fails with the wanted class name.
		while ((next = nextStartedActivity(activity, 15000)) != null && !type.getName().equals(next.getComponent().getClassName()))
			;
		assertNotNull(type.getName(), next);
		return next;
	}

	private static Tournament ownTournament(String token) {
		// Returns the first tournament the server lists for the token with this flag combination,
		// or null if there is none. The tests treat that first entry as the team's own tournament.
		for (Tournament t : TournamentCsvWebservice.getInstance().getTournaments(token, 10, true, false, false, false))
			return t;
		return null;
	}

	/** signs the team up for the open tournament of that name through the client */
	private static Tournament signUp(String token, String name) {
		// Searches the list fetched with this other flag combination for a tournament of exactly
		// that name and registers for it, expecting the call to return 1. Returns null when no
		// tournament has that name.
		for (Tournament t : TournamentCsvWebservice.getInstance().getTournaments(token, 100, false, true, false, false))
			if (name.equals(t.getName())) {
				assertEquals(1, TournamentCsvWebservice.getInstance().registerForTournament(token, t.getId()));
				return t;
			}
		return null;
	}

	@Test
	public void joinsATournamentFromTheLounge() throws Exception {
		String token = registerAndLogIn("Lounge Joiners");
		TournamentLoungeActivity lounge = openFromMenu(R.string.tournaments, TournamentLoungeActivity.class);
		// The lounge's tournament list is the first child of its container.
		ListView list = (ListView) ((ViewGroup) lounge.findViewById(R.id.container)).getChildAt(0);
		assertTrue(waitFor(() -> list.getAdapter().getCount() > 0, 15000));
		// position stays -1 if Galaxy Cup is missing, and if the name repeats the last match wins.
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Galaxy Cup".equals(((Tournament) list.getAdapter().getItem(i)).getName())) position = i;
		View row = list.getAdapter().getView(position, null, list);
		View signup = row.findViewById(R.id.ButtonSignupTournament);
		assertEquals(View.VISIBLE, signup.getVisibility());
		signup.performClick();
		// Signing up must make Galaxy Cup the team's own tournament and start TournamentActivity.
		assertTrue(waitFor(() -> ownTournament(token) != null, 10000));
		assertEquals("Galaxy Cup", ownTournament(token).getName());
		started(lounge, TournamentActivity.class);
	}

	@Test
	public void followsAJoinedTournamentToItsWinner() throws Exception {
		String token = registerAndLogIn("Cup Followers");
		Tournament cup = signUp(token, "Galaxy Cup");
		TournamentLoungeActivity lounge = open(TournamentLoungeActivity.class);
		TournamentActivity screen = open(TournamentActivity.class, started(lounge, TournamentActivity.class));

		// Registration ends, the free places go to computer teams; the screen turns to the matches drawn.
		world.advance(11 * 60_000L);
		ViewPager pages = screen.findViewById(R.id.pager);
		assertTrue(waitFor(() -> pages.getCurrentItem() == 1, 30000));
		// Two further 2-minute steps let the server record a winner id above 0, and the info line
		// must then start with the winner text.
		world.advance(2 * 60_000L);
		world.advance(2 * 60_000L);
		assertTrue(TournamentCsvWebservice.getInstance().getTournamentById(cup.getId()).getWinner() > 0);
		TextView info = screen.findViewById(R.id.tournamentinfo4);
		assertTrue(waitFor(() -> info.getText().toString().startsWith(screen.getString(R.string.winner)), 30000));
	}

	@Test
	public void organizesATournamentWithATicket() throws Exception {
		String token = registerAndLogIn("Organizers");
		// The ticket is used from the inventory's paperwork view through the item dialog's Use
		// button, which starts the organizer screen.
		give("Organizers", "Tournament Ticket", 1);
		InventoryActivity inventory = openInventoryAt("paperwork");
		tapItem(inventory, "Tournament Ticket");
		dialogWith(R.id.ButtonUse).findViewById(R.id.ButtonUse).performClick();
		Intent next = started(inventory, OrganizeTournamentActivity.class);

		OrganizeTournamentActivity organizer = open(OrganizeTournamentActivity.class, next);
		View start = organizer.findViewById(R.id.start);
		// Start gets its listener only once the screen has loaded, hence the wait before the
		// click.
		assertTrue(waitFor(start::hasOnClickListeners, 15000));
		((CheckBox) organizer.findViewById(R.id.CheckBoxInviteSelf)).setChecked(true);
		// With self-invite ticked, the tournament takes the team's name plus " Cup" and holds 4
		// teams, and the ticket count drops to 0.
		start.performClick();
		started(organizer, TournamentActivity.class);
		Tournament own = ownTournament(token);
		assertEquals("Organizers Cup", own.getName());
		assertEquals(4, own.getTeamCount());
		assertEquals(0, count(token, "Tournament Ticket"));
	}

	@Test
	public void showsTheOwnLeaguesTableAndSchedule() throws Exception {
		String token = registerAndLogIn("League Viewers");
		TournamentCsvWebservice leagues = TournamentCsvWebservice.getInstance();
		// Signs up for the league the server finds by those four values and expects an id above 0.
		assertTrue(leagues.signupForLeague(token, leagues.findLeagueIdByDefinition("europe", 3, 0, 1)) > 0);
		// The sign-up ends: computer teams fill the league, its matches and its cup are drawn.
		world.advance(11 * 60_000L);
		// the league's start sends the coach from the main menu to his first match
		follow(open(MainMenuActivity.class), BeforeMatchActivity.class);
		LeaguesActivity screen = open(LeaguesActivity.class);
		ViewPager pages = screen.findViewById(R.id.pager);
		// four teams; six rounds of two matches, each round under its header
		assertTrue(waitFor(() -> page(pages, TableAdapter.class) != null && page(pages, TableAdapter.class).getCount() == 4
				&& page(pages, LeagueScheduleCompleteAdapter.class).getCount() == 18, 15000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.FrameLayoutMyLeague).getVisibility());
	}

	@Test
	public void aFinishedLeagueNamesItsWinnerAfterANewStart() throws Exception {
		// playedLeagueWinner returns the winner's name, and the screen must build the line from
		// the winner text, ": " and that name.
		String winner = playedLeagueWinner(registerAndLogIn("League Finishers"));
		// opened at once, before the main menu's match history has fetched the league's teams
		LeaguesActivity screen = open(LeaguesActivity.class);
		TextView info = screen.findViewById(R.id.FrameLayoutMyLeague).findViewById(R.id.leagueinfo4);
		assertTrue(waitFor(() -> (screen.getString(R.string.winner) + ": " + winner).equals(info.getText().toString()), 15000));
	}

	@Test
	public void theLeagueChooserSelectsAnotherLeague() throws Exception {
		registerAndLogIn("League Choosers");
		LeaguesActivity screen = openFromMenu(R.string.leagues, LeaguesActivity.class);
		View other = screen.findViewById(R.id.ButtonOtherLeagues);
		// Other Leagues gets its listener only after loading. The chooser dialog is found by its
		// season spinner and must list 2 league rows.
		assertTrue(waitFor(other::hasOnClickListeners, 15000));
		other.performClick();
		ViewGroup rows = dialogWith(R.id.spinner_season).findViewById(R.id.container);
		assertTrue(waitFor(() -> rows.getChildCount() == 2, 15000));
		// Only direct children of rows are compared, so the search stops at the league row itself.
		// In that row, division 2 and group 2 are tapped, matched by the visible text "2".
		View euro = find(rows, v -> v.getParent() == rows && "Euro League".contentEquals(((TextView) v.findViewById(R.id.leaguename)).getText()));
		find(euro.findViewById(R.id.divisions), v -> v instanceof TextView && v.isShown() && "2".contentEquals(((TextView) v).getText())).performClick();
		find(euro.findViewById(R.id.groups), v -> v instanceof TextView && v.isShown() && "2".contentEquals(((TextView) v).getText())).performClick();

		TextView name = screen.findViewById(R.id.FrameLayoutMyLeague).findViewById(R.id.leaguename);
		// The own-league frame then shows a name starting with "2. Euro League".
		assertTrue(waitFor(() -> name.isShown() && name.getText().toString().startsWith("2. Euro League"), 15000));
	}

	@Test
	public void joinsALeagueAndAppearsInItsTable() throws Exception {
		registerAndLogIn("League Joiners");
		LeaguesActivity screen = openFromMenu(R.string.leagues, LeaguesActivity.class);
		View join = screen.findViewById(R.id.ButtonJoinLeague);
		assertTrue(waitFor(() -> join.getVisibility() == View.VISIBLE && join.hasOnClickListeners(), 15000));
		join.performClick();
		// The team's licence is for the lowest division of the Euro League.
		View register = null;
		ViewGroup rows = dialogWith(R.id.ButtonRegisterForLeague).findViewById(R.id.container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (((TextView) row.findViewById(R.id.leaguename)).getText().toString().startsWith("3. Euro League")
					&& row.findViewById(R.id.ButtonRegisterForLeague).isEnabled())
				register = row.findViewById(R.id.ButtonRegisterForLeague);
		}
		register.performClick();

		// After joining, the server must list a league for the team, and the table page must hold
		// one entry, this team.
		assertTrue(waitFor(() -> !TournamentCsvWebservice.getInstance().getLeague(screen.getTeam().getId()).isEmpty(), 10000));
		ViewPager pages = screen.findViewById(R.id.pager);
		assertTrue(waitFor(() -> page(pages, TableAdapter.class) != null && page(pages, TableAdapter.class).getCount() == 1
				&& ((TableEntry) page(pages, TableAdapter.class).getItem(0)).getTeamId() == screen.getTeam().getId(), 15000));
	}

	@Test
	public void theChoosersSeasonFindsALeagueAndSignUpWithoutALicenceWarns() throws Exception {
		registerAndLogIn("Licence Seekers");
		LeaguesActivity screen = openFromMenu(R.string.leagues, LeaguesActivity.class);
		// the chooser tags its division buttons with the season of Tools
		assertTrue(screen.findLeagueIdByDefinition("Euro League", 1, 1, Tools.calcSeason()) > 0);
		View join = screen.findViewById(R.id.ButtonJoinLeague);
		assertTrue(waitFor(() -> join.getVisibility() == View.VISIBLE && join.hasOnClickListeners(), 15000));
		join.performClick();
		// the team's licence is for the lowest division only
		ViewGroup rows = dialogWith(R.id.ButtonRegisterForLeague).findViewById(R.id.container);
		View register = null;
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.leaguename)).getText().toString().startsWith("1. Euro League"))
				register = rows.getChildAt(i).findViewById(R.id.ButtonRegisterForLeague);
		// The "1. Euro League" row's button is disabled. Clicking it anyway must bring up the
		// warn_need_pass dialog.
		assertFalse(register.isEnabled());
		register.performClick();
		assertTrue(waitFor(() -> screen.getString(R.string.warn_need_pass).equals(latestDialogText()), 10000));
	}

	@Test
	public void showsTheTournamentsTableAndATeamFromIt() throws Exception {
		String token = registerAndLogIn("Table Readers");
		Tournament cup = signUp(token, "Weekly Cup");
		// TournamentActivity's table button is hidden and has no listener in the first commit; this is the
		// intent that its click handler sends.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableActivity.class).putExtra("id", cup.getId());
		TableActivity table = open(TableActivity.class, intent);
		ListView rows = table.findViewById(R.id.ListViewTable);
		// With only this team signed up, the table has exactly 1 row.
		assertTrue(waitFor(() -> rows.getCount() == 1, 15000));
		View row = rows.getAdapter().getView(0, null, rows);
		// the own team's name in the design's highlight colour, not transparent
		assertEquals(table.getColor(R.color.kio_newblue), ((TextView) row.findViewById(R.id.tableteamname)).getCurrentTextColor());
		// Clicking the row must start OtherTeamActivity with this team's id as teamId.
		rows.performItemClick(row, 0, 0);
		Intent other = started(table, OtherTeamActivity.class);
		assertEquals(table.getTeam().getId(), other.getIntExtra("teamId", 0));
	}

	/** the adapter of the pager's page that shows that type of list */
	private static Adapter page(ViewPager pages, Class<? extends Adapter> type) {
		// Scans the pager's current children only, so a page the pager has not created yet is not
		// found. Returns null in that case, which the callers' waits retry.
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i) instanceof ListView && type.isInstance(((ListView) pages.getChildAt(i)).getAdapter()))
				return ((ListView) pages.getChildAt(i)).getAdapter();
		return null;
	}
}
