/*
 * Lists open tournaments as animated tiles and lets the team sign up. update() reports user
 * activity, fetches up to 25 tournaments and computes the team's Q. updateUI() fades out the
 * current tiles, then updateContainer rebuilds them with a staggered fade-in. onResume starts a
 * 20-second refresh cycle. Signing up runs in the background, and its result is posted back
 * through the handler.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.ui.TournamentsViewProvider;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class TournamentLoungeFragment extends BaseKickitoutFragment implements View.OnClickListener {


	/**
	 * The limit passed to getTournaments on each refresh.
	 */
	private static final int TOURNAMENT_MAX_COUNT = 25;
	/**
	 * Computed in update() and handed to every tile provider.
	 */
	private int teamQ;
	protected static final long TOURNAMENT_REFRESH_INTERVAL_MS = 1000 * 20;

	private List<Tournament> tournaments = Collections.emptyList();

	private Handler handler=new Handler();
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonSignupTournament) {
			// Each tile's signup button carries its tournament id as a tag. A registration result
			// above 0 counts as success.
			final int tournamentId = ((Integer) v.getTag(R.id.TAGKEY_ID)).intValue();
			executeInBackground(new Runnable() {
				@Override
				public void run() {
					final boolean res = myActivity.registerForTournament(tournamentId)>0;
					
					// The Handler was created with the fragment, so the fragment switch or error
					// runs on that thread's looper.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if (res) {
								myActivity.activateFragment(TournamentFragment.class, null);
							} else {
								showError(R.string.warn_signupfailed);
							}
						}
					});
				}
			});
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = setupLayout(inflater, R.layout.fragment_tournaments, container);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The refresh cycle is started anew on every resume.
		startRegularUpdates(TOURNAMENT_REFRESH_INTERVAL_MS);
	}
	
	@Override
	protected void update() {
		try {
			// Every refresh is reported as user activity.
			myActivity.getEventListener().notifyAnyUserAction();
			tournaments = TournamentCsvWebservice.getInstance().getTournaments(LoginTokenProvider.get(),
					TOURNAMENT_MAX_COUNT, false, true, false, myActivity.getGameState().tablet);
		
			
			teamQ = MyPlayersHolder.getInstance().calcTeamQ();
		} catch (ConnectivityException e) {
			Log.d("KiO", "could not load tournament lounge");
			showError(R.string.warn_connectivity);
		}
		
		super.update();
	}


	/**
	 * Each tile fades in 50 ms after the previous one. For example, the fourth tile (i=3) starts
	 * after 150 ms.
	 */
	protected void updateContainer() {
		ViewGroup container1 = (ViewGroup) getFragmentView().findViewById(R.id.container1);
		container1.removeAllViews();
		int i=0;
		for (Tournament t:tournaments) {

			TournamentsViewProvider tvp = new TournamentsViewProvider( myActivity, getTeam(),t,
					R.layout.tournament_tile, teamQ);
			tvp.setListener(this);
			View row = tvp
					.createView(getInflater());
			Animation fadein = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
			fadein.setStartOffset(i++*50);
			row.startAnimation(fadein);
			
			container1.addView(row);


		}
	}
	

	
	@Override
	protected void updateUI() {
		
		final ViewGroup container1 = (ViewGroup) getFragmentView().findViewById(R.id.container1);
		// Fade-outs are staggered by 50 ms. Only the last child's listener calls updateContainer,
		// so with n tiles the rebuild waits for the animation that starts at (n-1)*50 ms. An empty
		// container is filled at once.
		if (container1.getChildCount()>0) {
			for (int i=0; i< container1.getChildCount(); i++) {
				final View v = container1.getChildAt(i);
				Animation fadeout = AnimationUtils.loadAnimation(myActivity, R.anim.fadeout);
				fadeout.setStartOffset(i*50);
				 fadeout.setAnimationListener(i==container1.getChildCount()-1 ? new SimpleAnimationListener(){
					
					@Override
					public void onAnimationEnd(Animation animation) {
						v.setVisibility(View.INVISIBLE);
						updateContainer();
					}
				} : new SimpleAnimationListener(){
					
					@Override
					public void onAnimationEnd(Animation animation) {
						v.setVisibility(View.INVISIBLE);
					}
				});
				 v.startAnimation(fadeout);
			}
		} else {
			updateContainer();
		}
		super.updateUI();
	};

}
