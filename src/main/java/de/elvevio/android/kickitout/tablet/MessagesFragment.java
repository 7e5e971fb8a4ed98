/*
 * Lists the team's messages as tiles and offers a confirmed "delete all". update() reads the
 * messages from MessagesHolder and caches the offering teams, then updateUI() rebuilds every tile
 * with a staggered fade-in. Deleting removes the message on the server in the background,
 * refreshes MessagesHolder, and then, through the handler, fades out and drops the matching tiles.
 * A NEW_MESSAGE notification triggers a reload.
 */
package de.elvevio.android.kickitout.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.ui.TeamMessageViewProvider;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.SimpleAnimationListener;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessagesFragment extends BaseKickitoutFragment implements View.OnClickListener {

	/**
	 * Starts empty, so a draw before the first load shows no tiles and hides the delete button.
	 */
	private List<TeamMessage> list = Collections.emptyList();
	private ViewGroup container;
	/**
	 * Bound to the looper of the thread that constructs the fragment. Tile changes made after a
	 * background delete are posted through it.
	 */
	private Handler handler = new Handler();
	private Date filterFrom = null;
	private Date filterTo = new Date();

	/**
	 * An id of 0 fades out every tile and serves "delete all". Any other id only fades tiles
	 * tagged with that id.
	 */
	private synchronized void deleteMessage(int id) {
		final int mId = id;
		executeInBackground(new Runnable() {

			public void run() {
				try {
					EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(),
							mId);
					// refresh messages holder
					MessagesHolder.getInstance().update();

					handler.post(new Runnable() {
						public void run() {

							// iterate over children and fade out those who are
							// deleted
							for (int c = 0; c < container.getChildCount(); c++) {
								final View tile = container.getChildAt(c);
								// Each tile carries its message id as a Long under TAGKEY_MESSAGE,
								// and it is unboxed here for the comparison.
								long tagId = (Long) tile.getTag(R.id.TAGKEY_MESSAGE);

								if (id == tagId || id == 0) {
									Animation fadeout = AnimationUtils.loadAnimation(tile.getContext(),
											R.anim.fadeout);
									fadeout.setAnimationListener(new SimpleAnimationListener() {
										public void onAnimationEnd(Animation animation) {
											// Removal is posted so it runs after the animation
											// callback has returned.
											handler.post(new Runnable() {
												public void run() {
													container.removeView(tile);
												}
											});

										}
									});
									tile.startAnimation(fadeout);
								}
							}

						}
					});

				} catch (ConnectivityException e) {
					showError(R.string.warn_connectivity);
				}
			}

		});
	}

	@Override
	public void onClick(View v) {
		// Only the delete-all button is handled. After the user confirms, it deletes with id 0.
		if (v.getId() == R.id.ButtonDeleteAll) {
			DialogTools.showYesNoDialog(myActivity, getString(R.string.delete_all_messages_sure), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteMessage(0);
				}
			}, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = setupLayout(inflater, R.layout.fragment_messages, container);

		this.container = (ViewGroup) v.findViewById(R.id.container);
		v.findViewById(R.id.ButtonDeleteAll).setOnClickListener(
				new AnimatedButtonListener(myActivity, this));

		return v;
	}

	@Override
	public void onNotificationMessage(Message msg) {
		if (myActivity == null)
			return;

		// Reloads off the UI thread after showing the progress indicator.
		if (msg.what == EventType.NEW_MESSAGE) {
			showProgress();
			executeInBackground(new Runnable() {
				public void run() {
					update();
				}
			});
		}
		super.onNotificationMessage(msg);
	}

	@Override
	protected void update() {
		try {
			// If the connection fails, the previous list stays in place.
			this.list = (List) MessagesHolder.getInstance().get();
			MessagesHolder.getInstance().cacheOfferingTeams();
		} catch (ConnectivityException e) {
		}
		super.update();

	}

	@Override
	protected void updateUI() {
		// The whole list is rebuilt on each update rather than changed in place.
		container.removeAllViews();
		int animationCounter = 0;
		for (final TeamMessage msg : list) {
			TeamMessageViewProvider tileGenerator = new TeamMessageViewProvider(myActivity, msg, false);

			View mLayout = tileGenerator.createView(getInflater());

			Animation fadein = AnimationUtils.loadAnimation(myActivity, R.anim.fadein);
			// Each tile starts 50 ms after the one before it, so the third tile fades in at 100
			// ms.
			fadein.setStartOffset(animationCounter++ * 50);
			mLayout.startAnimation(fadein);
			container.addView(mLayout);

		}
		// The delete-all button is shown only while there is at least one message.
		getFragmentView().findViewById(R.id.ButtonDeleteAll).setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
		super.updateUI();
	}

}
