package de.elvevio.android.tools;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BeforeMatchActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerListAdapter;
import de.elvevio.android.kickitout.adapter.SpecialistsAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.ui.BuddyViewProvider;
import de.elvevio.android.kickitout.ui.ClanViewProvider;
import de.elvevio.android.kickitout.view.ParticleView;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class DialogTools {
	
	/**
	 * Theme passed to every dialog created here; it stays 0 until assigned.
	 */
	public static int DLG_THEME;

	private static Dialog dlgBuddyInvitation;
	
	/**
	 * Match ids whose coach comment was already offered; this class never clears it.
	 */
	private static Collection<Integer> shownCoachCommentForMatches = new HashSet<Integer>();

	/**
	 * Reads the team name, colours, country and difficulty from the dialog and starts registration
	 * for the scenario.
	 */
	private static void _lambda$showStartScenarioDialog$25(final KioDialog dialog, final BaseKickitoutActivity activity, final Button buttonLogin, final Scenario scenario, View v) {

        final EditText editText_teamname = (EditText)dialog.findViewById(R.id.EditTextTeamName);
        // Unallowed characters are stripped from the field first, so the length check and
        // registration both see the filtered text.
        GUITools.removeUnallowedChars(editText_teamname);
        final String teamname = editText_teamname.getText().toString().trim();
        // Team names need at least 8 characters after trimming; shorter names show a warning and
        // leave the dialog open.
        if(teamname.length()<8) {
            showWarning(activity, activity.getResources().getString(R.string.warn_minletters));
            return;
        }

        SmallFBSpinner colorTopSpinner = (SmallFBSpinner)dialog.findViewById(R.id.spinnerColorTop);
        // Spinner selections index straight into Settings.COLORS and Settings.COUNTRIES, so each
        // selection must stay within its array.
        final String colorTop = Settings.COLORS[colorTopSpinner.getSelection()];
        SmallFBSpinner colorBottomSpinner = (SmallFBSpinner)dialog.findViewById(R.id.spinnerColorBottom);
        final String colorBottom = Settings.COLORS[colorBottomSpinner.getSelection()];

        SmallFBSpinner countrySpinner = (SmallFBSpinner)dialog.findViewById(R.id.spinnerCountry);
        String country = Settings.COUNTRIES[countrySpinner.getSelection()];
        int difficulty = ((SmallFBSpinner)dialog.findViewById(R.id.spinnerDifficulty)).getSelection();

        // The button is disabled before registering so repeated taps cannot start a second
        // registration; tryToRegister receives it.
        buttonLogin.setEnabled(false);
		activity.tryToRegister(
				buttonLogin,
				editText_teamname,
				teamname,
				colorTop,
				colorBottom,
				country,
				difficulty,
				"",
				scenario.getId(),
				KickItOutApplication.getInstance().getAndroidId(),
				LoginTokenProvider.get());
		
		// The dialog closes right after the registration call, whatever that call does with the
		// button.
		dialog.dismiss();
	}

	private static void _lambda$showSurprisePackContent$27(Dialog dialog, View v) {
		dialog.dismiss();
	}

	/**
	 * Shows an achievement popup with fireworks in the team's two colours.
	 */
	public static void showAchievementDialog(final BaseKickitoutActivity activity, String string, Drawable image, String position, String caption, long imageId) {
		activity.getTeam().getId();

		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.popup_achievement);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));

		dialog.setCanceledOnTouchOutside(true);
		
		TextView text = (TextView)dialog.findViewById(R.id.text);
		text.setText(string);

		ImageView iv = (ImageView)dialog.findViewById(R.id.image);
		iv.setImageDrawable(image);
		
		ParticleView particles = (ParticleView)dialog.findViewById(R.id.particles);
		// OR-ing with 0xFF000000 forces full opacity, e.g. 0x00336699 becomes 0xFF336699.
		particles.setColor1((new RGB(activity.getTeam().get("color1"))).toInt() | 0xFF000000);
		particles.setColor2((new RGB(activity.getTeam().get("color2"))).toInt() | 0xFF000000);
		particles.fireworks();
		
		Button btnOkay = (Button)dialog.findViewById(R.id.ButtonOkay);
		btnOkay.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Shows an outgoing or incoming friendly invitation for a buddy, with a 30-step countdown.
	 */
	public static void showBuddyInvitation(final BaseKickitoutActivity activity, final Team buddy, boolean receivedInvitation) {
		final Dialog dialog = new Dialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_invite_buddy_to_friendly);

		TextView text_buddyname = (TextView)dialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(text_buddyname, activity.getAssets());

		Resources res = activity.getResources();
			
		// Only a received invitation is remembered in the static field; showing an outgoing
		// invitation clears it.
		if(receivedInvitation)
			dlgBuddyInvitation = dialog;
		else
			dlgBuddyInvitation=null;
		
		String mesText = receivedInvitation ? 
				res.getString(R.string.messageBuddyWaitingToAcceptInvitation) : 
				res.getString(R.string.messageBuddyFriendlyInvitation);
		// "$n" in the message resource is replaced by the buddy's team name.
		mesText = mesText.replace("$n", buddy.getName());
		text_buddyname.setText(mesText);
		//Animate root layout
		View root = dialog.findViewById(R.id.layout_root);
		Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		root.startAnimation(anim);

		final ProgressBar pb = (ProgressBar)dialog.findViewById(R.id.ProgressBarCountdown);
		
		pb.setMax(30);
		pb.setProgress(0);
		final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        @Override 
		        public void run() {        
		            int progress = pb.getProgress();
		            pb.setProgress(progress + 1);              
		            // The check reads the value before the increment, so the first dismiss happens
		            // on the tick after the bar reaches 30, about 31 seconds after showing.
		            // Exceptions from dismiss are only logged, so the one-second loop keeps going.
		            if(progress>=30) {
			            try { dialog.dismiss(); } catch (Exception e) { 
			            	Log.w("DialogTools", "Exception during progress searchDialog: "+e.getLocalizedMessage());
			            }
		            }
		            // Re-posts itself every 1000 ms in every case; nothing in this method removes
		            // the callback once the dialog is gone.
		            handler.postDelayed(this, 1000);
		        }
		    }, 1000);		
		
		Button btnOkay = (Button)dialog.findViewById(R.id.ButtonOkay);
		// For a received invitation both buttons are hidden, so the only closing this method
		// schedules itself is the countdown.
		btnOkay.setVisibility(receivedInvitation ? View.GONE : View.VISIBLE);
		GUITools.setTypeface(btnOkay, activity.getAssets());
		btnOkay.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				
				// A friendly needs exactly 11 players in the setup; any other count stops here
				// with a warning and nothing is sent.
				if (MyPlayersHolder.getInstance().countSetupPlayers() != 11) {
					showWarning(activity, activity.getString(R.string.notElevenPlayer));
					return;
				}
				
				doWithProgressDialog(activity, activity.getString(R.string.waitforserver), new Runnable() {
					@Override public void run() {
						// Registration runs before the match screen starts, inside the progress
						// dialog's runnable.
						activity.registerForFriendlyWithBuddy(buddy.getId());
							Intent i = new Intent(activity, BeforeMatchActivity.class);
							dialog.dismiss();
							activity.startActivity(i);
					}
				});		
			}
		});
		
		Button btnCancel = (Button)dialog.findViewById(R.id.ButtonCancel);
		btnCancel.setVisibility(receivedInvitation ? View.GONE : View.VISIBLE);
		GUITools.setTypeface(btnCancel, activity.getAssets());
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				GUITools.playButtonAnim(activity, v);
				// Runs on the handler's thread. The dialog is dismissed only if sending
				// FRIENDLY_OFFER_DENIED did not throw.
				handler.post(new Runnable() {
					
					@Override public void run() {
				        try {
				            activity.sendGenericMessage(buddy.getId(), "FRIENDLY_OFFER_DENIED", "");
				        	dialog.dismiss();
			            } catch (Exception e) {
			            	Log.w("DialogTools", "Exception during progress searchDialog: "+e.getLocalizedMessage());
			            }
					}
				});
				
			}
		});
		
        // Any exception from show is ignored, so no dialog appears and nothing is logged.
        try { dialog.show(); } catch (Exception e) {};
  
	}

	public static void showChallengeProgressToast(BaseKickitoutActivity activity, int progress) {
		// Any failure while building or showing the toast is logged and the toast is skipped.
		try {
	        LayoutInflater inflater = activity.getLayoutInflater();
			
			View lt = inflater.inflate(R.layout.toast_info, null);
			GUITools.setTypefaceByTag(lt);
			GUITools.scaleViewAndChildren(lt);
			
			TextView text = (TextView)lt.findViewById(R.id.text);
			// Produces text like "Challenge: 75%", using the localized challenge label.
			String txt = activity.getString(R.string.challenge)+": "+progress+"%";
			text.setText(txt);
			
			ImageView img = (ImageView)lt.findViewById(R.id.image);
			img.setImageResource(R.drawable.challenge);

			Toast toast = new Toast(activity);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(lt);
			toast.show();
		} catch (Exception e) {
			Log.w("KiO", "could not show icon toast because of exception "+e.getMessage());
		}
		
	}
	
	public static void showChallengeSuccessDialog(BaseKickitoutActivity activity, String challengeName) {
		// The challenge name is wrapped in the highlight font tag before it is shown.
		String text = activity.getString(R.string.challengeCompleted)+" "+GUITools.addFontTagHighlight(challengeName);
		showSuccessDialog(activity, text, R.drawable.challenge);
	}

	public static void showChatDialog(final BaseKickitoutActivity activity, String title, final String scope, final boolean matchScope, final boolean clanScope, final boolean myClanScope) {
		KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_chat);
		GUITools.setTypefaceByTag(dialog.findViewById(R.id.layout_root));
		dialog.findViewById(R.id.layout_root).requestFocus();
		
		TextView titleView = (TextView)dialog.findViewById(R.id.chat_title);
		final ViewGroup vg = (ViewGroup)dialog.findViewById(R.id.container);
		
		vg.removeAllViews();
		// The first fetch passes null for the last two arguments.
		fetchChat(activity, scope, matchScope, clanScope, myClanScope, vg, null, null);
			
		titleView.setText(title);
		
		View sendBtn = dialog.findViewById(R.id.ButtonSend);
		final ViewGroup vg1 = vg;
		sendBtn.setOnClickListener(view -> _lambda$showChatDialog$57(dialog, activity, scope, matchScope, clanScope, myClanScope, vg1, view));

		View closeButton = dialog.findViewById(R.id.close);
		closeButton.setOnClickListener(arg0 -> _lambda$showChatDialog$58(activity, dialog, arg0));

		// Replaces whatever chat listener the activity had, so only the most recently opened chat
		// dialog gets updates.
		activity.setOnChatMessageListener(cnt -> _lambda$showChatDialog$59(dialog, activity, scope, matchScope, clanScope, myClanScope, vg1, cnt));
        
		dialog.show();

	}

	public static void showChooseBuddiesDialog(BaseKickitoutActivity activity, final Runnable onBuddiesChosen, List<TeamBuddy> buddies) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_choose_buddies);
		ViewGroup vg = (ViewGroup)dialog.findViewById(R.id.container);

		for(TeamBuddy b : buddies) {
			// Buddies already marked as checked in BuddiesCache get no tile.
			if(BuddiesCache.getInstance().isBuddyChecked((int) b.getBuddyId()))
				continue;

			View buddyView = activity.getLayoutInflater().inflate(R.layout.buddy_tile, null);
			BuddyViewProvider buddyVP = new BuddyViewProvider(activity.getTeam(), b, true, false, null);
			buddyVP.fillView(buddyView);

			vg.addView(buddyView);
		}
		
		// The callback runs before the dialog is dismissed.
		dialog.findViewById(R.id.ButtonOkay).setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBuddiesChosen.run();
				dialog.dismiss();
			}
		}));
		
		dialog.show();
	}

	public static void showChoosePlayerDialog(final BaseKickitoutActivity activity, String title, final AdapterView.OnItemClickListener listener, final PlayerFilter filter) {
		List<Player> players = MyPlayersHolder.getInstance().getCachedPlayersFiltered(filter);
		// An empty filter result shows a warning instead of an empty dialog.
		if(players.isEmpty()) {
			showWarning(activity, title + " - "+activity.getString(R.string.no_such_player));
			return;
		}
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_chooseplayer);

		dialog.setCanceledOnTouchOutside(true);
	
		//set typeface
		View view = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(view);
	
		//animate
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein);
		view.startAnimation(anim);
		
		if(title!=null) {
			TextView text = (TextView)dialog.findViewById(R.id.title);
			text.setText(title);
		}
		
		final ListView listView = (ListView)dialog.findViewById(R.id.list);
		
		PlayerListAdapter adapter = new PlayerListAdapter(activity, R.layout.playerslistrow_setup, players);
		adapter.setPlayers(players);
		adapter.setPos("ALL", new Comparator<Player>() {
			@Override public int compare(Player arg0, Player arg1) {
			// Sorts by index in PLAYER_POSITIONS, descending, so later positions come first.
			// Positions not found give -1 and sort last. Equal positions sort by Q, descending,
			// e.g. Q 80 before Q 65.
			int i1 = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(arg0.getPlayerPosition());
			int i2 = Arrays.asList(Settings.PLAYER_POSITIONS).indexOf(arg1.getPlayerPosition());
			if(i1!=i2)
				return i2-i1;
			else
				return arg1.getQ()-arg0.getQ();
			}			
		});
		
		listView.setAdapter(adapter);
    	adapter.notifyDataSetChanged();
		adapter.setClickListener(new View.OnClickListener() { 
			@Override public void onClick(View requestRoot) {
				// The row tag holds the player index, which is passed as the id argument; position
				// is always 0.
				int playerIndex = (Integer)requestRoot.getTag(R.id.TAGKEY_PLAYER);
				listener.onItemClick(listView, requestRoot, 0, playerIndex);
			    dialog.dismiss();
			}
		});
		
		
		View closeButton = dialog.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View arg0) {
			    try { dialog.dismiss(); } catch (Exception e) {}
			}
		});

        try { dialog.show(); } catch (Exception e) {}
	}

	public static void showChooseSpecialistDialog(final BaseKickitoutActivity activity, long playerId, final OnStringChangeListener listener) {
		Player player = activity.getPlayer(playerId);
		
		List<String> specialists = new ArrayList<String>();
		for (String s : Settings.SPECIALIST_POSITIONS) {
			// Entries are matched by prefix on the player's position, and only the text after the
			// first '/' is kept. An entry without '/' gives indexOf -1 + 1 = 0 and is kept whole.
			if(s.startsWith(player.getPlayerPosition())) {
				specialists.add(s.substring(s.indexOf('/')+1) );
			}
		}

		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_choose_specialist);

		final ListView listView = (ListView)dialog.findViewById(R.id.list);

		listView.setAdapter(new SpecialistsAdapter(activity, R.layout.specialist_row, specialists));
		listView.setOnItemClickListener((parent, view, position, id) -> _lambda$showChooseSpecialistDialog$16(listener, specialists, dialog, parent, view, position, id));
		
		View view = dialog.findViewById(R.id.layout_root);
		//animate
		Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		view.startAnimation(anim);

		dialog.show();

		dialog.findViewById(R.id.close).setOnClickListener(v -> _lambda$showChooseSpecialistDialog$17(activity, dialog, v));
	}

	public static void showClanDetailsDialog(final BaseKickitoutActivity activity, final Clan clan) {
        final KioDialog dialog = new KioDialog(activity, DLG_THEME);
        dialog.setContentView(R.layout.dlg_clan_details);
        dialog.setCanceledOnTouchOutside(true);

		//set typeface
		View view = dialog.findViewById(R.id.layout_root);
		GUITools.setTypefaceByTag(view);

		view.findViewById(R.id.close).setOnClickListener(v -> _lambda$showClanDetailsDialog$31(dialog, v));

        new ClanViewProvider(activity, clan, null, 0).fillView(view);
        
        final ViewGroup vgMembers = (ViewGroup)view.findViewById(R.id.clan_members);
        // Both containers are emptied before their background loads start, so the loaded views
        // replace whatever the layout held.
        vgMembers.removeAllViews();
        
        activity.executeInBackground(() -> _lambda$showClanDetailsDialog$35(clan, activity, dialog, vgMembers));

        ViewGroup vgInventory = (ViewGroup)view.findViewById(R.id.clan_inventory);
        vgInventory.removeAllViews();
        activity.executeInBackground(() -> _lambda$showClanDetailsDialog$38(clan, activity, vgInventory));
	    
        if(!clan.isOpen()) 
        	view.findViewById(R.id.ClanClosed).setVisibility(View.VISIBLE);
        else
        	view.findViewById(R.id.ClanClosed).setVisibility(View.GONE);
        
        // Applying is offered only when the own team has no clan and this clan is open.
        if(!TextUtils.isEmpty(activity.getTeam().getClan()) || !clan.isOpen())
        	view.findViewById(R.id.ButtonApply).setVisibility(View.GONE);
        else
        	view.findViewById(R.id.ButtonApply).setVisibility(View.VISIBLE);
        
        // Leaving is offered only to members of this clan who are not its founder.
        if(clan.getAbbreviation().equals(activity.getTeam().getClan()) && clan.getFounder()!=activity.getTeam().getId()) {
            view.findViewById(R.id.ButtonLeaveClan).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ButtonLeaveClan).setVisibility(View.GONE);
        }
        
        View applyBtn = view.findViewById(R.id.ButtonApply);
        applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				String txt = activity.getString(R.string.apply_for_membership)+" - "+clan.getAbbreviation()+"?";
				DialogTools.showYesNoDialog(activity, txt, new View.OnClickListener() {
					@Override public void onClick(View v) {
						DialogTools.doWithProgressDialog(activity, activity.getString(R.string.apply_for_membership), () -> {
							try {
								// The details dialog closes and the confirmation appears only when
								// the service returns true. A ConnectivityException is swallowed,
								// leaving the dialog open with no message.
								if(TeamCsvWebservice.getInstance().applyForMembership(
										LoginTokenProvider.get(), 
										clan.getAbbreviation(), 
										clan.getFounder(),
										activity.getTeam().getId(),
										activity.getMyTeamName(),
										activity.getTeam().getPrestige())) {
									
									activity.runOnUiThread(() -> {
										dialog.dismiss();
										DialogTools.showDialog(activity, R.string.message_sent, R.drawable.clans);
									});
								}
							} catch (ConnectivityException e) {}
						});
					}
				}, null);
			}
		});
        
        view.findViewById(R.id.ButtonLeaveClan).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				DialogTools.showYesNoDialog(activity, activity.getString(R.string.leave_clan)+": "+clan.getAbbreviation()+"?", new View.OnClickListener() {
					@Override public void onClick(View view) {
						DialogTools.doWithProgressDialog(activity, activity.getString(R.string.leave_clan)+"...", new Runnable() {
							@Override public void run() {
								try {
									TeamCsvWebservice.getInstance().leaveClan(LoginTokenProvider.get());
									// Dismissal is posted to the UI thread; a
									// ConnectivityException leaves the dialog open.
									activity.runOnUiThread(new Runnable() {
										@Override public void run() {
											dialog.dismiss();
										}
									});
								} catch (ConnectivityException ce) {}
							}
						});
					}
				}, null);
			}
		});
        
        try { dialog.show(); } catch (Exception e) {};
        
	}

	public static void showClanFoundationDialog(final BaseKickitoutActivity activity, final OnStringChangeListener listener) {
		final KioDialog dialog = new KioDialog(activity, DLG_THEME);

        dialog.setContentView(R.layout.dlg_clan_foundation);
		dialog.setCanceledOnTouchOutside(true);

		//set typeface
		View view = dialog.findViewById(R.id.layout_root);
        EditText txt = (EditText)dialog.findViewById(R.id.clan_abbr);
        // Clan abbreviations are forced to upper case as they are typed.
        txt.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		GUITools.setTypefaceByTag(view);

		//animate
		Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
		view.startAnimation(anim);
		
		// btnYes is the view with id ButtonCancel, and btnNo is the one with id ButtonOkay.
		Button btnYes = (Button)dialog.findViewById(R.id.ButtonCancel);
		GUITools.setTypeface(btnYes, activity.getAssets());
		btnYes.setOnClickListener(view1 -> _lambda$showClanFoundationDialog$39(dialog, view1));
		Button btnNo = (Button)dialog.findViewById(R.id.ButtonOkay);		
		GUITools.setTypeface(btnNo, activity.getAssets());
		btnNo.setOnClickListener(v -> _lambda$showClanFoundationDialog$40(activity, dialog, listener, v));
		
        try { dialog.show(); } catch (Exception e) {};
	}

	public static void showCoachComment(final BaseKickitoutActivity activity, final InventoryEntity coach, final Match match, final Team team) {
		boolean surprise = match.hasSurpriseOrSensation();
		boolean leagueMatch = match.isLeague();
		
		// The interview appears only for league matches with a surprise or sensation. It appears
		// at most once per match id for the life of the static set.
		if(!surprise || !leagueMatch) {
			return;
		} else {
			// The id is recorded before the dialog is built, so a failed show is not retried for
			// that match.
			if(shownCoachCommentForMatches.contains(match.getId()))
				return;
			else
				shownCoachCommentForMatches.add(match.getId());
		}

		final KioDialog dialog = new KioDialog(activity, DLG_THEME);
		dialog.setContentView(R.layout.dlg_coach_interview);

		dialog.setCanceledOnTouchOutside(true);
		
		TextView subject = (TextView)dialog.findViewById(R.id.subject);
		GUITools.setTypefaceRegular(subject, activity.getAssets());
		
		ImageView coachImage = (ImageView)dialog.findViewById(R.id.coach);
		coachImage.setVisibility(View.VISIBLE);
		
		View addPrestige = dialog.findViewById(R.id.coach_interview_add_prestige);
		addPrestige.setOnClickListener(new View.OnClickListener() {				
			@Override public void onClick(View v) {
				activity.executeInBackground(new Runnable() {
					@Override public void run() {
						// All three choices activate the same coach entity and differ only in the
						// action key. The dialog is dismissed without waiting for the background
						// call.
						activity.activateInventoryEntity(coach, 0, false, "interview_add_prestige");
					}
				});
				
				dialog.dismiss();
			}
		});
		
		View addMorale = dialog.findViewById(R.id.coach_interview_add_morale);
		addMorale.setOnClickListener(new View.OnClickListener() {				
			@Override public void onClick(View v) {
				activity.executeInBackground(new Runnable() {
					@Override public void run() {
						activity.activateInventoryEntity(coach, 0, false, "interview_add_morale");
					}
				});
				
				dialog.dismiss();
			}
		});
		
		View addCap = dialog.findViewById(R.id.coach_interview_add_cap);
		addCap.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				activity.executeInBackground(new Runnable() {
					@Override public void run() {
						activity.activateInventoryEntity(coach, 0, false, "interview_add_cap");
					}
				});
				
				dialog.dismiss();		
			}
		});
		
        try { dialog.show(); } catch (Exception e) {};
	}	

}
