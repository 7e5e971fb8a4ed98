/*
 * Shows the statistics screen as a ViewPager with one page for each entry of
 * Settings.ARCHIVIST_PAGES, where each entry is a string resource id that is also the page title.
 * onCreate only sets the layout and the tab strip colour. updateUI builds a new adapter, attaches
 * it, reopens the page stored under the "STATS_PAGER" int setting, and onPageSelected writes each
 * later selection back to that setting. The inner adapter builds each page view from scratch when
 * the pager asks for it, choosing the layout and the show method from the page's resource id.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.game.TournamentFilter;
import de.elvevio.android.tools.GUITools;

public class StatsActivity extends BaseKickitoutActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	private ViewPager pager;
	private StatsPagerAdapter pagerAdapter;

	/**
	 * Puts the won_tournaments_hint text into amount5 with "$m" replaced by the given count. The
	 * hint is hidden only for counts of 999 or more. For example, 25 shows the text with "25",
	 * while the world cup finals page passes 999, so its text is set but invisible.
	 */
	private void updateInnerUI(View page, int stars) {
		TextView tv = ((TextView) page.findViewById(R.id.amount5));
		tv.setVisibility(stars >= 999 ? View.INVISIBLE : View.VISIBLE);
		tv.setText(getString(R.string.won_tournaments_hint).replace("$m",
				Integer.toString(stars)));
	}

	@Override
	public void onClick(View v) {
		// Any click delivered to this listener re-runs the activity's asynchronous update.
		updateAsync();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);

		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
		pagerTabStrip.setTabIndicatorColorResource(R.color.kio_highlight);

	}

	/**
	 * Pages keep no saved state: saveState returns null and restoreState ignores its input, so
	 * every page is rebuilt by instantiateItem.
	 */
	private class StatsPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return Settings.ARCHIVIST_PAGES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(Settings.ARCHIVIST_PAGES[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The default page is an empty ScrollView. The first three page types inflate into it,
			// while the tournament pages replace it with their own inflated layout.
			ViewGroup tv = new ScrollView(StatsActivity.this);

			LayoutInflater inflater = getLayoutInflater();

			tv.removeAllViews();

			switch (Settings.ARCHIVIST_PAGES[position]) {
			case R.string.team:
				View v = inflater.inflate(R.layout.statscontentbasics, tv);
				// Only the team page is run through GUITools scaling.
				GUITools.scaleViewAndChildren(v);
				showTeamStats(v);
				break;
			case R.string.lastMatches:
				View vv = inflater.inflate(R.layout.statscontentmatches, tv);
				showLastMatches(vv);
				break;
			case R.string.highest_results:
				View vh = inflater.inflate(
						R.layout.statscontenthighestresults, tv);
				showHighestResults(vh);
				break;
			case R.string.leagues:
				// Inflated with a null parent, so the returned layout root becomes the page
				// instead of the ScrollView.
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				// The count passed to updateInnerUI matches the one given to the show method: 500
				// here and 25 for the cups below.
				updateInnerUI(tv, 500);
				showMyLeagues(tv, KickItOutApplication.GET_LEAGUES_MODE_MY, 500);
				break;
			case R.string.cup_clan_master_cup:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 25);
				showSpecialTournaments(tv, TournamentFilter.CMC, 25);
				break;
			case R.string.league_cups:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 500);
				showMyLeagues(tv, KickItOutApplication.GET_LEAGUECUPS_MODE_MY, 500);
				break;
			case R.string.galaxy_cup:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 25);
				showSpecialTournaments(tv, TournamentFilter.GC, 25);
				break;
			case R.string.solar_cup:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 25);
				showSpecialTournaments(tv, TournamentFilter.SC, 25);
				break;
			case R.string.regional_cup:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 25);
				showSpecialTournaments(tv, TournamentFilter.RC, 25);
				break;
			case R.string.universe_cup:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 25);
				showSpecialTournaments(tv, TournamentFilter.UC, 25);
				break;
			case R.string.wintercup_qualifiers:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 32);
				showSpecialTournaments(tv, TournamentFilter.WINTERCUPQ, 32);
				break;
			case R.string.worldcup_group:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 32);
				showSpecialTournaments(tv, TournamentFilter.WCG, 32);
				break;
			case R.string.worldcup_qualifier:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 192);
				showSpecialTournaments(tv, TournamentFilter.WCQ, 192);
				break;
			case R.string.worldcup_finals:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 999);
				showSpecialTournaments(tv, TournamentFilter.WCF, 999);
				break;
			// The hint gets 200, but showLastWonTournaments takes no count.
			case R.string.won_tournaments:
				tv = (ViewGroup) inflater.inflate(
						R.layout.statscontenttournaments, null);
				updateInnerUI(tv, 200);
				showLastWonTournaments(tv);
				break;
			// An id with no case leaves the empty ScrollView as the page.
			default:
			}
			GUITools.setTypefaceByTag(tv);
			// The view is added to the pager and returned as its own key.
			container.addView(tv, 0);
			return tv;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	@Override
	protected void update() {
		super.update();
	}

	@Override
	protected void updateUI() {
		// A fresh adapter on each call means all pages are rebuilt with current data.
		pagerAdapter = new StatsPagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		int p = getIntSetting("STATS_PAGER");
		// The saved page is restored before the listener is attached, so this restore is not
		// reported back to onPageSelected.
		pager.setCurrentItem(p);
		pager.setOnPageChangeListener(this);
		super.updateUI();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setIntSetting("STATS_PAGER", position);
	}

}
