/*
 * Drives the screen where the user sets up a tournament and spends a "Tournament Ticket" inventory
 * item to create it. init wires the mode, type and payout spinners and sets the filter defaults.
 * It must run before updateUI, which reads those spinners, creates the start-delay spinner, wires
 * the buttons and refreshes the dependent views. Clicks and spinner changes all go to onClick.
 * Start runs startTournament in the background, which builds a space-separated key=value string
 * and hands it to the activity together with the ticket. Invited teams come from checked buddies
 * plus clan members in invitedTeams, and fillInvitedBuddies redraws them every five seconds
 * through the handler.
 */
package de.elvevio.android.kickitout.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.IntValuesAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.TeamsCache;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrganizeTournamentController extends BaseController implements View.OnClickListener {

    private static final int REFRESH_INVITED_SEC = 5;
    private FBSpinner spinnerSize;
    private FBSpinner spinnerMode;
    private FBSpinner spinnerPayout;
    private FBSpinner spinnerType;

    private Runnable onAddBuddies;
    private FBSpinner spinnerStartdelay;

    /**
     * A copy-on-write list, because a background clan lookup fills it through runOnUiThread while
     * startTournament iterates it on a background thread.
     */
    private List<Integer> invitedTeams = new CopyOnWriteArrayList<Integer>();

    private final Runnable refreshInvited = new Runnable() {
        @Override
        public void run() {
            fillInvitedBuddies();
        }
    };

    /**
     * Re-enables the start button that onClick disabled, so the user can retry after any failed
     * start.
     */
    private void showStartProblem() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogTools.showDialog(activity, R.string.tournament_problem, 0);
                root.findViewById(R.id.start).setEnabled(true);
            }
        });
    }

    public OrganizeTournamentController(final Activity _activity, final View root) {
        super(_activity, root);
    }

    /**
     * Runs via executeInBackground. It needs updateUI to have run first, or spinnerStartdelay is
     * still null.
     */
    private Runnable startTournament = new Runnable() {
        @Override
        public void run() {
            int prestige_from, prestige_to, q_from, q_to;
            // An empty or non-numeric field throws NumberFormatException, which aborts the start
            // before any ticket is used.
            try {
                prestige_from = Integer.valueOf(readFromEditText(R.id.EditTextPrestigeFrom));
                prestige_to = Integer.valueOf(readFromEditText(R.id.EditTextPrestigeTo));
                q_from = Integer.valueOf(readFromEditText(R.id.EditTextQFrom));
                q_to = Integer.valueOf(readFromEditText(R.id.EditTextQTo));
            } catch (NumberFormatException e) {
                showStartProblem();
                return;
            }
            int payout = ((IntValuesAdapter) spinnerPayout.getAdapter()).getValue(spinnerPayout.getSelection());
            InventoryEntity tournamentTicket = CachedInventory.getInstance().findInventoryEntityByType("Tournament Ticket");
            if (tournamentTicket != null) {
                String data = "";

                // Checked buddies come first, then clan invites, joined by commas. Buddies 12 and
                // 34 plus clan member 56 give "12,34,56". An empty result omits the buddies key
                // entirely.
                String buddyIds = "";
                for (Integer buddyId : BuddiesCache.getInstance().getCheckedBuddies()) {
                    if (!TextUtils.isEmpty(buddyIds)) {
                        buddyIds += ",";
                    }
                    buddyIds += Integer.toString(buddyId);
                }
                for (Integer buddyId : invitedTeams) {
                    if (!TextUtils.isEmpty(buddyIds)) {
                        buddyIds += ",";
                    }
                    buddyIds += Integer.toString(buddyId);
                }
                CheckBox checkBoxInviteSelf = (CheckBox) root.findViewById(R.id.CheckBoxInviteSelf);
                if (checkBoxInviteSelf.isChecked()) {
                    data += "self=1 ";
                }
                if (((CheckBox) root.findViewById(R.id.CheckBoxTactical)).isChecked()) {
                    data += "tactical=1 ";
                }
                if (((CheckBox) root.findViewById(R.id.CheckBoxLowTactical)).isChecked()) {
                    data += "tactical=-1 ";
                }
                // Only selection 0 maps to "ko" or "public"; any other index maps to "league" or
                // "buddies". Size and start are the adapters' displayed items. A typical result is
                // "self=1 mode=ko type=public size=8 qmin=0 qmax=199 pmin=0 pmax=1000000 payout=P
                // start=5 email=0".
                data += "mode=" + (spinnerMode.getSelection() == 0 ? "ko" : "league") + " ";
                data += "type=" + (spinnerType.getSelection() == 0 ? "public" : "buddies") + " ";
                data += "size=" + spinnerSize.getAdapter().getItem(spinnerSize.getSelection()) + " ";
                if (!TextUtils.isEmpty(buddyIds)) {
                    data += "buddies=" + buddyIds + " ";
                }
                data += "qmin=" + q_from + " ";
                data += "qmax=" + q_to + " ";
                data += "pmin=" + prestige_from + " ";
                data += "pmax=" + prestige_to + " ";
                data += "payout=" + payout + " ";
                data += "start=" + spinnerStartdelay.getAdapter().getItem(spinnerStartdelay.getSelection()) + " ";
                data += "email=" + (((CheckBox) root.findViewById(R.id.CheckBoxEmail)).isChecked() ? "1" : "0");


                Log.d("KiO", "organizing tournament with data string: " + data);

                activateInventoryEntity(tournamentTicket, 0, true, data, checkBoxInviteSelf.isChecked());
            } else {
                showStartProblem();
            }
        }
    };


    /**
     * A return value above zero from the activity counts as success. On success, if a tournament
     * is current, the checked buddies are cleared and onFinish runs on the UI thread, or nothing
     * runs when it is null. Otherwise a "scheduled" dialog is shown. On success the start button
     * stays disabled.
     */
    private void activateInventoryEntity(final InventoryEntity tournamentTicket, final int id, final boolean force, final String data, final boolean canSelfJoin) {
        Runnable next;
        if (((BaseKickitoutActivity) activity).activateInventoryEntity(tournamentTicket, id, force, data) > 0) {
            // joining/creating tournament was successful

            if (canSelfJoin) {
                // join tournament
                ((BaseKickitoutActivity) activity).rejoinTournament();
            }

            if (TournamentState.getInstance().getCurrentTournament() != null) {

                BuddiesCache.getInstance().getCheckedBuddies().clear();
                next = onFinish;
                if (next == null) {
                    return;
                }
            } else {
                next = new Runnable() {
                    @Override
                    public void run() {
                        DialogTools.showDialog(activity, R.string.tournament_scheduled, R.drawable.tournament_ticket);
                    }
                };
            }
        } else {
            showStartProblem();
            return;
        }
        runOnUiThread(next);
    }

    private void addClanMembers() {
        // Collected in the background, then swapped in on the UI thread. The team's own id is
        // skipped. On a ConnectivityException the list is left as it was, and the UI is not
        // refreshed.
        final String clan = ((BaseKickitoutActivity) activity).getMyClan().getAbbreviation();
        ((BaseKickitoutActivity) activity).executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Integer> members = new ArrayList<Integer>();
                    for (Team team : TeamCsvWebservice.getInstance().getClanMembers(LoginTokenProvider.get(), clan)) {
                        if (team.getId() != ((BaseKickitoutActivity) activity).getTeam().getId()) {
                            members.add(team.getId());
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invitedTeams.clear();
                            invitedTeams.addAll(members);
                            updateUI();
                        }
                    });
                } catch (ConnectivityException e) {

                }
            }
        });

    }

    /**
     * Replaces the size adapter: knockout offers 4, 8, 16 or 32 teams and league offers 4, 6 or 8.
     * Any other mode index leaves the adapter unchanged.
     */
    private void setSizesDependingOnMode() {
        if (spinnerMode.getSelection() == 0) {
            // ko
            spinnerSize.setAdapter(new IntValuesAdapter(activity, 0).setValues(new int[]{4, 8, 16, 32}));
        } else if (spinnerMode.getSelection() == 1) {
            // league
            spinnerSize.setAdapter(new IntValuesAdapter(activity, 0).setValues(new int[]{4, 6, 8}));
        }
    }

    /**
     * The fee is the payout pool divided by 0.6 and then by the team count, rounded. A pool of 600
     * with 4 teams gives 600 / 0.6 = 1000, then 1000 / 4 = 250.
     */
    private void showEntryfee() {
        float pool = ((IntValuesAdapter) spinnerPayout.getAdapter()).getValue(spinnerPayout.getSelection());
        float bottom_rest = Math.round(0.33f * pool);
        float winner = pool;
        // Size items are numeric strings, so they are parsed back to a number here.
        float teams = Integer.valueOf((String) spinnerSize.getAdapter().getItem(spinnerSize.getSelection()));
        float entryfee = winner / 0.6f / teams;
        fillTextView(R.id.TextViewEntryFee, GUITools.formatPrice(Math.round(entryfee)));
    }

    /**
     * The buddies type hides the prestige range and shows the buddy list, and public does the
     * reverse.
     */
    private void showViewsDependingOnType() {
        if (spinnerType.getSelection() == 1) {
            vanishView(R.id.LinearLayoutPrestigeMinMax);
            showView(R.id.LinearLayoutBuddies);
        } else if (spinnerType.getSelection() == 0) {
            showView(R.id.LinearLayoutPrestigeMinMax);
            vanishView(R.id.LinearLayoutBuddies);
        }

    }

    /**
     * Appends one row and returns the next place number. The caller threads it through both loops
     * so places stay consecutive from 1.
     */
    public int addEntryToList(final ViewGroup buddyList, int index, final Team buddy) {
        String name = buddy.getName();
        boolean isPlaceholder = "?".equals(name);
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.toplistrow, null);
        ((TextView) v.findViewById(R.id.toplistteamname)).setText(buddy.getName());
        ((TextView) v.findViewById(R.id.toplistValue)).setText("");
        ((TextView) v.findViewById(R.id.toplistPlace)).setText(Integer.toString(index++));
        EmblemView emblemView = (EmblemView) v.findViewById(R.id.emblem);
        ((BaseKickitoutActivity) activity).initEmblemWithTeam(buddy, emblemView, false);
        GUITools.setTypefaceByTag(v);
        buddyList.addView(v);
        return index;
    }

    /**
     * Returns the tournament size, minus one seat when the organizer also joins. For example, size
     * 8 with self-invite gives 7 buddy slots.
     */
    public int calcMaxAddBuddies() {
        int ret = Integer.valueOf((String) spinnerSize.getAdapter().getItem(spinnerSize.getSelection()));
        CheckBox checkBoxInviteSelf = (CheckBox) root.findViewById(R.id.CheckBoxInviteSelf);
        if (checkBoxInviteSelf.isChecked()) {
            ret--;
        }
        return ret;
    }

    /**
     * Returns early without rescheduling if the list view is absent. Otherwise it removes any
     * pending refresh before posting a new one, so only one five-second refresh loop is queued
     * however often this is called.
     */
    public void fillInvitedBuddies() {
        ViewGroup buddyList = (ViewGroup) root.findViewById(R.id.buddyList);
        int index = 1;
        if (buddyList == null) {
            return;
        }
        buddyList.removeAllViews();
        for (Integer id : BuddiesCache.getInstance().getCheckedBuddies()) {
            Team buddy = TeamsCache.getInstance().getTeam(id);
            index = addEntryToList(buddyList, index, buddy);
        }
        for (Integer id : invitedTeams) {
            Team team = TeamsCache.getInstance().getTeam(id);
            index = addEntryToList(buddyList, index, team);
        }
        handler.removeCallbacks(refreshInvited);
        handler.postDelayed(refreshInvited, REFRESH_INVITED_SEC * 1000);
    }


    /**
     * Sets only the spinners and defaults. The size adapter, start delay and buttons are set up
     * later in updateUI.
     */
    public void init() {
        spinnerMode = (FBSpinner) root.findViewById(R.id.spinnerMode);
        spinnerMode.setAdapter(new ResourceStringsAdapter(activity, 0).setStringIds(new int[]{R.string.mode_ko, R.string.mode_league}));
        spinnerMode.setOnSpinListener(this);

        spinnerSize = (FBSpinner) root.findViewById(R.id.spinnerSize);


        spinnerType = (FBSpinner) root.findViewById(R.id.spinnerType);
        spinnerType.setAdapter(new ResourceStringsAdapter(activity, 0).setStringIds(new int[]{R.string.type_public, R.string.type_buddies}));
        spinnerType.setOnSpinListener(this);


        spinnerPayout = (FBSpinner) root.findViewById(R.id.spinnerPayout);
        spinnerPayout.setAdapter(new IntValuesAdapter(activity, 0).setValues(Settings.TOURNAMENT_PAYOUTS));
        spinnerPayout.setOnSpinListener(this);

        // Default filters are prestige 0 to 1000000 and q 0 to 199. startTournament parses these
        // fields as integers.
        fillEditText(R.id.EditTextPrestigeFrom, "0");
        fillEditText(R.id.EditTextPrestigeTo, "1000000");
        fillEditText(R.id.EditTextQFrom, "0");
        fillEditText(R.id.EditTextQTo, "199");
    }

    @Override
    public void onClick(final View v) {
        // Spinner changes arrive here too, because init registers this object as each spinner's
        // spin listener. They are matched by identity, and buttons are matched by id.
        if (v == spinnerType) {
            showViewsDependingOnType();
        }
        if (v == spinnerPayout) {
            showEntryfee();
        }
        if (v == spinnerMode) {
            setSizesDependingOnMode();
        }
        if (v.getId() == R.id.start) {
            // The button is disabled before the background start. Only showStartProblem turns it
            // back on.
            v.setEnabled(false);
            executeInBackground(startTournament);
        }
        if (v.getId() == R.id.buddies) {
            // Caps how many buddies the picker may check before running the callback.
            // setOnAddBuddies must have been called first.
            BuddiesCache.getInstance().setMaxCheckCount(calcMaxAddBuddies());
            onAddBuddies.run();
        }
        if (v.getId() == R.id.inviteClan) {
            addClanMembers();
        }
    }

    public void setOnAddBuddies(final Runnable runnable) {
        onAddBuddies = runnable;
    }

    @Override
    public void update() {
        super.update();
    }

    @Override
    public void updateUI() {
        // Each call rebuilds the size and start-delay adapters and installs new click listeners,
        // then restarts the invited-list refresh.
        setSizesDependingOnMode();
        showViewsDependingOnType();
        showEntryfee();
        spinnerStartdelay = ((FBSpinner) root.findViewById(R.id.spinnerStartDelay));
        spinnerStartdelay.setAdapter(new IntValuesAdapter(activity, 0).setValues(new int[]{5, 10, 15, 20, 30, 60, 120}));
        root.findViewById(R.id.start).setOnClickListener(new AnimatedButtonListener(activity, this));
        root.findViewById(R.id.buddies).setOnClickListener(new AnimatedButtonListener(activity, this));
        // Clan invite is offered only when the player's team has a non-empty clan.
        root.findViewById(R.id.inviteClan).setVisibility(TextUtils.isEmpty(((BaseKickitoutActivity) activity).getTeam().getClan()) ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.inviteClan).setOnClickListener(new AnimatedButtonListener(activity, this));
        // The tactical and low-tactical boxes exclude each other. Checking one unchecks the other,
        // so at most one tactical key is normally sent.
        root.findViewById(R.id.CheckBoxTactical).setOnClickListener(v -> {
            if (((CheckBox) v).isChecked()) {
                ((CheckBox) root.findViewById(R.id.CheckBoxLowTactical)).setChecked(false);
            }
        });
        root.findViewById(R.id.CheckBoxLowTactical).setOnClickListener(v -> {
            if (((CheckBox) v).isChecked()) {
                ((CheckBox) root.findViewById(R.id.CheckBoxTactical)).setChecked(false);
            }
        });
        fillInvitedBuddies();
        super.updateUI();
    }

}
