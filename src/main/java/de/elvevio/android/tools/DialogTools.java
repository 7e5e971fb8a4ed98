package de.elvevio.android.tools;

import a4.e_2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.elvevio.android.kickitout.AcademyActivity;
import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.CoachActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.PromotionActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.ScoutListActivity;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.StatsActivity;
import de.elvevio.android.kickitout.TournamentActivity;
import de.elvevio.android.kickitout.TrainingActivity;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.ChatMessage;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import r4.d_2;

public class DialogTools {

	private static final int COACH_COMMENT_PROPABILITY = 100;

	public static int DLG_THEME;

	private static final int MAX_MAINMENU_COLUMNS = 4, MAX_MAINMENU_ROWS = 5;
	
	private static final int MAINMENU_FIRST_ROW_OFFSET = 0;

	private static Dialog dlgBuddyInvitation;

	private static MediaPlayer mediaPlayer;
	
	public static Random rnd = new Random();
	
	private static Collection<Integer> shownCoachCommentForMatches = new HashSet<Integer>();

	private static int seekBarValue = 0;

	/**
	 * fades out and dismisses the dialog after a short delay
	 */
	private static void autoCloseDialog(final BaseKickitoutActivity activity, final KioDialog dialog, final View root) {
		// Must be called on a thread with a Looper, normally the UI thread. After 3.5 seconds the
		// root fades out, and the dialog is dismissed only when the animation ends. Failures are
		// swallowed because the activity may be gone by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation fadeout = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
				fadeout.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
				try {
					root.startAnimation(fadeout);
				} catch (Exception e) {
				}
			}
		}, 3500L);
	}
	
	/**
	 * will close the buddy invitation dialog, if there is one
	 */
	public static void closeBuddyFriendlyInvitationDialog()
	{
		if(dlgBuddyInvitation!=null)
		{
			try {
				// A failed dismiss is only logged.
				dlgBuddyInvitation.dismiss();
			} catch (Exception e) {
				Log.w("DialogTools","Exception during progress searchDialog: " + e.getLocalizedMessage());
			}
		}
		
	}
	

	public static Dialog createCoachActionProgressDialog(Activity activity, int res) {
		Dialog progressDialog = new KioDialog(activity, DLG_THEME);
		progressDialog.setContentView(R.layout.dlg_ca_progress);
		progressDialog.setCanceledOnTouchOutside(true);
		ImageView i = (ImageView)progressDialog.findViewById(R.id.coachaction);
		i.setImageResource(res);
		progressDialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));
		return progressDialog;

	}

	public static Dialog createProgressDialog(Activity activity, String msg) {
		Dialog progressDialog = new KioDialog(activity,DLG_THEME);
		progressDialog.setContentView(R.layout.dlg_progressbar);
		progressDialog.setCanceledOnTouchOutside(true);
		TextView txtMessage = (TextView)progressDialog.findViewById(R.id.text);
		GUITools.setTypefaceRegular(txtMessage,activity.getAssets());
		txtMessage.setText(msg);
		progressDialog.findViewById(R.id.layout_root).startAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.fade_in));
		return progressDialog;

	}
	
	public static void doWithProgressDialog(final BaseKickitoutActivity activity, String msg, final Runnable task) 
	{
		final Handler handler = new Handler();
		Dialog searchDialog = createProgressDialog(activity, msg);
		executeInBackgroundWithDialog(activity, searchDialog, task);	
	}

	/**
	 * will open the dialog and execute the task. When the task is complete, the dialog will be closed automatically
	 */
	public static void executeInBackgroundWithDialog(final BaseKickitoutActivity activity, final Dialog d, final Runnable r) {
		// The handler belongs to the calling thread, so the dismissal after the task returns to
		// that thread. A dialog without a window or window manager is left alone.
		final Handler handler = new Handler();
		try {
			d.show();
		} catch (Exception e) {
		}

		activity.executeInBackground(() -> {
			r.run();

			handler.post(() -> {
                if (d.getWindow() != null && d.getWindow().getWindowManager() != null) {
                    try {
                        d.dismiss();
                    } catch (Exception e2) {
                        Log.w("DialogTools", "Exception during executeInBackgroundWithDialog: " + e2.getLocalizedMessage());
                    }
                }
            });
		});
	}

	/**
	 * will fetch the chat messages on a background thread and replace the
	 * content of the ViewGroup on the ui thread.
	 */
	public static void fetchChat(final BaseKickitoutActivity activity, final String chatTarget, final boolean isMatchChat, final boolean isLeagueChat,
			final boolean isOfflineChat, final ViewGroup chatContainer, final String message, final EditText txtMessage) {

		activity.executeInBackground(() -> {
            try {
                final String response = TeamCsvWebservice.getInstance().chat(LoginTokenProvider.get(), chatTarget,
                        isMatchChat, isLeagueChat, isOfflineChat, message);
                final ChatMessage[] msgs = new e_2().k(response, ChatMessage[].class);
                activity.runOnUiThread(() -> {

                    // The container and the input field are cleared only after the server
                    // answered. On a connectivity failure the old messages and the typed text
                    // stay.
                    chatContainer.removeAllViews();
                    if (txtMessage != null)
                        txtMessage.setText("");
                    if (msgs != null) {
                        // lastDay starts at 0 and DAY_OF_YEAR is 1 to 366, so the first message
                        // always gets a date header. Later headers appear only when the day of
                        // year changes; the year is not compared.
                        int lastDay = 0;
                        for (ChatMessage chatMessage : msgs) {
                            Date d = new Date(chatMessage.getTimestamp());
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(d);
                            int d2 = cal.get(Calendar.DAY_OF_YEAR);
                            if (d2 != lastDay) {
                                TextView tv = new TextView(activity);
                                tv.setText("[" + GUITools.formatDate(d, Locale.getDefault()) + "]");
                                tv.setTypeface(GUITools.typefaceRegular);
                                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                lastDay = d2;
                                chatContainer.addView(tv);
                            }
                            View row = activity.getLayoutInflater().inflate(R.layout.chatmessagerow, null);
                            final TextView txt = row.findViewById(R.id.text);

                            txt.setText(Html.fromHtml("[" + GUITools.formatTime(d, Locale.getDefault())
                                    + "] <b>" + chatMessage.getNickname() + "</b>:<br>"
                                    + d_2.i(chatMessage.getMessage())));
                            txt.setTypeface(GUITools.typefaceRegular);
                            txt.setTextColor(Color.BLACK);
                            // Messages whose nickname with clan equals my team name get a green
                            // box with the emblem on the left. All others are white with the
                            // sender's emblem on the right.
                            if (chatMessage.getNicknameWithClan().equals(activity.getMyTeamName())) {
                                txt.setBackgroundResource(R.drawable.round_box_background_green);
                                activity.initEmblemWithTeam(activity.getTeam(),
                                        (EmblemView) row.findViewById(R.id.emblemLeft), true);
                                row.findViewById(R.id.emblemRight).setVisibility(View.GONE);
                            } else {
                                txt.setBackgroundResource(R.drawable.round_box_background_white);
                                activity.initEmblemWithTeam(activity.getOtherTeam(chatMessage.getSenderId()),
                                        (EmblemView) row.findViewById(R.id.emblemRight), true);
                                row.findViewById(R.id.emblemLeft).setVisibility(View.GONE);
                            }
                            // A long press copies the raw message text, without time, nickname or
                            // HTML.
                            txt.setOnLongClickListener(v1 -> {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Message", chatMessage.getMessage());
                                clipboard.setPrimaryClip(clip);

                                showInfoToast(activity, activity.getString(R.string.copied_to_clipboard), null);

                                return true;
                            });

                            chatContainer.addView(row);
                        }

                        // The container must be the direct child of a ScrollView. Scrolling is
                        // posted so it runs after the new rows are laid out.
                        final ScrollView parent = ((ScrollView) chatContainer.getParent());

                        parent.post(() -> parent.fullScroll(View.FOCUS_DOWN));
                    }
                });
            } catch (ConnectivityException e) {
                activity.showConnectivityWarningUsingHandler();
            }

        });
	}

	/**
	 * Will fill a league info screen in the activty given as the first
	 * parameter, using a dialog and root-view passed in the following
	 * parameters.
	 */
	public static void fillLeagueInfos(final BaseKickitoutActivity activity, final League league, final View root, final Dialog dialog) {
		// A null league leaves the screen unfilled.
		if(league==null)
		{
			return;
		}
		Long myId = (long)activity.getTeam().getId();
		List<Long> teamIds = league.getTeamIds();
		
		boolean participatingInLeague = teamIds.contains(myId);
		
		// A scheduled league has its countdown run out and a start date set. For such a league the
		// start/free-slots line is hidden, and slotsLeft stays 0. The status line then falls
		// through to the running/next-match/winner branch below.
		boolean isScheduled = league.getCountdown()<=0 && league.getStartDate()!=null;
		
		ImageView flag = (root.findViewById(R.id.flag));
		List<String> countries = league.getCountries();
		// An empty country list shows the world flag. Otherwise one of the countries is picked at
		// random on each call.
		if(countries.size()==0)
			flag.setImageResource(R.drawable.worldflag);
		else
			flag.setImageDrawable(activity.getDrawable(countries.get(rnd.nextInt(countries.size()))));
		
		if(league.isFree2Play())
		{
			ImageView imgTrophy = (root.findViewById(R.id.trophy));
			if(imgTrophy!=null)
			{
				imgTrophy.setImageResource(R.drawable.kio_champion_trophy);
			}			
		}
		
		// tactical?
		ImageView imgTactical = root.findViewById(R.id.tactical);
		if(imgTactical != null)
		{
			// Tactical 0 hides the icon, a negative value shows the low variant and a positive
			// value the normal one.
			imgTactical.setVisibility((league.getTactical()!=0) ? View.VISIBLE : View.GONE);
			if(league.getTactical()<0)
			{
				imgTactical.setImageResource(R.drawable.tactical_low);				
			}
			if(league.getTactical()>0)
			{
				imgTactical.setImageResource(R.drawable.tactical);				
			}
			imgTactical.setOnClickListener(v -> showDialog(activity, R.string.help_tactical, R.drawable.tactical));
		}		
		
		TextView leaguename = (root.findViewById(R.id.leaguename));
		
		leaguename.setText(GUITools.formatLeagueDivisionNo(league)+" " + league.getName()+league.getGroupName() + " " + activity.getResources().getString(R.string.season) + " "+league.get("season"));
		
		final int countdown = league.getCountdown();
		final Date now = new Date();
		// Worked example: a countdown of 3600 seconds gives a date one hour after now. The product
		// countdown*1000 is computed in int before it is added to the long time.
		final Date date = new Date(countdown*1000+now.getTime());

		// A countdown of 0 means the league starts once it is full. Below 7200 seconds (two hours)
		// a relative timespan is shown, e.g. 5400 seconds. From 7200 on, the absolute date and
		// time are shown in the configuration locale.
		String dateStr = countdown==0 ? activity.getString(R.string.when_full) : (countdown<(2*3600) ? GUITools.formatTimespan(activity,countdown) :  GUITools.formatDateTime(date, activity.getResources().getConfiguration().locale));
		
		boolean lastMinuteRegistration = league.isLastMinuteRegistration();
		final TextView t = ((TextView) root.findViewById(R.id.leagueinfo4));
		
        TextView leagueInfoView = (root.findViewById(R.id.leagueinfo1));     
        int slotsLeft = 0;
        
        // Free slots are computed only for leagues not yet scheduled.
        if (!isScheduled) {
        	slotsLeft = league.getTeamCount()-league.getTeamIds().size();
        	
        	if(slotsLeft>0)
        	{
        		if(lastMinuteRegistration)
        		{
        			t.setText(activity.getString(R.string.leaguesLastChance));
        		}
        		else
        		{
        			if(league.needsPass())
        			{
        				// pass is needed: show the pre-registration hint
        				t.setText(Html.fromHtml(GUITools.addFontTagRed(activity.getString(R.string.preregistration))));
        			}
        			else
        			{
        				t.setText(activity.getString(R.string.leaguesLastChance));
        			}
        		}
        	}
        	else
        	{
        		t.setText(activity.getString(R.string.leaguesLastChance));
        	}

			// create start and free slots string
            Spanned leagueInfo = Html.fromHtml(
                GUITools.addFontTagHighlight(activity.getString(R.string.start)+ ": " )
                + dateStr
                + ". "
                + GUITools.addFontTagHighlight(activity.getString(R.string.freeSlots)+ ": ")
                + slotsLeft
                + "" + " " + (league.getTactical() > 0 ?
                GUITools.addFontTagHighlight(activity.getString(R.string.tactical)) : "" )+ ""
            );
            leagueInfoView.setText(leagueInfo);
            leagueInfoView.setVisibility(View.VISIBLE);
        } else {
        	leagueInfoView.setVisibility(View.GONE);
        }
		
		// calculate number of payouts (16 for groups, 2 for KO leagues)
        TextView info =  ((TextView) root.findViewById(R.id.leagueinfo3));
        
		// KO and KO-rematch leagues list 2 payout ranks, all others 16. LEAGUE_PAYOUT_FACTOR must
		// hold at least that many entries. Only rounded values above 0 are listed, joined by " +
		// ". E.g. payout 1000 with factor 0.25 gives 250.
		int maxPayouts = league.isKO() || league.isKORematch() ? 2 : 16;
		int maxBonus = 16;
	
		// create payouts string
		String leaguePayout = "";
		for(int i = 0;i<maxPayouts;i++) {
			int value = (int) Math.round(league.getPayout() * Settings.LEAGUE_PAYOUT_FACTOR[i]);
			if (value > 0) {
				if (leaguePayout.length() != 0) {
					leaguePayout += " + ";
				}
				leaguePayout += GUITools.formatPrice(value);
			}
		}
		
		// create prestige bonus string
		String leagueBonus = "";
		// Always reads 16 entries, so LEAGUE_BONUS_FACTOR needs at least 16. Zero bonuses are
		// skipped like zero payouts.
		for(int i = 0;i<maxBonus;i++) {
			int value = (int) Math.round(league.getBonus() * Settings.LEAGUE_BONUS_FACTOR[i]);
			if (value > 0) {
				if (leagueBonus.length() != 0) {
					leagueBonus += " + ";
				}
				leagueBonus += Integer.toString(value);
			}
		}				
		Spanned leagueInfo = Html.fromHtml(
				GUITools.addFontTagHighlight(activity.getString(R.string.payout)+": ")+leaguePayout + ", "
				+ activity.getString(R.string.prestige) + ": " + leagueBonus);
		info.setText(leagueInfo);
			
		TextView teams =  (root.findViewById(R.id.leagueParticipants));

		teams.setSelected(true);

        String txt = GUITools.addFontTagHighlight(activity.getString(R.string.participants)+": ");

        // The participant list stops after 16 teams if my team takes part, otherwise after 8.
        // "..." is appended as soon as that count is reached, so exactly 8 teams with my team
        // absent still end in "...".
        int maxCount = participatingInLeague ? 16 : 8;
        
        int addedCnt = 0;
        for(Long i : teamIds)
        {
    		// Uncached teams show as "?", except my own team, which is named from the activity
    		// without a Q value.
    		Team t2 = TeamsCache.getInstance().getCachedTeam(i.longValue());
    		if(t2!=null)
    		{
            	txt+=t2.getName()+" (Q"+Integer.toString(t2.getQ())+") \u00B7 ";
    		}
    		else if(i.longValue()==activity.getTeam().getId())
    		{
            	txt+=activity.getTeam().getName() +  " \u00B7 ";
    		}
    		else
    		{
            	txt+="? \u00B7 ";
    		}
        	
    		addedCnt++;
    		if(addedCnt>=maxCount)
    		{
    			txt+="...";
    			break;
    		}
        }
        	        
        teams.setText(Html.fromHtml(txt));
		
		// This overrides the hint set above whenever my team already participates or the league
		// has no free slots.
		if (slotsLeft > 0) {
			if (participatingInLeague) {
				final int participating = R.string.leagueParticipating;
				t.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(participating)))
						);
			}
		} else {
			if (!isScheduled) {
				final int full = R.string.leagueFull;
				
				t.setText(Html.fromHtml(GUITools.addFontTagRed(activity.getString(full))));
			} else if (!league.isPlayed() || league.getWinner() <= 0) {
				activity.executeInBackground(() -> {
					final List<Match> nextMatches = activity.getNextLeagueMatches(1);

					activity.runOnUiThread(() -> {

						if (nextMatches.isEmpty() || !participatingInLeague) {
							final int running = R.string.leagueRunning;
							t.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(running))));
						} else {
							final long matchId = nextMatches.get(0).getId();
                            int cd = nextMatches.get(0).getCountdownSeconds();
                            final Date now12 = new Date();
							final Date date1 = new Date(now12.getTime() + cd * 1000);

							String dateStr1 = cd < (2 * 3600) ? GUITools.formatTimespan(activity, cd) : GUITools.formatDateTime(date1, activity.getResources().getConfiguration().locale);

                            String nextMatchStr = GUITools.addFontTagRed(
                                activity.getString(R.string.nextMatch)+ ": ")
                                + dateStr1;
							// The opponent is whichever side of the match is not my team.
							final int nextMatchTeamId = nextMatches.get(0).getTeam1Id()==activity.getTeam().getId() ? nextMatches.get(0).getTeam2Id() : nextMatches.get(0).getTeam1Id();

							Team nextMatchTeam = TeamsCache.getInstance().getCachedTeam(nextMatchTeamId);
							if(nextMatchTeam!=null)
								nextMatchStr+=" - "+nextMatchTeam.getName();
							
							
							// Matches of type "P" get the league cup suffix.
							if("P".equals(nextMatches.get(0).getMatchType()))
							{
								nextMatchStr+=" ("+activity.getString("leagueCup")+")";
							}
							t.setText(Html.fromHtml(
									nextMatchStr)
									);

							t.setOnClickListener(new AnimatedButtonListener(activity, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									activity.showMatch(matchId, true);
								}
							}));

						}
					});
				
				});
			} else {
				final int winner = R.string.winner;

				t.setText(Html.fromHtml(GUITools.addFontTagHighlight(activity.getString(winner))+": "+ TeamsCache.getInstance().getTeam(league.getWinner()).getName()));
			}
		}
		
		if(dialog!=null)
		{
				
			 final Button button = (Button)root.findViewById(R.id.ButtonRegisterForLeague);

				GUITools.setTypeface(button, null);
				View.OnClickListener listener = null;
				// Every condition must hold. The branch below reports only one reason, checked in
				// a fixed order. If my team already takes part in this league, the default
				// participating warning is kept. Reasons not covered, e.g. lacking premium on a
				// paid league or a scheduled league, end as warn_unknown.
				boolean canRegister = (!isScheduled && !GameState.getInstance().participatingInLeague)
						&&
						(activity.getTeam().isPremium() || league.isFree2Play())
						&&
						activity.homeCountryFits(countries)
						&&
						!participatingInLeague
						&&
						slotsLeft>0
						&&
						(lastMinuteRegistration || !league.needsPass() || CachedInventory.getInstance().hasLeagueLicense(league.getLevel(), league.getName(), league.get("group")));
						
				
				if(canRegister) 
				{
					button.setEnabled(true);

					// execute on server, then close dialog
					final int leagueId = league.getId();
					// The handler is created here on the UI thread, so the posted dismissal runs
					// there while signupForLeague runs in the background. The league dialog closes
					// and JOINED_LEAGUE is queued only when a team id above 0 comes back.
					final Handler handler = new Handler();
					listener = activity.createAnimatedClickListener(() -> doWithProgressDialog(activity,activity.getResources().getString(R.string.waitforserver), () -> {
												int teamId = activity.signupForLeague(leagueId, handler);

												if (teamId > 0)
													handler.post(new Runnable() {
														@Override
														public void run() {
															try {
																EventMessageQueue.getInstance().enqueue(EventType.JOINED_LEAGUE);
																dialog.dismiss();
															} catch (Exception e) {
															}
														}
													});
											}));
								
					}
				else
					{

					int errorMessage = R.string.warn_participating_in_league;
					if(!GameState.getInstance().participatingInLeague)
					{
						if(!activity.homeCountryFits(countries))
						{
							errorMessage = R.string.warn_wrong_country;
						}
						else
						if(!participatingInLeague)
						{
								if(slotsLeft<=0)
								{
									errorMessage = R.string.warn_league_full;
								}
								else
								{
									// user needs pass?
									if(!lastMinuteRegistration && league.needsPass() && !CachedInventory.getInstance().hasLeagueLicense(league.getLevel(), league.getName(), league.get("group")))
									{
										errorMessage = R.string.warn_need_pass;
									}
									else
									{
										errorMessage = R.string.warn_unknown;
									}
								}
						}
					}
						
					button.setEnabled(false);

					final int msg = errorMessage;
					
					listener = activity.createAnimatedClickListener(new Runnable() {
						@Override
						public void run() {
							showWarning(activity, activity.getString(msg));
						}
					});
	                
				}
				button.setOnClickListener(listener);
			
		}
	}
	
	/**
	 * Returns false when the feature behind the activity class is not unlocked in the cached
	 * inventory. The tournament argument matters only for TournamentActivity and is compared with
	 * "eurocup" ignoring case.
	 */
	public static boolean isMenuItemAvailable(BaseKickitoutActivity activity, Class<?> clazz, String tournament) {
        if(clazz.equals(ScoutListActivity.class) && !CachedInventory.getInstance().hasScout()) {
            return false;
        }
        if (clazz.equals(StatsActivity.class) && !CachedInventory.getInstance().hasArchivist()) {
            return false;
        }
        if (clazz.equals(TrainingActivity.class) && !CachedInventory.getInstance().hasTrainingRequirements()) {
            return false;
        }
		if(clazz.equals(AcademyActivity.class)) {
			if (CachedInventory.getInstance().findInventoryEntityByType("Academy") == null) {
				return false;
			}
		}
		if(clazz.equals(CoachActivity.class) && !CachedInventory.getInstance().hasCoach()) {
			return false;
		}
		if(clazz.equals(PromotionActivity.class)) {
			if(!activity.isGoogle()) {
				return false;
			}
		}
		if(clazz.equals(TournamentActivity.class) && "eurocup".equalsIgnoreCase(tournament)) {
			if(TournamentState.getInstance().getMyCurrentTournament(TournamentState.TournamentType.EUROCUP)==null) {
				return false;
			}
		}
		
		return true;
	}
    
}
