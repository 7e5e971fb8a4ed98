/*
 * Startup screen that brings the user into the game. On each resume it animates the logo, and when
 * that animation ends it calls tryToStart, which starts GameService and runs initInBackground off
 * the UI thread. That check uses the login token, the team and its accepted-terms date, plus the
 * exceptions these calls throw, to choose the next screen: registration, terms, forced update, ban
 * notice, or a retry button. On success prefetchAndStart loads the holders in the background, then
 * fades the screen out and opens the tablet or main-menu activity and finishes this one.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.GameService;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.KngCalendar;
import de.elvevio.android.kickitout.game.LatestNewsHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

/**
 * Startup. Pays its dues and checks for client updates.
 *
 *
 */
public class KickitoutActivity extends BaseKickitoutActivity implements View.OnClickListener {

	/**
	 * Created on the main thread, so everything posted to it touches views safely.
	 */
	private Handler handler = new Handler();

	/**
	 * THIS GOES IN A BACKGROUND THREAD
	 */
	private void initInBackground() {

		try {
			
			// An empty token means the user never logged in, so registration is shown and the
			// checks stop.
			if (LoginTokenProvider.get().length()==0) {
				Log.d(KickItOutApplication.LOG_TAG, "startup: no login token: need to register or login");
				runOnUiThread(new Runnable() {


					@Override
					public void run() {
						gotoRegistration();
					}
				});
				return;
			}

			// The team lookup may reach the server, so the exceptions caught below can arise here.
			if (MyTeamHolder.getInstance().getTeam()==null) {
				Log.d(KickItOutApplication.LOG_TAG, "startup: no team: need to register or login");
				runOnUiThread(new Runnable() {


					@Override
					public void run() {
						gotoRegistration();
					}
				});
				return;
			}

			// A team without an accepted-terms date is treated as unusable data and gets the same
			// retry UI as a network failure.
			if (MyTeamHolder.getInstance().getTeam().getAcceptedAgbDate()==null) {

				Log.d(KickItOutApplication.LOG_TAG, "startup: team data is garbage");
				runOnUiThread(new Runnable() {


					@Override
					public void run() {
						onBadConnectivity();
					}
				});
				return;

			}


			// All checks passed, so data prefetch and navigation continue on the UI thread.
			runOnUiThread(new Runnable() {


				@Override
				public void run() {
					prefetchAndStart();
				}
			});
		} catch (ClientOutdatedException coe) {
			// The server rejected this client version, so the user is forced to update.
			Log.e(KickItOutApplication.LOG_TAG, "startup: we need to update!");
			runOnUiThread(new Runnable() {


				@Override
				public void run() {
					forceUpdate();
				}
			});


		} catch (ConnectivityException e) {
			// Offline or server unreachable: the warning and retry button are shown.
			Log.d(KickItOutApplication.LOG_TAG, "startup: no connection to server");

			runOnUiThread(new Runnable() {


				@Override
				public void run() {
					onBadConnectivity();
				}
			});
		} catch (TeamBannedException e) {
			Log.d(KickItOutApplication.LOG_TAG, "startup: we are banned");
			runOnUiThread(new Runnable() {


				@Override
				public void run() {
					// The caught exception is handed on so the ban screen can use it.
					sorryWeAreBanned(e);
				}
			});
		} catch (AgbNotAcceptedException e) {
			Log.d(KickItOutApplication.LOG_TAG, "startup: agb not accepted");			
			runOnUiThread(() -> {
				// The terms screen replaces this one; finishing keeps Back from returning to the
				// startup screen.
				startActivity(new Intent(this, AgbActivity.class));
				finish();
			});
		}
	}

	public void gotoRegistration() {

		Intent judithButlerCheck = new Intent(this,WelcomeActivity.class);

		startActivity(judithButlerCheck);
		// Finished so Back does not return to the startup screen.
		finish();

	}

	public void onBadConnectivity() {

		// handle sittuatin adequately
		DialogTools.showWarning(this, getResources().getString(R.string.warn_connectivity));
		// Swaps progress for the retry button; onClick swaps them back before trying again.
		findViewById(R.id.ProgressBar01).setVisibility(View.INVISIBLE);
		findViewById(R.id.ButtonTryAgain).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		GUITools.playButtonAnim(this,v);
		
		findViewById(R.id.ButtonTryAgain).setVisibility(View.INVISIBLE);
		findViewById(R.id.ProgressBar01).setVisibility(View.VISIBLE);
		tryToStart();

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.startscreen);

		// The tablet flag comes from resources and is stored in shared game state, where later
		// screens can read it.
		GameState.getInstance().tablet = getResources().getBoolean(R.bool.isTablet);

		// The ads SDK is initialized only where isGoogle holds; the completion callback is left
		// empty.
		if (isGoogle()) {

			// Start Google Admob
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});

		}
	}

	/**
	 * enqueue all notification posts...
	 */
	@Override
	protected void onNotificationMessage(Message msg) {
		Log.d(KickItOutApplication.LOG_TAG, "enqueing message "+msg.what+" again...");
		// While starting up, notification messages are re-queued after 1000 ms instead of being
		// handled.
		delayMessage(msg,1000);
	}

	@Override
	protected void onResume() {
		super.onResume();

		prepareAndBindButton(R.id.ButtonTryAgain, this);


		// Progress bar and wait text start hidden and fade in after 500 ms, so quick startups
		// never show them.
		final ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
		pb.setVisibility(View.INVISIBLE);
		final TextView tv = (TextView) findViewById(R.id.TextViewWaitForServer);
		tv.setVisibility(View.INVISIBLE);
		GUITools.setTypefaceRegular(tv, getAssets());

		final View view = findViewById(R.id.Logo);
		view.setVisibility(View.INVISIBLE);
		// Even with zero delay the animation starts after onResume returns; its end triggers
		// tryToStart, so every resume runs the startup again.
		handler.postDelayed(() -> {
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(KickitoutActivity.this,
					R.anim.scalein);
			myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.VISIBLE);
					tryToStart();
				}
			});
			view.startAnimation(myFadeInAnimation);
		}, 0);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				pb.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
				GUITools.playFadeInAnim(KickitoutActivity.this, pb);
				GUITools.playFadeInAnim(KickitoutActivity.this, tv);
			}
		},500);
	}

	public void prefetchAndStart() {


		// Without a team and an accepted-terms date nothing is prefetched and the screen stays as
		// it is.
		if (getTeam()!=null && getTeam().getAcceptedAgbDate() != null) {

			executeInBackground(new Runnable() {


				@Override
				public void run() {
					try {

						// Updates run in this order; a ConnectivityException skips the rest and
						// shows a toast, but navigation below still happens.
						MyPlayersHolder.getInstance().update();
						rejoinTournament();
						LatestNewsHolder.getInstance().update();
						CachedInventory.getInstance().updateInventoryFromServer();
						ClansHolder.getInstance().update();

						if (isKng()) {
							KngCalendar.getInstance().update();
						}

					} catch (ConnectivityException e) {
						showConnectivityWarningUsingHandler();
					}
					// Back on the main thread for the fade-out and navigation.
					handler.post(() -> {
						Intent thing = new Intent(KickitoutActivity.this,
								isTablet() ?
										TabletActivity.class :
										MainMenuActivity.class);
						thing.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

						// The flag is forwarded as true whenever the key is present, whatever its
						// value.
						if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("FIRST_START")) {
                            thing.putExtra("FIRST_START", true);
                        }

						Animation myFadeOutAnimation = AnimationUtils.loadAnimation(KickitoutActivity.this,
								R.anim.fadeout);
						myFadeOutAnimation.setAnimationListener(new SimpleAnimationListener() {


							@Override
							public void onAnimationEnd(Animation animation) {
								// The root stays hidden after the fade ends, so it does not flash
								// back before the next activity appears.
								hideView(R.id.root);
								startActivity(thing);
								finish();
							}
						});

						findViewById(R.id.root).startAnimation(myFadeOutAnimation);

					});
				}
			});


		}

	}

	protected void tryToStart() {

		// Start tracking runs only where isGoogle holds.
		if (isGoogle()) {
			trackStart();
		}

		Log.d(KickItOutApplication.LOG_TAG, "starting GameService and init...");

		// Started on every attempt, including retries from the button.
		startService(new Intent(this, GameService.class));

		// Run off the UI thread because the checks may contact the server.
		executeInBackground(this::initInBackground);

	}

}
