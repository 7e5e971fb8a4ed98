/*
 * Builds and fills the tile for one team message: subject, date and body text, a picture chosen
 * from the message tags, and a bar of action buttons. The buttons depend on the trimmed subject
 * (offers, counteroffers, bankruptcy, buddy invitations, tournament results, player news,
 * insights, clan applications) and on a crystal_ball tag. Most button actions parse the
 * comma-separated message body only when clicked, and pass ids from it to the activity. In
 * collapsed mode a click on the tile rolls the button bar up or down, and its open (1) or closed
 * (0) state is stored per message id in the MessagesHolder singleton, so a refilled tile reopens
 * in the same state. Deleting tells the activity first, then animates the tile away and hides it.
 */
package de.elvevio.android.kickitout.ui;

import android.text.TextUtils.SimpleStringSplitter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.dialog.CounterOfferForPlayerDialog;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;

/**
 * creates views for TeamMessages
 */
public class TeamMessageViewProvider extends ViewProvider {

	/**
	 * The message shown by this tile; its id keys the deletion, the collapse status and the view
	 * tag.
	 */
	private TeamMessage tm;
	private BaseKickitoutActivity activity;
	/**
	 * When true, the button bar is hidden unless MessagesHolder holds a status above 0 for this
	 * message, and clicking the tile toggles it.
	 */
	private final boolean collapsed;

	public TeamMessageViewProvider(BaseKickitoutActivity activity, TeamMessage tm, boolean collapsed) {
		this.tm = tm;
		this.collapsed = collapsed;
		this.activity = activity;
	}

	/**
	 * Unlike a plain inflate, the returned view is already filled.
	 */
	@Override
	public View createView(final LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.message_tile, null);
		GUITools.scaleViewAndChildren(v);
		fillView(v);
		return v;

	}

	/**
	 * The activity is told before the animation starts, so the message is removed even though the
	 * tile stays on screen until the scale-away ends.
	 */
	public void deleteMessage(final View v) {
		activity.deleteMessage(tm.getId());

		Animation anim = (Animation) AnimationUtils.loadAnimation(activity, R.anim.scaleaway);
		v.startAnimation(anim);
		anim.setAnimationListener(new SimpleAnimationListener() {
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Set on the tile itself, so the view passed to onClick is the tile and the button bar is
	 * looked up inside it.
	 */
	private View.OnClickListener collapseUncollapseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final View bar = v.findViewById(R.id.buttonBar);
			// When rolling up, the bar is hidden and status 0 is stored only when the animation
			// ends.
			if(bar.getVisibility() == View.VISIBLE) {
				Animation anim = (Animation) AnimationUtils.loadAnimation(activity, R.anim.rollup);
				bar.startAnimation(anim);
				anim.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						bar.setVisibility(View.GONE);
						MessagesHolder.getInstance().setStatus(tm.getId(), 0);
					}
				});
			}
			else {
				// The bar is made visible before the roll-down starts so the animation can be
				// seen, and status 1 is stored at once.
				bar.setVisibility(View.VISIBLE);
				bar.startAnimation((Animation) AnimationUtils.loadAnimation(activity, R.anim.rolldown));
				MessagesHolder.getInstance().setStatus(tm.getId(), 1);
			}
		}
	};

	/**
	 * Adds a button whose label is the string resource text; when confirmation is non-null, a
	 * yes/no dialog with that text runs runnable only on yes.
	 */
	private void addActionButton(final ViewGroup buttonBar, int text, int color,
								 final String confirmation, final Runnable runnable) {
		// The placeholder is hidden as soon as any action button is requested.
		View viewById = buttonBar.findViewById(R.id.buttonBarPlaceholder);
		viewById.setVisibility(View.GONE);

		// Buttons are tagged with their label resource id, so a second request with the same label
		// does nothing; e.g. an INSIGHT message that also has a crystal_ball tag keeps only the
		// first player button.
		for (int i = 0; i < buttonBar.getChildCount(); i++) {
			if (Integer.valueOf(text).equals(
					buttonBar.getChildAt(i).getTag(R.id.TAGKEY_ID))) {
				return;
			}
		}

		Button button = new Button(activity);
		button.setTag(R.id.TAGKEY_ID, Integer.valueOf(text));

		button.setText(text);
		GUITools.setTypeface(button, activity.getAssets());
		button.setTextColor(color);

		AnimatedButtonListener clickListener = new AnimatedButtonListener(
				activity, view -> {
					if (confirmation != null) {
						DialogTools.showYesNoDialog(activity, confirmation, view12 -> runnable.run(), null);
					} else {
						runnable.run();
					}
				});

		button.setOnClickListener(clickListener);

		// Inserting at index 0 puts each new button before the earlier ones, so buttons appear in
		// the reverse order of these calls.
		buttonBar.addView(button, 0);
		// The layout params exist only after addView; width 0 with weight 1 shares the bar equally
		// among weighted children, and the height is 45 passed through activity.scale.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
		lp.width = 0;
		lp.height = activity.scale(45);
		lp.weight = 1;
		button.setLayoutParams(lp);
	}

	@Override
	public void fillView(final View v) {

		GUITools.setTypefaceByTag(v);

		((TextView) v.findViewById(R.id.TextViewMessageSubject)).setText(GUITools
				.getLocalizedMessageSubject(v.getContext(), tm.get("subject")));
		((TextView) v.findViewById(R.id.TextViewMessageDate)).setText(GUITools
				.formatDateTime(tm.getSentDate(),
						v.getContext().getResources().getConfiguration().locale));
		((TextView) v.findViewById(R.id.TextViewMessage)).setText(GUITools
				.getLocalizedMessageBody(activity, tm.get("subject"),
						tm.get("message")));

		// Stores the message id on the tile so code handling the view can find its message.
		v.setTag(R.id.TAGKEY_MESSAGE, tm.getId());

		ImageView ivImage = ((ImageView) v.findViewById(R.id.image));
		// The subject is trimmed for the comparisons below, while the displayed subject is
		// localized from the untrimmed value.
		String subject = tm.get("subject").trim();

		if (ivImage != null) {
			ivImage.setImageResource(GUITools.getDrawableForMessageTags(tm.getTags()));
		}

		ViewGroup buttonBar = (ViewGroup) v.findViewById(R.id.buttonBar);
		if(collapsed) {
			buttonBar.setVisibility(MessagesHolder.getInstance().getStatus(tm.getId())>0?View.VISIBLE:View.GONE);
			v.setOnClickListener(collapseUncollapseClickListener);
		}

		// The remove button is wired for every subject.
		buttonBar.findViewById(R.id.ButtonRemove).setOnClickListener(
				v12 -> deleteMessage(v));

		if ("COUNTEROFFER".equalsIgnoreCase(subject)) {
			// The COUNTEROFFER body holds comma-separated player id, bid, sender id, sender name,
			// market value and player name. It is parsed while the view is filled, so a
			// non-numeric field throws here. The other subjects parse only when a button is
			// clicked.
			SimpleStringSplitter splitter = new SimpleStringSplitter(',');
			splitter.setString(tm.get("message"));
			int playerId = Integer.parseInt(splitter.next());
			int bid = Integer.parseInt(splitter.next());
			int senderId = Integer.parseInt(splitter.next());
			String senderName = splitter.next();
			int marketValue = Integer.parseInt(splitter.next());
			String playerName = splitter.next();

			// Accepting asks for confirmation first and passes only the message id to the
			// activity.
			addActionButton(
					buttonBar,
					R.string.accept,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT,
					getString(R.string.counteroffer)
							+ " - "
							+ GUITools.addFontTagHighlight(getString(
									R.string.accept).toUpperCase()) + "?",
					() -> activity.acceptOffer(tm.getId()));

			// Opens the offer dialog with the player id and market value parsed when the view was
			// filled.
			addActionButton(buttonBar, R.string.offer,
					GUITools.KIO_YELLOW_INT, null, () -> activity.loadPlayerAndShowOfferDialog(playerId,
						marketValue));
		}
		if ("OFFER".equalsIgnoreCase(subject)) {
			addActionButton(
					buttonBar,
					R.string.accept,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT,
					getString(R.string.offer)
							+ " - "
							+ GUITools.addFontTagHighlight(getString(
									R.string.accept).toUpperCase()) + "?",
					() -> activity.acceptOffer(tm.getId()));

			// Denying asks for confirmation, then reports the denial and removes the tile.
			addActionButton(
					buttonBar,
					R.string.deny,
					GUITools.KIO_RED_INT,
					getString(R.string.offer)
							+ " - "
							+ GUITools.addFontTagRed(getString(R.string.deny)
									.toUpperCase()) + "?", () -> {
						activity.denyOffer(tm.getId());
						deleteMessage(v);
					});

			addActionButton(buttonBar, R.string.counteroffer,
					GUITools.KIO_YELLOW_INT, null, () -> {
						// The OFFER body has the same fields: player id, bid, sender id, sender name,
						// market value, player name.
						SimpleStringSplitter splitter = new SimpleStringSplitter(',');
						splitter.setString(tm.get("message"));
						int playerId = Integer.parseInt(splitter.next());
						int bid = Integer.parseInt(splitter.next());
						int senderId = Integer.parseInt(splitter.next());
						String senderName = splitter.next();
						int marketValue = Integer.parseInt(splitter.next());
						String playerName = splitter.next();
						CounterOfferForPlayerDialog.show(activity, playerId,
								playerName, bid, marketValue,
								senderId,senderName);
					});

			// Only the first field of the body, the player id, is parsed.
			addActionButton(buttonBar, R.string.player,
					GUITools.KIO_TEXTCOLOR_BUTTON_INT, null, () -> {
						SimpleStringSplitter splitter = new SimpleStringSplitter(',');
						splitter.setString(tm.get("message"));
						int playerId = Integer.parseInt(splitter.next());
						activity.showPlayerDetail(playerId);
					});

		}

		// The start-over warning has to be confirmed; answering no does nothing.
		if ("BANKRUPT".equalsIgnoreCase(subject)) {
			addActionButton(buttonBar, R.string.registernewteam,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							DialogTools.showYesNoDialog(activity,
									getString(R.string.start_over_warning), view -> activity.startOver(), view -> { });
						}
					});
		}
		// For buddy invitations the first body field is the inviting team's id; accepting also
		// removes the tile, while the team button leaves it.
		if ("BUDDY_INVITATION".equalsIgnoreCase(subject)) {
			addActionButton(buttonBar, R.string.accept,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							SimpleStringSplitter splitter = new SimpleStringSplitter(',');
							splitter.setString(tm.get("message"));
							int fromTeamId = Integer.parseInt(splitter.next());
							activity.confirmNewBuddyInvitiation(fromTeamId);
							deleteMessage(v);
						}
					});
			addActionButton(buttonBar, R.string.team,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							SimpleStringSplitter splitter = new SimpleStringSplitter(',');
							splitter.setString(tm.get("message"));
							int fromTeamId = Integer.parseInt(splitter.next());
							activity.showOtherTeam(fromTeamId);
						}
					});

		}
		if ("TOURNAMENT_WINNER".equalsIgnoreCase(subject)
				|| "TOURNAMENT_SECOND".equalsIgnoreCase(subject)) {
			addActionButton(buttonBar, R.string.tournament,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							// The fourth field is taken as the tournament id, so a body "a,b,c,42"
							// shows tournament 42; the optional fifth field is read but not used.
							SimpleStringSplitter splitter = new SimpleStringSplitter(',');
							splitter.setString(tm.get("message"));
							splitter.next();
							splitter.next();
							splitter.next();
							String tournamentId = splitter.next();
							if (splitter.hasNext()) {
								splitter.next();
							}
							activity.showTournament(Integer.parseInt(tournamentId));
						}
					});
		}
		// Both subjects start their body with the player id.
		if ("PLAYER_BUYED".equalsIgnoreCase(subject)
				|| "PLAYER_WILL_RESIGN".equalsIgnoreCase(subject)) {
			addActionButton(buttonBar, R.string.player,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							SimpleStringSplitter splitter = new SimpleStringSplitter(',');
							splitter.setString(tm.get("message"));
							int playerId = Integer.valueOf(splitter.next());
							activity.showPlayerDetail(playerId);
						}
					});
		}
		// Here the player id is the second body field, e.g. "x,17" shows player 17.
		if ("INSIGHT".equalsIgnoreCase(subject)) {
			addActionButton(buttonBar, R.string.player,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							SimpleStringSplitter splitter = new SimpleStringSplitter(',');
							splitter.setString(tm.get("message"));
							splitter.next();
							int playerId = Integer.valueOf(splitter.next());
							activity.showPlayerDetail(playerId);
						}
					});
		}
		// Unlike the other cases, this parses the message's "tags" entry, not its body, and takes
		// the second comma field as the player id.
		if(this.tm.getTags().contains("crystal_ball")) {
			addActionButton(buttonBar, R.string.player,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, () -> {
						SimpleStringSplitter splitter = new SimpleStringSplitter(',');
						splitter.setString(tm.get("tags"));
						splitter.next();
						int playerId = Integer.valueOf(splitter.next());
						activity.showPlayerDetail(playerId);
					});
		}
		// Applications use the sender id directly instead of parsing the body; accepting adds the
		// sender to the clan and denying rejects the application, and both remove the tile.
		if("APPLY".equalsIgnoreCase(subject)){
			addActionButton(buttonBar, R.string.accept,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							activity.addToMyClan(tm.getSender());
							deleteMessage(v);
						}
					});
			addActionButton(buttonBar, R.string.deny,
					GUITools.KIO_RED_INT, null, () -> {
						activity.denyApply(tm.getSender());
						deleteMessage(v);
					});
			addActionButton(buttonBar, R.string.team,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null,
					() -> activity.showOtherTeam(tm.getSender()));
		}
	}
}
