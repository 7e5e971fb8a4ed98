/*
 * Builds the home-screen widget view and pushes it to the widget. onStart spawns a plain thread
 * that calls buildUpdate. That method fetches the team, players, league table, next league match,
 * match history, unread messages and latest news, and fills a RemoteViews with them. The result is
 * posted through the handler and handed to AppWidgetManager for KioAppWidgetProvider. Errors only
 * change the team-name text: an outdated client shows the must-update string, a connectivity
 * failure keeps the connectivity warning, and any other exception shows its message.
 */
package de.elvevio.android.kickitout;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.LatestNewsHolder;
import de.elvevio.android.kickitout.game.MatchHistoryHolder;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Collections;
import java.util.List;

public class WidgetUpdateService extends Service {

    /**
     * Created when the service object is constructed, so posted runnables run on that thread; this
     * is where the finished views are pushed to the widget.
     */
    Handler handler = new Handler();

    /**
     * Passes nr to the web service and returns its matches. It returns an empty list when the call
     * returns null, returns nothing or fails with a connectivity error, so callers never get null.
     */
    private List<Match> getNextLeagueMatches(int nr) {
        try {
            List<Match> matches = MatchCsvWebservice.getInstance().getNextLeagueMatches(LoginTokenProvider.get(), nr);


            if (matches != null && matches.size() > 0) {
                return matches;
            }
        } catch (ConnectivityException e) {
            return Collections.emptyList();
        }

        return Collections.emptyList();

    }

    public RemoteViews buildUpdate(Context context) {

        Log.d("KiO", "updating widget...");

        Resources r = context.getResources();

        Intent kioIntent = new Intent(context, KickitoutActivity.class);
        // A tap anywhere on the widget root opens KickitoutActivity; the pending intent uses
        // request code 0 and is immutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, kioIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.kiowidget);

        views.setOnClickPendingIntent(R.id.layout_root, pendingIntent);

        /* Build the widget update */
        String teamname = r.getString(R.string.warn_connectivity);

        // The default name is the connectivity warning; it stays when getTeam returns null or a
        // connectivity error is thrown, and in that case none of the details below are filled.
        try {
            Team team = MyTeamHolder.getInstance().getTeam();

            if (team != null) {
                teamname = team.getName();


                // The emblem is downloaded in medium size to a per-team file named emblem_ plus
                // the team id, then loaded back. A null drawable leaves all three emblem image
                // views unchanged.
                String fileName = ImageDownloader.getDefaultFilePath("emblem_" + team.getId());
                ImageDownloader.downloadFileTo(ImageDownloader.BASE_URL + "?emblem=" + team.getId() + "&size=medium", fileName);
                BitmapDrawable emblemDrawable = ImageDownloader.getDownloadedImage(context.getResources(), fileName);

                // The returned player list is ignored; the call comes right before calcTeamQ,
                // which is read from the same holder.
                MyPlayersHolder.getInstance().getPlayers();
                int teamQ = MyPlayersHolder.getInstance().calcTeamQ();

                views.setTextViewText(R.id.strength, Integer.toString(teamQ));

                int prestige = team.getPrestige();

                // Level and prestige are shown together, e.g. level 3 with prestige 1250 gives "L3
                // (1250)".
                views.setTextViewText(R.id.prestige, "L" + team.calcLevel() + " (" + Integer.toString(prestige) + ")");


                if (emblemDrawable != null) {
                    views.setImageViewBitmap(R.id.emblem, emblemDrawable.getBitmap());
                    views.setImageViewBitmap(R.id.emblem_away, emblemDrawable.getBitmap());
                    views.setImageViewBitmap(R.id.emblem_home, emblemDrawable.getBitmap());
                }

                // The next-match views start hidden and become visible only when an upcoming
                // league match is found.
                views.setViewVisibility(R.id.league_next, View.GONE);
                views.setViewVisibility(R.id.league_countdown, View.GONE);

                Tournament tournament = getMyLeague();
                if (tournament != null) {
                    List<TableEntry> table = getTable(tournament.getId());
                    if (table != null) {
                        // The place is the 1-based position of the own team in the table order; a
                        // team in the third entry gives "3.".
                        int nr = 0;
                        for (TableEntry entry : table) {
                            nr++;
                            if (entry.getTeamId() == team.getId()) {
                                break;
                            }
                        }
                        views.setTextViewText(R.id.league_info, Integer.toString(nr) + ".");
                    }

                    views.setViewVisibility(R.id.league_place, View.VISIBLE);
                    views.setViewVisibility(R.id.league_info, View.VISIBLE);


                    // The countdown is cleared first, so no earlier text stays when no next match
                    // is returned.
                    views.setTextViewText(R.id.league_countdown, "");
                    List<Match> nextLeagueMatches = getNextLeagueMatches(1);
                    if (nextLeagueMatches != null && nextLeagueMatches.size() > 0) {
                        Match match = nextLeagueMatches.get(0);

                        views.setTextViewText(R.id.league_countdown, GUITools.formatTimespan(this, match.getCountdownSeconds()));


                        views.setViewVisibility(R.id.league_next, View.VISIBLE);
                        views.setViewVisibility(R.id.league_countdown, View.VISIBLE);
                    }
                } else {
                    views.setViewVisibility(R.id.league_place, View.GONE);
                    views.setViewVisibility(R.id.league_info, View.GONE);
                }

                // Only the first history entry is used. When the own team is team1, the own emblem
                // goes in the home slot and the opponent's in the away slot. Otherwise the layout
                // is mirrored, and the name text puts the dash on the side of the own team.
                List<Match> matchHistory = MatchHistoryHolder.get();
                if (matchHistory.size() > 0) {
                    Match latest = matchHistory.get(0);

                    if (latest.getTeam1Id() == team.getId()) {
                        Team opp = TeamsCache.getInstance().getTeamNow(latest.getTeam2Id());
                        views.setTextViewText(R.id.last_opp, " - " + opp.getName());
                        ImageDownloader downloader = new ImageDownloader(context, opp.getId(), null);
                        BitmapDrawable drawable = downloader.getDownloadedImage();
                        if (drawable != null) {
                            views.setImageViewBitmap(R.id.emblem_opp_away, drawable.getBitmap());
                        }
                        views.setViewVisibility(R.id.emblem_home, View.VISIBLE);
                        views.setViewVisibility(R.id.emblem_away, View.GONE);
                        views.setViewVisibility(R.id.emblem_opp_home, View.GONE);
                        views.setViewVisibility(R.id.emblem_opp_away, View.VISIBLE);
                    } else {
                        Team opp = TeamsCache.getInstance().getTeamNow(latest.getTeam1Id());
                        views.setTextViewText(R.id.last_opp, opp.getName() + " - ");
                        ImageDownloader downloader = new ImageDownloader(context, opp.getId(), null);
                        BitmapDrawable drawable = downloader.getDownloadedImage();
                        if (drawable != null) {
                            views.setImageViewBitmap(R.id.emblem_opp_home, drawable.getBitmap());
                        }
                        views.setViewVisibility(R.id.emblem_home, View.GONE);
                        views.setViewVisibility(R.id.emblem_away, View.VISIBLE);
                        views.setViewVisibility(R.id.emblem_opp_home, View.VISIBLE);
                        views.setViewVisibility(R.id.emblem_opp_away, View.GONE);

                    }
                    // Goals are always printed as team1:team2, e.g. 2:1, whichever side the own
                    // team played on.
                    views.setTextViewText(R.id.last_result, latest.getGoals1() + ":" + latest.getGoals2());

                }


                // The new-messages indicator is visible only when at least one unread message
                // exists.
                int newMessagesCount = GameState.getInstance().getUnreadMessagesCount();
                views.setViewVisibility(R.id.new_messages, newMessagesCount > 0 ? View.VISIBLE : View.GONE);

                String latestNews = "";
                // A connectivity failure while reading news is swallowed, so the rest of the
                // widget still shows and the ticker stays blank; non-empty news is localized
                // first.
                try {
                    latestNews = LatestNewsHolder.getInstance().get();
                    if (latestNews.length() > 0) {
                        latestNews = GUITools.getLocalizedMessageSubject(this, latestNews);
                    }
                } catch (ConnectivityException e2) {

                }
                views.setTextViewText(R.id.newsticker, latestNews);
            }
        } catch (ClientOutdatedException e1) {
            teamname = r.getString(R.string.must_update);
        } catch (ConnectivityException e) {
            Log.w("KiO", "cannot get team:", e);
        } catch (Exception e) {
            teamname = "Exception " + e.getMessage();
            Log.e("KiO", "exception ", e);
        }

        // The team name is set last, so any of the catch blocks above can replace it.
        views.setTextViewText(R.id.teamname, teamname);

        return views;
    }

    /**
     * Execute a runnable in the background but not in the UI thread
     */
    public Thread executeInBackground(final Runnable runnable) {
        // Each call starts a new unpooled thread, and onStart calls it once per start.
        Thread thread = new Thread(runnable);
        thread.start();

        return thread;
    }


    /**
     * Takes the first league returned for the own team. It returns null when there is none or the
     * call fails with a connectivity error; buildUpdate then hides the place views.
     */
    public League getMyLeague() {
        try {
            List<League> leagues = TournamentCsvWebservice.getInstance().getLeagues(LoginTokenProvider.get(), "", TournamentCsvWebservice.LEAGUES_OF_TEAM, 1, 0);

            if (leagues != null && leagues.size() > 0) {
                return leagues.get(0);
            }
        } catch (ConnectivityException e) {
        }

        return null;
    }

    /**
     * Returns null on a connectivity failure; buildUpdate checks for null before counting the
     * place.
     */
    public List<TableEntry> getTable(int tournamentId) {
        try {
            List<TableEntry> entries = TournamentCsvWebservice.getInstance().getTable(tournamentId);

	        return entries;
        } catch (ConnectivityException e) {
        }

        return null;

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through start requests.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The network work runs off the service's thread, and the finished views come back through
        // the handler.
        executeInBackground(new Runnable() {
            @Override
            public void run() {
                final RemoteViews updateViews = buildUpdate(WidgetUpdateService.this);


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Push update for this widget to the home screen
                        ComponentName thisWidget = new ComponentName(WidgetUpdateService.this, KioAppWidgetProvider.class);
                        AppWidgetManager manager = AppWidgetManager.getInstance(WidgetUpdateService.this);
                        // Updating by component name replaces the views of every widget instance
                        // of KioAppWidgetProvider at once.
                        manager.updateAppWidget(thisWidget, updateViews);

                    }
                });
            }
        });
    }


}
