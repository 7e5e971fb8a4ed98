/*
 * Builds one row of a league table: team name coloured by its relation to the player's team,
 * emblem, strength, place, matches, points and goals, plus a background colour marking the row's
 * zone. The displayed place is position + 1, since position is zero-based. Background rules run in
 * sequence, so a later match overrides an earlier one, and a recognised placeType on the entry
 * overrides the colours derived from division and place. The row and the emblem carry the team id
 * as a tag for the shared click listener.
 */
package de.elvevio.android.kickitout.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.GUITools;

/**
 * Helper class for the table list
 */
public class TableEntryViewProvider extends ViewProvider {

    private TableEntry tableEntry;
    private View.OnClickListener listener;
    private int position;
    private int division;
    private Team myTeam;
    /**
     * Last place that counts as an upward spot in divisions above 1.
     */
    private int lastHigherDivisionQualifierPlace;

    public TableEntryViewProvider(Team myTeam, int position, int division, int lastHigherDivisionQualifierPlace, TableEntry tableEntry, View.OnClickListener listener) {
        this.position = position;
        this.tableEntry = tableEntry;
        this.listener = listener;
        this.division = division;
        this.myTeam = myTeam;
        this.lastHigherDivisionQualifierPlace = lastHigherDivisionQualifierPlace;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.tablelistrow, null);
        GUITools.scaleViewAndChildren(v);
        fillView(v);
        return v;
    }

    @Override
    public void fillView(View v) {

        GUITools.setTypefaceByTag(v);

        // The player's own team is used directly; others come from TeamsCache and may be null, in
        // which case the name shows "?" and the emblem and strength are left unset.
        Team team = (tableEntry.getTeamId() == myTeam.getId() ? myTeam : TeamsCache.getInstance().getTeam(tableEntry.getTeamId()));

        TextView teamName = ((TextView) v.findViewById(R.id.tableteamname));

        // Reset to the default first so a refilled row does not keep an old highlight.
        teamName.setTextColor(GUITools.KIO_TEXTCOLOR_INT);

        if (tableEntry.getTeamId() == myTeam.getId()) {
            teamName.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
        } else if (!TextUtils.isEmpty(myTeam.getClan())) {
            if (team != null && TextUtils.equals(team.getClan(), myTeam.getClan())) {
                teamName.setTextColor(getColor(R.color.kio_clan_team));
            }
        }
        teamName.setText(team == null ? "?" : team.getName());
        if (team != null) {

            final EmblemView emblemView = (EmblemView) v.findViewById(R.id.emblem);
            emblemView.loadEmblemForTeamAsync(team.getId());
            emblemView.setTag(R.id.TAGKEY_TEAM, team.getId());
            emblemView.setOnClickListener(listener);
            ((TextView) v.findViewById(R.id.strength)).setText(Integer.toString(team.getQ()));
        }
        ((TextView) v.findViewById(R.id.tablePlace)).setText(Integer.toString(position + 1) + ".");
        ((TextView) v.findViewById(R.id.tableMatches)).setText(tableEntry.get("matches"));
        ((TextView) v.findViewById(R.id.tablePoints)).setText(tableEntry.get("points"));
        ((TextView) v.findViewById(R.id.tableGoals)).setText(tableEntry.get("goals") + "-" + tableEntry.get("goalsTaken"));

        // Transparent is the base. Worked order: division 1, place 1 gets bonus then first;
        // division 2, place 1 with lastHigherDivisionQualifierPlace 3 gets bonus then up; division
        // 0, place 2 gets up; division 1, place 14 ends as down.
        v.setBackgroundColor(v.getResources().getColor(R.color.background_transparent));

        if (division > 0 && position + 1 <= 8) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_bonus));
        }
        if ((division == 1 || division == 0) && position + 1 == 1) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_first));
        }

        if ((division > 1 && position + 1 <= lastHigherDivisionQualifierPlace) || (division == 0 && position + 1 == 2)) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_up));
        }

        if (division > 0 && position + 1 >= 13) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_down));
        }

        // The literal is the receiver of equalsIgnoreCase, so a null placeType matches nothing and
        // the computed colour stays.
        if ("UP".equalsIgnoreCase(tableEntry.get("placeType"))) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_up));
        }

        if ("DOWN".equalsIgnoreCase(tableEntry.get("placeType"))) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_down));
        }

        if ("FIRST".equalsIgnoreCase(tableEntry.get("placeType"))) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_first));
        }

        if ("BONUS".equalsIgnoreCase(tableEntry.get("placeType"))) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_bonus));
        }

        // NONE clears any computed colour back to transparent.
        if ("NONE".equalsIgnoreCase(tableEntry.get("placeType"))) {
            v.setBackgroundColor(v.getResources().getColor(R.color.background_transparent));
        }

        // GALAXY and SOLAR share the galaxy colour.
        if ("GALAXY".equalsIgnoreCase(tableEntry.get("placeType"))) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_galaxy));
        }

        if ("SOLAR".equalsIgnoreCase(tableEntry.get("placeType"))) {
            v.setBackgroundColor(v.getResources().getColor(R.color.table_background_galaxy));
        }

        // The listener reads the team id from this tag, as it does from the emblem's.
        v.setTag(R.id.TAGKEY_TEAM, tableEntry.getTeamId());
        v.setOnClickListener(listener);

    }

}
