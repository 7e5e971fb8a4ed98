/*
 * Shows league information as a four-page ViewPager: the table, the league schedule, a league cup
 * schedule and the scorer list. The league and cup ids come from the launch intent, from the
 * league chooser dialog or from a lookup of the player's own league. update() resolves the league
 * first through loadLeague, and updateUI() rebuilds the pager only when firstStart is set. Each
 * page loads its data on a background thread and posts the result through handler, then fills its
 * adapter on that handler's thread. regularJob repeats the update every 30 seconds.
 */
package de.elvevio.android.kickitout;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.LeagueScheduleCompleteAdapter;
import de.elvevio.android.kickitout.adapter.ScorerListAdapter;
import de.elvevio.android.kickitout.adapter.TableAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.KioDialog;
import de.elvevio.android.tools.LeaguesChooserDialog;
import de.elvevio.android.tools.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class LeaguesActivity extends BaseKickitoutActivity
		implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * regularJob multiplies this by 1000 before comparing it with lastUpdate, so the refresh
	 * threshold is 30 * 1000 = 30000 ms.
	 */
	private static final long REFRESH_INTERVAL_SEC = 30L;

	/**
	 * The pager keeps this order, so position 0 is the table and 3 is the scorers. The
	 * instantiateItem switch and the adapters map use the same positions, and each key is resolved
	 * to a page title with getString.
	 */
	public static final String[] LEAGUE_PAGES = new String[] { "table",
			"schedule", "leagueCup", "scorer" };
	/**
	 * The handler belongs to the thread that constructs the activity, and the background page
	 * loaders post their results to it.
	 */
	private Handler handler = new Handler();
	private ViewPager pager;
	private LeaguePagerAdapter pagerAdapter;
	private League league;
	protected String country = "";
	private int leagueId = 0;
	private int division = 0;
	/**
	 * Adapters are keyed by pager position and added only when instantiateItem creates that page.
	 * So onNotificationMessage may find no entry for a page that has not been built yet.
	 */
	private Map<Integer, Adapter> adapters = new HashMap<Integer, Adapter>();
	/**
	 * This is the time of the last updateUI in milliseconds. Starting at 0 makes the first
	 * regularJob call refresh at once.
	 */
	private long lastUpdate = 0L;
	private int leagueCupId = 0;
	/**
	 * Set by loadLeague. loadLeagueCup uses it to pick the player's own cup over the cup of the
	 * league being shown.
	 */
	private boolean showingMyLeague;
	/**
	 * Set only when the intent carries a league cup id. updateUI then opens page 2 directly.
	 */
	private boolean showingALeagueCup;
	private KioDialog dialog;

	/**
	 * Each page is a new ListView that the pager itself uses as the page key. Its data is fetched
	 * asynchronously, so a page starts empty until its post arrives.
	 */
	private class LeaguePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return LEAGUE_PAGES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(LEAGUE_PAGES[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The transparent cache colour hint and the custom selector keep the list background
			// and item highlight consistent. Item clicks go to the activity.
			final ListView listView = new ListView(LeaguesActivity.this);
			listView.setCacheColorHint(0x00000000);
			listView.setSelector(getResources().getDrawable(
					R.drawable.list_selector_background));
			listView.setOnItemClickListener(LeaguesActivity.this);
			switch (position) {
			case 0:
				final TableAdapter adapter = new TableAdapter(
						LeaguesActivity.this, R.layout.tablelistrow,
						LeaguesActivity.this);
				listView.setAdapter(adapter);
				adapters.put(0, adapter);
				// The fetch runs off the UI thread. Only the adapter update and scrolling are
				// posted back through handler.
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						// If no league is known yet, it is resolved first. If leagueId is still 0
						// afterwards, nothing is posted and the progress view stays visible.
						if (leagueId == 0)
							loadLeague();
						if (leagueId != 0) {
							Log.d("KiO", "loading table...");
							final List<TableEntry> table = getTable(leagueId);
							if (table != null)
								handler.post(new Runnable() {
									@SuppressLint("NewApi")
									@Override
									public void run() {
										adapter.setTable(table);
										adapter.notifyDataSetChanged();

										vanishView(R.id.progress);
										// This finds the row index of the player's team. For
										// example, with the team in the third table row, count
										// reaches 2 and the list scrolls to row 2. If the team is
										// absent, it scrolls to 0.
										int postition = 0;
										int count = 0;
										for (TableEntry entry : table) {
											if (entry.getTeamId() == team
													.getId()) {
												postition = count;
												break;
											}
											count++;
										}

										Tools.SmoothScrollMethodHolder.smoothScrollToPosition(listView,
												postition);
									}
								});

						}
					}
				});
				break;
			case 1:
				final LeagueScheduleCompleteAdapter adapterSchedule = new LeagueScheduleCompleteAdapter(
						LeaguesActivity.this, R.layout.matchrow);
				listView.setAdapter(adapterSchedule);
				adapters.put(1, adapterSchedule);
				adapterSchedule.setListener(LeaguesActivity.this);
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						if (leagueId == 0)
							loadLeague();
						if (leagueId != 0) {
							final List<Match> matches = getTournament(leagueId);
							handler.post(new Runnable() {
								@Override
								public void run() {
									adapterSchedule.setMatches(matches);
									adapterSchedule.notifyDataSetChanged();
									vanishView(R.id.progress);

									// scroll just past the first unplayed match
									int scrollTo = 0;
									// With matches [played, played, unplayed, unplayed], scrollTo
									// becomes 1, 2 and then 3 before the break, so the list
									// scrolls to index 3. If every match is played, scrollTo
									// equals the list size.
									for (Match match : matches) {
										match.getRound();
										scrollTo++;
										if (!match.isPlayed())
											break;

									}
									Tools.SmoothScrollMethodHolder.smoothScrollToPosition(
											listView, scrollTo);

								}
							});

						}
					}
				});
				break;
			case 2:
				final LeagueScheduleCompleteAdapter adapterSchedule2 = new LeagueScheduleCompleteAdapter(
						LeaguesActivity.this, R.layout.matchrow);
				listView.setAdapter(adapterSchedule2);
				adapters.put(2, adapterSchedule2);
				adapterSchedule2.setListener(LeaguesActivity.this);
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						// The cup page resolves its own id with loadLeagueCup and loads nothing
						// while no cup is found.
						if (leagueCupId == 0)
							loadLeagueCup();
						if (leagueCupId != 0) {
							final List<Match> matches = getTournament(leagueCupId);
							handler.post(new Runnable() {
								@Override
								public void run() {
									adapterSchedule2.setMatches(matches);
									adapterSchedule2.notifyDataSetChanged();
									vanishView(R.id.progress);

									for (Match match : matches) {
										match.getRound();
										if (!match.isPlayed())
											break;

									}

								}
							});

						}
					}
				});
				break;
			case 3:
				final ScorerListAdapter scorerAdapter = new ScorerListAdapter(
						LeaguesActivity.this, 0, 0, new ArrayList<>());
				listView.setAdapter(scorerAdapter);
				adapters.put(3, scorerAdapter);

				executeInBackground(new Runnable() {
					@Override
					public void run() {
						if (leagueId == 0)
							loadLeague();
						if (leagueId != 0) {
							// The scorer list is passed to the adapter untyped.
							final List scorer = getScorer(leagueId);
							handler.post(new Runnable() {
								@Override
								public void run() {

									scorerAdapter.setScorer(scorer);
									scorerAdapter.notifyDataSetChanged();
									vanishView(R.id.progress);

								}
							});

						}
					}
				});
				break;

			}
			// The ListView is both the view added to the pager and the returned key, which is why
			// isViewFromObject compares the two by identity.
			container.addView(listView);
			return listView;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No page state is saved, so after a restore every page is rebuilt and reloaded from
			// the server.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	/**
	 * For the player's own league it takes the first entry of getLeagueCups(0, 1). Otherwise it
	 * takes the first cup of leagueId. When neither lookup yields a cup, leagueCupId falls back to
	 * 0.
	 */
	private void loadLeagueCup() {
		if (showingMyLeague) {
			List<LeagueCup> list = getLeagueCups(0, 1);
			if (list != null && list.size() > 0) {
				leagueCupId = list.get(0).getId();
				Log.d("KiO", "found my leagueCup: " + leagueCupId);
				return;
			}
		} else {
			if (leagueId != 0) {
				List<LeagueCup> list = getLeagueCupsForLeague(leagueId);
				if (list != null && list.size() > 0) {
					leagueCupId = list.get(0).getId();
					Log.d("KiO", "found leagueCup for league: " + leagueCupId);
					return;
				}

			}
		}
		leagueCupId = 0;

	}

	/**
	 * Resolution order: a league cup id with no league derives the league from the cup, then an
	 * explicit leagueId is loaded, then the player's own league is searched.
	 */
	protected void loadLeague() {
		// first check if specific league cup wish was set
		if (leagueId == 0 && leagueCupId != 0) {
			league = getLeagueForLeagueCup(leagueCupId);
			leagueId = league.getId();
			division = league.getLevel();
			showingMyLeague = false;
			Log.d("KiO",
					"showing a specific leaguecup and appr. league: "
							+ leagueId + ", div " + division);
			return;
		}

		// specific league wish
		if (leagueId != 0) {
			// If this lookup returns null, control falls through to the own-league search below.
			league = getLeague(leagueId);
			if (league != null) {
				division = league.getLevel();
				showingMyLeague = false;
				Log.d("KiO", "showing a specific league: " + leagueId + ", div "
						+ division);
				return;
			}
		}

		// search my league
		List<League> list = getLeagues(KickItOutApplication.GET_LEAGUES_MODE_MY, country, 0, 1);
		if (list != null && list.size() > 0) {
			// switch to my league
			league = list.get(0);
			this.leagueId = list.get(0).getId();
			division = list.get(0).getLevel();
			showingMyLeague = true;
			Log.d("KiO", "found my league: " + leagueId + ", div " + division);
		}
	}

	@Override
	public void onClick(View v) {
		// Match rows carry the match id in TAGKEY_MATCH, and the presence of TAGKEY_MATCH_CA is
		// passed as the second flag to showMatch. Team rows carry the team id and open
		// OtherTeamActivity.
		if (v.getTag(R.id.TAGKEY_MATCH) != null) {
			showMatch((Long) v.getTag(R.id.TAGKEY_MATCH),
					v.getTag(R.id.TAGKEY_MATCH_CA) != null);
		} else if (v.getTag(R.id.TAGKEY_TEAM) != null) {
			Intent intent = new Intent(this, OtherTeamActivity.class);
			intent.putExtra("teamId", (Integer) v.getTag(R.id.TAGKEY_TEAM));
			startActivity(intent);
		}
		if (v.getId() == R.id.ButtonLeagueChat) {
			// The chat notification key is "league_" followed by the league id. The chat URL then
			// embeds the login token, the league id, the encoded league title and the app
			// language.
			GameState.getInstance().clearNewChatMessageNotification(
					"league_" + leagueId);
			// The league name is URL-encoded as a query value. The language parameter is the
			// application's language.
			showUrl("https://chat.league.example/leaguechat.html?loginToken="
					+ LoginTokenProvider.get()
					+ "&league="
					+ leagueId
					+ "&leagueName="
					+ URLEncoder.encode(GUITools.formatLeagueDivisionNo(league)
							+ " " + league.getName() + " "
							+ league.getGroupName())
					+ "&lang="
					+ KickItOutApplication.getInstance().getLanguage());

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.leagues);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			// The "id" extra means a league cup id when "leaguecup" is greater than 0, and a
			// league id otherwise. A missing "division" extra resets division to 0.
			Integer id = (Integer) intent.getExtras().get("id");
			if (id != null) {
				int leagueCup = intent.getExtras().getInt("leaguecup");
				if (leagueCup > 0) {
					leagueCupId = id;
					showingALeagueCup = true;
				} else
					leagueId = id;
			} else
				leagueId = 0;
			Integer division = (Integer) intent.getExtras().get("division");
			if (division != null)
				this.division = division;
			else
				this.division = 0;
		}
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		pagerTabStrip.setTabIndicatorColorResource(R.color.kio_highlight);

		findViewById(R.id.ButtonOtherLeagues).setOnClickListener(
				createAnimatedClickListener(new Runnable() {
					@Override
					public void run() {
						dialog = LeaguesChooserDialog
								.showLeagueDefinitionsDlg(
										LeaguesActivity.this, new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												if (dialog!=null && dialog.isShowing())
													dialog.dismiss();
												executeInBackground(new Runnable() {
													@Override
													public void run() {
														// The chosen definition, division, group and season
														// come from tags on the clicked view. The lookup and
														// the following update both run on the background
														// thread.
														leagueId = findLeagueIdByDefinition(
																(String) view
																		.getTag(R.id.TAGKEY_LD),
																(Integer) view
																		.getTag(R.id.TAGKEY_DIVISION),
																(Integer) view
																		.getTag(R.id.TAGKEY_GROUP),
																(Integer) view
																		.getTag(R.id.TAGKEY_SEASON));
														showingMyLeague = false;
														loadLeagueCup();
														// Setting firstStart makes the next updateUI rebuild
														// the pager, so every page reloads for the newly
														// chosen league.
														firstStart=true;
														update();
														
													}
												});

											}
										});
					}
				}));
		findViewById(R.id.ButtonJoinLeague).setOnClickListener(createAnimatedClickListener(new Runnable() {
			
			@Override
			public void run() {
				executeInBackground(new Runnable() {
					@Override
					public void run() {
						final List<League> list = getLeagues(0, team.getCountryCode(), 0, 100);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								DialogTools.showJoinLeaguesDialog(LeaguesActivity.this, list);	
							}
						});
						
					}
				});
				
			}
		}));
		// The join button starts hidden. updateUI shows it when no league is found or the current
		// league already has a winner.
		hideView(R.id.ButtonJoinLeague);
	    // The first update after creation builds the pager.
	    firstStart=true;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	@Override
	protected void regularJob() {
		// For example, with lastUpdate at 100000 ms, an update runs only once the current time
		// passes 130000 ms.
		if (System.currentTimeMillis() > lastUpdate + (REFRESH_INTERVAL_SEC * 1000))
			update();

	}

	@Override
	protected void onNotificationMessage(Message message) {
		// Only the table and schedule adapters are redrawn, and only if those pages have been
		// built. The league info panel is refilled as well.
		if (message.what == EventType.OTHER_TEAMS_CACHE_UPDATED) {
			ArrayAdapter<TableEntry> tableAdapter = (ArrayAdapter<TableEntry>) adapters
					.get(0);
			if (tableAdapter != null)
				tableAdapter.notifyDataSetChanged();
			ArrayAdapter<Match> scheduleAdapter = (ArrayAdapter<Match>) adapters
					.get(1);
			if (scheduleAdapter != null)
				scheduleAdapter.notifyDataSetChanged();
			DialogTools.fillLeagueInfos(this, league, findViewById(R.id.FrameLayoutMyLeague),null);
		} else if (message.what == EventType.JOINED_LEAGUE) {
			// Clearing both ids and marking the league as the player's own makes loadLeague search
			// for the newly joined league and rebuild the pager.
			firstStart=true;
			leagueId = 0;
			leagueCupId = 0;
			showingMyLeague = true;
			Log.d("KiO", "joined league event");
			updateAsync();
		} else {
			super.onNotificationMessage(message);
		}
	}

	@Override
	protected void update() {
		// The league must be resolved before super.update, which leads to updateUI relying on
		// league being set.
		loadLeague();

		CachedInventory.getInstance().getInventory();

		super.update();

	}

	/** true when the UI has to be rebuilt on the next update. */
	private boolean	firstStart;
	
	@Override
	protected void updateUI() {
		// Without firstStart, only the timestamp is refreshed, and existing pages keep their data
		// until they are rebuilt.
		if (firstStart) {
			Log.d("KiO", "updateUI...");
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setOnPageChangeListener(this);
			pagerAdapter = new LeaguePagerAdapter();
			pager.setAdapter(pagerAdapter);

			if (showingALeagueCup)
				pager.setCurrentItem(2);

			vanishView(R.id.LeagueChatNewMessage);
			if (league != null) {
				// A league with a winner greater than 0 is treated as finished, so the join button
				// is offered.
				if (league.getWinner() > 0) {
					showView(R.id.ButtonJoinLeague);
				}

				vanishView(R.id.TextViewNoLeagueHint);
				showView(R.id.FrameLayoutMyLeague);

				pager.setVisibility(View.VISIBLE);

				DialogTools.fillLeagueInfos(this, league, findViewById(R.id.FrameLayoutMyLeague),null);
				vanishView(R.id.leagueParticipants);

			} else {
				showView(R.id.ButtonJoinLeague);
				hideView(R.id.FrameLayoutMyLeague);
				pager.setVisibility(View.INVISIBLE);
				showView(R.id.TextViewNoLeagueHint);
			}

			vanishView(R.id.ButtonLeagueChat);
			
			firstStart=false;

		}
		// Recorded on every pass, so regularJob measures its 30 seconds from the last UI update.
		lastUpdate = System.currentTimeMillis();
		super.updateUI();

	}

}
