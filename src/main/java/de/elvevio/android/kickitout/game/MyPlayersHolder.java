/*
 * Holds the signed-in team's players in one shared instance and computes squad figures from them.
 * getPlayers, and loadIfNeeded through it, reload the list from the team webservice when it is
 * empty, expired by expire(), or older than ten minutes; update also starts prefilling face images
 * in the team's colours. The calc, count, find and get methods read copies from getCachedPlayers
 * and trigger no load themselves, so they see whatever list was last fetched or set.
 * countDistinctPersonalities also records the most common personality that getBestPersonality
 * returns.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.MapStoredEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.PlayerFilter;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyPlayersHolder {

    private static final int MAX_PLAYER_COUNT = 40;
    private static final int PLAYERUPDATE_INTERVAL = 600; // 10 minutes
    /**
     * Starts as an empty immutable list, so reads work before the first load and getPlayers treats
     * it as needing a refresh.
     */
    private List<Player> players = Collections.emptyList();
    private String bestPersonality;
    private static final MyPlayersHolder instance = new MyPlayersHolder();
    /**
     * 0 means never loaded or expired; getPlayers refreshes in either case.
     */
    private long lastUpdate = 0;

    public static MyPlayersHolder getInstance() {
        return instance;
    }

    public int calcAveragePlayerAge() {
        if (getCachedPlayers().size() == 0)
            return 0;
        int sum = 0;
        for (Player p : getCachedPlayers()) {
            sum += p.getAge();
        }

        // Integer division truncates: ages 20, 21 and 23 give 64 / 3 = 21.
        return sum / getCachedPlayers().size();
    }


    public int calcAveragePlayerQ() {
        if (getCachedPlayers().size() == 0)
            return 0;
        int sum = 0;
        for (Player p : getCachedPlayers()) {
            sum += p.getQ();
        }

        return sum / getCachedPlayers().size();
    }


    public int calcMascotMoralePropability() {
        int sum = 0;

        int avgQ = calcAveragePlayerQ();
        if (avgQ == 0)
            return 0;

        for (Player p : getCachedPlayers()) {
            if (p.isSetup() && p.isSuperstitious()) {
                // calc probability of that player
                sum += (5 * p.getQ()) / avgQ;
            }
        }

        return sum;
    }

    public int calcSetupPlayersAverageHealth() {
        int sum = 0;
        int count = 0;
        for (Player p : getCachedPlayers()) {
            // Setup membership comes from CurrentSetupHolder here, not from Player.isSetup as in
            // countSetupPlayers.
            if (CurrentSetupHolder.isPlayerSetup(p.getId())) {
                count++;
                sum += p.getHealth();
            }
        }

        if (count == 0)
            return 0;
        return sum / count;
    }

    public int calcTeamQ() {
        int count = 0;
        List<Player> players = new ArrayList<Player>();
        players.addAll(getCachedPlayers());

        if (players.size() == 0)
            return 0;

        double sum = 0;
        for (Player player : players) {
            // Only players with Z position 0 count, and their mean quality is rounded: 70.4 and
            // 71.0 give 70.7, returned as 71.
            if (player.getPositionZ() == 0) {
                sum += PlayerQCalculator.calculatePlayerGameQuality(
                        KickItOutApplication.getInstance().getContext(),
                        player, player.getPositionOnField());
                count++;
            }
        }

        if (count == 0)
            return 0;

        return (int) Math.round(sum / count);
    }

    public int calcTeamSalary() {
        int count = 0;
        int sum = 0;
        List<Player> players = getCachedPlayers();
        if (players.size() == 0)
            return 0;

        for (Player player : players) {

            sum += player.getSalary();
            count++;

        }

        if (count == 0)
            return 0;
        // Returns the summed salary of all cached players, not an average.
        return sum;
    }

    public boolean canHaveAnotherPlayer() {
        return countPlayers() < MAX_PLAYER_COUNT;
    }

    public int countDistinctPersonalities() {
        Map<String,Integer> personalities = new HashMap<String,Integer>();
        for(Player p:getCachedPlayers()) {
            // Null personalities are never stored: containsKey(null) is false and the else branch
            // requires a non-null key.
            if(personalities.containsKey(p.getPersonality()))
                personalities.put(p.getPersonality(), personalities.get(p.getPersonality())+1);
            else if(p.getPersonality()!=null)
                personalities.put(p.getPersonality(), 1);
        }


        int maxC = 0;
        for(String p: personalities.keySet()) {
            // Only a strictly higher count replaces the leader, so on a tie the personality met
            // first in HashMap iteration order wins.
            if(personalities.get(p)>maxC) {
                maxC = personalities.get(p);
                bestPersonality = p;
            }
        }

        return personalities.keySet().size();
    }

    public int countPlayers() {
        // Reads the stored list directly and does not trigger a refresh.
        return players.size();
    }

    public int countPlayersWithPersonality(String personality) {
        int count = 0;
        for(Player p:getCachedPlayers()) {
            // Called on the argument, so the argument must be non-null, and a player without
            // personality never matches.
            if(personality.equalsIgnoreCase((p.getPersonality()))) {
                count++;
            }
        }
        return count;
    }

    public int countSetupPlayers() {
        int count = 0;
        for (Player player : getCachedPlayers()) {
            if (player.isSetup())
                count++;

        }

        return count;
    }

    public void expire() {
        lastUpdate = 0;
    }

    public Player findCachedPlayer(int playerId) {
        for (Player player : getCachedPlayers()) {
            if (player.getId() == playerId)
                return player;
        }
        return null;
    }

    /**
     * check whether some player is on the given position, returns the
     * most-surfaced one
     *
     * @param position
     * @return
     */
    public Player findPlayerOnPosition(Vector2 position) {
        Player p = null;
        for (Player player : getCachedPlayers()) {
            if (position.equals(player.getPositionOnField())
                    && player.getPositionZ() == 0) {
                // When several players share the position at Z 0, each earlier one is taken off
                // the field and the last one in list order is returned.
                if (p != null)
                    p.removeFromField();
                p = player;
            }
        }

        return p;
    }

    public List<Player> findPlayersForTraining() {

        List<Player> players = getCachedPlayers();
        List<Player> result = new ArrayList<Player>();
        for (Player player : players) {
            if (!player.trainingPossible())
                continue;
            result.add(player);
        }
        Log.d("KiO", "found " + result.size() + " possible players for training");
        return result;
    }

    public Player getBestGoalgetter() {
        Player bestPlayer = null;
        for (Player p : getCachedPlayers()) {
            // The first player is taken even with no goals and is replaced only by one with
            // strictly more goals, so with no scorers the first listed player is returned.
            if (bestPlayer == null || (p.getGoals() > bestPlayer.getGoals() && p.getGoals() > 0))
                bestPlayer = p;
        }
        return bestPlayer;
    }

    /**
     * Null until countDistinctPersonalities has run on a list with at least one personality.
     */
    public String getBestPersonality() {
        return bestPersonality;
    }

    public Player getBestPlayer() {
        Player bestPlayer = null;
        for (Player p : getCachedPlayers()) {
            if (bestPlayer == null || p.getQ() > bestPlayer.getQ())
                bestPlayer = p;
        }
        return bestPlayer;
    }

    public List<Player> getCachedPlayers() {
        List<Player> result = new ArrayList<Player>();
        // Copies the list so callers can iterate or modify the result without touching the stored
        // list that update replaces.
        result.addAll(players);
        return result;
    }

    public List<Player> getCachedPlayersFiltered(PlayerFilter playerFilter) {
        List<Player> players = new ArrayList<Player>(getCachedPlayers());
        Iterator<Player> it = players.iterator();
        while (it.hasNext()) {
            Player p = it.next();
            // A null filter keeps every player.
            if (playerFilter != null && !playerFilter.visible(p))
                it.remove();
        }
        return players;
    }

    /**
     * @return age of oldest player (or 0)
     */
    public int getOldestPlayerAge() {

        if (getCachedPlayers().size() == 0)
            return 0;
        int age = 0;
        for (Player p : getCachedPlayers()) {
            if (age < p.getAge())
                age = p.getAge();
        }

        return age;
    }

    /**
     * gets player list
     *
     * @return
     */
    public List<Player> getPlayers() {
        // PLAYERUPDATE_INTERVAL × 1000 = 600,000 ms; the returned list is the stored one, not a
        // copy.
        if (players.isEmpty() || lastUpdate == 0
                || (System.currentTimeMillis() - lastUpdate) > PLAYERUPDATE_INTERVAL * 1000) {
            Log.d("KiO", "refreshing cached players (lastUpdate=" + lastUpdate + ")"
                    + (players.isEmpty() ? " players empty" : ""));
            update();
        }

        return players;
    }


    public int getYoungestPlayerAge() {
        if (getCachedPlayers().size() == 0)
            return 0;
        // Starts at 99, so the result is at most 99.
        int age = 99;

        for (Player p : getCachedPlayers()) {
            if (age > p.getAge())
                age = p.getAge();
        }

        return age;
    }


    public boolean hasAnyTiredPlayer() {
        boolean tired = false;
        for (Player player : getCachedPlayers()) {
            if (player.getHealth() < 100)
                tired = true;
        }

        return tired;
    }

    // TODO reduce calls here!
    public void loadIfNeeded() {
        try {
            // getPlayers declares no checked exception, so the ConnectivityException caught here
            // is unchecked; a failed load leaves the old list in place.
            getPlayers(); // just call to enforce loading if expired
        } catch (ConnectivityException e) {
            // TODO add notification or so?!
        }
    }

    public void setPlayers(List<Player> players) {
        // Replaces the list without touching lastUpdate, so the next getPlayers may still reload
        // over it.
        this.players = players;
    }

    /**
     * updates own players from server
     */
    public void update() {

        String lt = LoginTokenProvider.get();
        // Without a login token nothing is fetched and lastUpdate stays as it was, so the next
        // getPlayers tries again.
        if (TextUtils.isEmpty(lt))
            return;

        List<Player> ownplayers = TeamCsvWebservice.getInstance().getTeamPlayers(lt);
        // A null or empty server reply keeps the previous players while lastUpdate is still set
        // below; getPlayers keeps retrying on every call as long as the list is empty.
        if (ownplayers != null && !ownplayers.isEmpty()) {
            players = ownplayers;
            MapStoredEntity my = null;
            // Failures looking up the team only skip the face prefill; the new player list is kept
            // regardless.
            try {
                my = MyTeamHolder.getInstance().getTeam();
                if (my != null) {
                    FaceBitmapProducer.prefillFaceCacheAsyncMini(
                            KickItOutApplication.getInstance().getContext(), players,
                            my.get("color1"), my.get("color2"));
                }
            } catch (ClientOutdatedException e) {
            } catch (TeamBannedException e) {
            } catch (AgbNotAcceptedException e) {
            }
            // prefill cache async

        }

        Log.d("KiO", "updated players, we have " + (ownplayers == null ? 0 : ownplayers.size()) + " players");
        lastUpdate = System.currentTimeMillis();
    }

}
