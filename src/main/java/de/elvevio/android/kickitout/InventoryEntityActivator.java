/*
 * Turns the use of an inventory item into the matching dialog flow and server call. activate()
 * dispatches first on the item's "pet" value. For types that target a player it builds a
 * PlayerFilter and shows a player chooser. Otherwise it dispatches on the physical entity type.
 * Most paths end in activity.activateInventoryEntity run off the UI thread, with the result passed
 * to an ActivationListener. Some paths also expire the team cache, reload the team, clear cached
 * face bitmaps or refresh the inventory. Dialog callbacks chain into each other: a player chooser
 * leads to an item dialog, which leads to the background call. Listeners may therefore be called
 * from a background thread.
 */
package de.elvevio.android.kickitout;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.OnKitChangeListener;
import de.elvevio.android.tools.OnStringChangeListener;
import de.elvevio.android.tools.PlayerFilter;
import de.elvevio.android.transport.ConnectivityException;

public class InventoryEntityActivator {

    /**
     * Receives the outcome of an activation. Callers treat a result above 0 as success, and the
     * kit design path reports 0 when the connection fails.
     */
    public interface ActivationListener {
        public void onActivated(InventoryEntity e, int result);
    }

    /**
     * Intermediate callback that passes the chosen player id on to an item-specific dialog before
     * any server call is made.
     */
    public interface PlayerActivationListener {
        public void onActivated(InventoryEntity e, long playerId);
    }

    /**
     * Supplies dialogs, threading helpers, the team and the server activation call for every flow.
     */
    BaseKickitoutActivity activity;

    public InventoryEntityActivator(BaseKickitoutActivity activity) {
        this.activity = activity;
    }

    /**
     * choiceId and choiceStr are used only on the Building Site path. Every other path collects
     * its own values through dialogs.
     */
    public void activate(final InventoryEntity entity, ActivationListener al, int choiceId, String choiceStr) {
        String petSubType = entity.get("pet");

        if ("Kit Design".equals(petSubType)) {
            useKitDesignItem(entity, al);
        } else if ("Relocation".equals(petSubType)) {
            useRelocationItem(entity, al);
        } else if ("Rename".equals(petSubType)) {
            useRenameItem(entity, al);
        } else if ("Rename Stadium".equals(petSubType)) {
            useRenameStadiumItem(entity, al);
        } else if ("Secretary".equals(petSubType)) {
            useSecretary(entity, al);
        } else if ("Tournament Ticket".equals(petSubType)) {
            useTournamentTicket(entity, al);
        } else if ("Building Site".equals(petSubType)) {
            useItemWithValues(entity, choiceId, choiceStr, al);
        } else {
            // Only the player-targeting item types set pf; if it stays null, dispatch continues on
            // the physical entity type.
            PlayerFilter pf = null;
            if ("Crystal Ball".equals(petSubType)) {
                pf = new PlayerFilter() {
                    @Override
                    public boolean visible(Player p) {
                        // Crystal Ball lists only players who can still improve.
                        return p.canImprove();
                    }

                    @Override
                    public boolean available(Player p) {
                        return true;
                    }
                };
            } else if ("Specialist Eraser".equals(petSubType)) {
                pf = new PlayerFilter() {
                    @Override
                    public boolean visible(Player p) {
                        // Specialist Eraser lists only players who have a specialist.
                        return !"NONE".equals(p.getSpecialist());
                    }

                    @Override
                    public boolean available(Player p) {
                        return true;
                    }
                };
            } else if ("Prolongation".equals(petSubType)) {
                pf = new PlayerFilter() {
                    @Override
                    public boolean visible(Player p) {
                        // Prolongation lists players at or below the maximum prolongation age who
                        // would resign at their next birthday.
                        return p.getAge() <= Player.MAX_PROLONGATION_AGE && p.resignsNextBirthday();
                    }

                    @Override
                    public boolean available(Player p) {
                        return true;
                    }
                };
            } else if ("Magic Shoes".equals(petSubType)) {
                pf = new PlayerFilter() {
                    @Override
                    public boolean visible(Player p) {
                        // Magic Shoes lists only players who are not already two-footed.
                        return !"BOTH".equals(p.getFoot());
                    }

                    @Override
                    public boolean available(Player p) {
                        return true;
                    }
                };
            } else if ("Boost".equals(petSubType)) {
                pf = new PlayerFilter() {
                    @Override
                    public boolean visible(Player p) {
                        // Boost subtypes narrow the list further. silver hides players with Q
                        // above 60. enlightenment hides players with Q above 101 and players who
                        // are not superstitious. protein hides superstitious players. Any player
                        // left is shown only if he cannot improve. Example: silver with Q 55 is
                        // shown when canImprove() is false, while Q 61 is hidden.
                        if ("silver".equals(entity.getSubtype()) && p.getQ() > 60) {
                            return false;
                        }
                        if ("enlightenment".equals(entity.getSubtype()) && (p.getQ() > 101 ||  !p.isSuperstitious())) {
                            return false;
                        }
                        if ("protein".equals(entity.getSubtype()) && p.isSuperstitious()) {
                            return false;
                        }
                        return !p.canImprove();
                    }

                    @Override
                    public boolean available(Player p) {
                        return true;
                    }
                };
            }
            if (pf == null) {
                if ("Hairdresser".equals(entity.getPhysicalEntityType())) {
                    useHairdresserItem(entity, al);
                } else if ("Rename Player".equals(entity.getPhysicalEntityType())) {
                    useRenamePlayerItem(entity, al);
                } else if ("Specialist Training".equals(entity.getPhysicalEntityType())) {
                    // The "select" subtype, matched ignoring case, first asks for a player without
                    // a specialist, then for the specialist. Both values go to useItemWithValues,
                    // with the player id as choiceId.
                    if ("select".equalsIgnoreCase(entity.getSubtype())) { // select
                                                                             // specialist
                                                                             // first
                        DialogTools.showChoosePlayerDialog(activity, InventoryItemVisualizer.getName(activity, entity.getPhysicalEntityType()), new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pos, final long playerId) {

                                DialogTools.showChooseSpecialistDialog(activity, playerId, new OnStringChangeListener() {

                                    @Override
                                    public void onChangeString(String newValue) {
                                        useItemWithValues(entity, playerId, newValue, al);
                                    }
                                });
                            }
                        }, new PlayerFilter() {
                            @Override
                            public boolean visible(Player p) {
                                return "NONE".equals(p.getSpecialist());
                            }

                            @Override
                            public boolean available(Player p) {
                                return true;
                            }
                        });
                    } else {
                        // Other Specialist Training subtypes are used without a player, which is
                        // signalled by player id -1.
                        useGenericItem(-1, entity, al);
                    }
                } else if ("Clan Foundation".equals(entity.getPhysicalEntityType())) {
                    // A clan can only be founded when the team's clan field is null or empty;
                    // otherwise only a warning is shown.
                    if (TextUtils.isEmpty(activity.getTeam().get("clan"))) {
                        useClanFoundationItem(entity, al);
                    } else {
                        DialogTools.showWarning(activity, activity.getString(R.string.warn_already_in_clan));
                    }

                } else { // generic with no player
                    useGenericItem(-1, entity, al);
                }
            } else {
                useGenericItemWithPlayer(entity, al, pf);
            }
        }
    }

    private void useClanFoundationItem(final InventoryEntity entity, final ActivationListener al) {
        DialogTools.showClanFoundationDialog(activity, new OnStringChangeListener() {

            @Override
            public void onChangeString(final String value) {
                activity.executeInBackground(new Runnable() {

                    @Override
                    public void run() {
                        // The clan name from the dialog is sent as the string value, with player
                        // id 0.
                        int result = activity.activateInventoryEntity(entity, 0, true, value);
                        al.onActivated(entity, result);
                    }

                });
            }
        });
    }

    private void useKitDesignItem(final InventoryEntity entity, final ActivationListener al) {
        DialogTools.showKitDesignDialog(activity, new OnKitChangeListener() {

            @Override
            public void onChangeKit(final String kit, final String shorts, final int emblem) {
                activity.executeInBackground(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Log.d("KiO", "changing kit design to " + kit + "/" + shorts + ", emblem " + emblem);
                            // Kit design uses its own webservice call instead of
                            // activateInventoryEntity. On success the team cache is expired and
                            // reloaded, the cached face bitmaps of all own players are cleared,
                            // and a UI update event is queued.
                            int result = TeamCsvWebservice.getInstance().changeKitDesign(LoginTokenProvider.get(), kit, shorts, emblem);
                            if (result > 0) {
                                MyTeamHolder.getInstance().expire();
                                activity.loadTeam();
                                for (Player p : MyPlayersHolder.getInstance().getPlayers()) {
                                    FaceBitmapProducer.removeFromCache(p.getId());
                                }
                                EventMessageQueue.getInstance().enqueue(EventType.UPDATE_UI);
                            }
                            al.onActivated(entity, result);
                        } catch (ConnectivityException e) {
                            al.onActivated(entity, 0);
                        }
                    }
                });

            }
        });
    }

    private void useRelocationItem(final InventoryEntity entity, final ActivationListener al) {

        DialogTools.showCountryChangeDialog(activity, new OnStringChangeListener() {

            @Override
            public void onChangeString(final String value) {
                activity.executeInBackground(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("KiO", "relocating to " + value);
                        // The chosen country is sent as the value. On success the team is expired
                        // and reloaded so the new location shows.
                        int result = activity.activateInventoryEntity(entity, 0, true, value);
                        if (result > 0) {
                            MyTeamHolder.getInstance().expire();
                            activity.loadTeam();
                        }
                        al.onActivated(entity, result);
                    }
                });
            }
        });
    }

    private void useSecretary(InventoryEntity entity, ActivationListener al) {
        // The Restaurant entity, which may be absent, is looked up on the calling thread.
        // activity.useSecretary then continues on the UI thread; the listener is not passed on.
        final InventoryEntity restaurant = CachedInventory.getInstance().findInventoryEntityByType("Restaurant");
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.useSecretary(entity, restaurant);
            }
        });
    }

    private void useTournamentTicket(final InventoryEntity entity, final ActivationListener al) {

        activity.executeInBackground(new Runnable() {

            @Override
            public void run() {
                // A Tournament Ticket needs no extra input, so player 0 and a null value are sent.
                int result = activity.activateInventoryEntity(entity, 0, true, null);
                al.onActivated(entity, result);
            }
        });
    }

    public void useGenericItem(final int playerId, final InventoryEntity entity, final ActivationListener al) {
        activity.executeInBackground(new Runnable() {

            @Override
            public void run() {
                // The entity's own opt1 field is sent as the value. playerId is -1 when the item
                // targets no player.
                int result = activity.activateInventoryEntity(entity, playerId, true, entity.get("opt1"));
                al.onActivated(entity, result);
            }
        });
    }

    private void useGenericItemWithPlayer(InventoryEntity entity, ActivationListener al, PlayerFilter pf) {
        DialogTools.showChoosePlayerDialog(activity, InventoryItemVisualizer.getName(activity, entity.getPhysicalEntityType()), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, final long playerId) {
                // The chooser's long id is narrowed to int for the generic call.
                useGenericItem((int) playerId, entity, al);
            }
        }, pf);
    }

    public void useHairdresserItem(final InventoryEntity entity, final ActivationListener al) {
        useItemWithPlayer(entity, new PlayerActivationListener() {
            @Override
            public void onActivated(final InventoryEntity e, long playerId) {
                // The hairdresser dialog is posted to the UI thread because the chooser callback's
                // thread is not fixed here. Only a non-null, digits-only face code is sent. On
                // success that player's cached face bitmap is cleared.
                activity.runOnUiThread(() -> DialogTools.showPlayerHairdresserDialog(activity, (int) playerId, (String faceCode) -> {
                    if (faceCode != null && TextUtils.isDigitsOnly(faceCode)) {
                        activity.executeInBackground(() -> {
                            int result = activity.activateInventoryEntity(e, playerId, true, faceCode);
                            if (result > 0) {
                                FaceBitmapProducer.removeFromCache((int) playerId);
                            }
                            al.onActivated(e, result);
                        });
                    }
                }));
            }
        }, new PlayerFilter() {
            @Override
            public boolean visible(Player p) {
                return true;
            }

            @Override
            public boolean available(Player p) {
                return true;
            }
        });
    }

    /**
     * Sends the given choice id and string unchanged to the server activation off the UI thread.
     */
    public void useItemWithValues(final InventoryEntity entity, final long choiceId, final String choiceStr, final ActivationListener l) {
        activity.executeInBackground(new Runnable() {

            @Override
            public void run() {
                int result = activity.activateInventoryEntity(entity, choiceId, true, choiceStr);
                l.onActivated(entity, result);
            }
        });
    }

    /**
     * Shows the player chooser filtered by pf and passes the chosen id on without making a server
     * call.
     */
    private void useItemWithPlayer(final InventoryEntity entity, final PlayerActivationListener al, PlayerFilter pf) {
        DialogTools.showChoosePlayerDialog(activity, InventoryItemVisualizer.getName(activity, entity.getPhysicalEntityType()), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, final long playerId) {
                al.onActivated(entity, playerId);
            }
        }, pf);
    }

    public void useRenameItem(final InventoryEntity entity, final ActivationListener l) {
        DialogTools.showRenameDialog(activity, new OnStringChangeListener() {

            @Override
            public void onChangeString(final String newTeamName) {
                // Team names shorter than 5 characters are dropped without calling the listener;
                // "Kick" (4 characters) does nothing. On success only the team cache is expired,
                // not reloaded.
                if (newTeamName != null && newTeamName.length() >= 5) {
                    activity.executeInBackground(new Runnable() {

                        @Override
                        public void run() {
                            int result = activity.activateInventoryEntity(entity, -1, true, newTeamName);
                            if (result > 0) {
                                MyTeamHolder.getInstance().expire();
                            }
                            l.onActivated(entity, result);
                        }
                    });

                }
            }
        });

    }

    public void useRenamePlayerItem(final InventoryEntity entity, final ActivationListener l) {
        useItemWithPlayer(entity, new PlayerActivationListener() {
            @Override
            public void onActivated(final InventoryEntity e, long playerId) {
                activity.runOnUiThread(() -> DialogTools.showRenamePlayerDialog(activity, playerId, (String playerName) -> {
                    // The same 5-character minimum applies to player names. Shorter names end the
                    // flow without calling the listener.
                    if (playerName != null && playerName.length() >= 5) {
                        activity.executeInBackground(() -> {
                            int result = activity.activateInventoryEntity(e, playerId, true, playerName);
                            l.onActivated(e, result);
                        });
                    }
                }));
            }
        }, new PlayerFilter() {
            @Override
            public boolean visible(Player p) {
                return true;
            }

            @Override
            public boolean available(Player p) {
                return true;
            }
        });
    }

    protected void useRenameStadiumItem(final InventoryEntity entity, final ActivationListener l) {

        DialogTools.showRenameStadiumDialog(activity, new OnStringChangeListener() {
            @Override
            public void onChangeString(final String stadiumName) {
                if (stadiumName != null && stadiumName.length() >= 5) {
                    // Unlike the other flows, this one runs under a progress dialog. On success
                    // the inventory is refreshed from the server before the listener is told.
                    DialogTools.doWithProgressDialog(activity, activity.getString(R.string.waitforserver), new Runnable() {
                        @Override
                        public void run() {
                            int result = activity.activateInventoryEntity(entity, 0, true, stadiumName);
                            if (result > 0) {
                                CachedInventory.getInstance().updateInventoryFromServer();
                            }
                            l.onActivated(entity, result);
                        }
                    });
                }
            }
        });

    }

}
