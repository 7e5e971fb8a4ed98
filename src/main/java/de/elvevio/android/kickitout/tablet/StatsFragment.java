/*
 * Shows team statistics as a series of sections, each filled by the activity into its own view of
 * the stats layout. update() adds nothing to the base refresh, and updateUI() hands each section
 * view to the matching activity method.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.TournamentFilter;

/**
 * Fragment showing team statistics.
 *
 */
public class StatsFragment extends BaseKickitoutFragment {




    public StatsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setupLayout(inflater, R.layout.fragment_stats, container);
    }

    /**
     * No data is loaded here; the base update runs unchanged.
     */
    @Override
    protected void update() {

        super.update();
    }

    /**
     * Sections are filled in layout order. The last numeric argument differs by tournament type
     * (25, 192 or 32) and is passed through as it stands.
     */
    @Override
    protected void updateUI() {

        // team
        myActivity.showTeamStats(getFragmentView().findViewById(R.id.stats_team));

        // highest results
        myActivity.showHighestResults(getFragmentView().findViewById(R.id.stats_highestresults));

        // last matches
        myActivity.showLastMatches(  getFragmentView().findViewById(R.id.stats_matches));

        // last tournament wins
        myActivity.showLastWonTournaments(getFragmentView().findViewById(R.id.stats_tournaments));

        // last uc matches
        myActivity.showSpecialTournaments(getFragmentView().findViewById(R.id.stats_universecup), TournamentFilter.UC,25);

        // last gc matches
        myActivity.showSpecialTournaments(getFragmentView().findViewById(R.id.stats_galaxycup), TournamentFilter.GC,25);
        // last cmc matches
        myActivity.showSpecialTournaments(getFragmentView().findViewById(R.id.stats_cmc), TournamentFilter.CMC, 25);
        // last rc matches
        myActivity.showSpecialTournaments(getFragmentView().findViewById(R.id.stats_regiocup), TournamentFilter.RC,25);

        // last wcq matches
        myActivity.showSpecialTournaments(getFragmentView().findViewById(R.id.stats_wcq), TournamentFilter.WCQ,192);

        // last wcg matches
        myActivity.showSpecialTournaments(getFragmentView().findViewById(R.id.stats_wcg), TournamentFilter.WCG, 32);

        // last wcf matches
        myActivity.showSpecialTournaments(getFragmentView().findViewById(R.id.stats_wcf), TournamentFilter.WCF,25);

        // last winter cup qualification matches
        myActivity.showSpecialTournaments(getFragmentView().findViewById(R.id.stats_wintercupq), TournamentFilter.WINTERCUPQ, 32);

        // League and league cup lists use the same method with different mode constants and the
        // same value, 500.
        myActivity.showMyLeagues(getFragmentView().findViewById(R.id.stats_leagues), KickItOutApplication.GET_LEAGUES_MODE_MY, 500);

        myActivity.showMyLeagues(getFragmentView().findViewById(R.id.stats_leaguecups), KickItOutApplication.GET_LEAGUECUPS_MODE_MY, 500);

        super.updateUI();
    }


}
