/*
 * Static helpers for the game's UI and services: a week-based season number, the local start of
 * the current season, and per-season finance totals built from transaction lists. The class also
 * holds small stream, URL-query, date-range, number, hash and random utilities.
 * collectSeasonFinances calls filterSeasonFinances once per summary row, and each call finds the
 * season start through calcSeasonStartDate.
 */
package de.elvevio.android.tools;

import android.util.Log;
import android.widget.ListView;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Tools {

    /**
     * Shared by rndElem.
     */
    private static Random random = new Random();

    /**
     * Counts whole weeks since the epoch, since 604800000 ms is seven days, and subtracts the
     * fixed offset 2129. The count therefore steps up at each epoch week boundary, Thursday 00:00
     * UTC, independent of the local time zone.
     */
    public static int calcSeason() {
        return (int) ((new Date().getTime() / 604800000L) - 2129L);
    }

    /**
     * Returns 00:00:01 local time of the most recent Sunday, or of today if today is Sunday. The
     * loop steps back at most six days.
     */
    public static Date calcSeasonStartDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return cal.getTime();
    }

    /**
     * Produces 13 rows in a fixed order. Income, salary, tournament and transfer groups each list
     * their detail rows and end with a subtotal row on a white_trans1 background, and a grand
     * total covering every descriptor comes last. Every row is recomputed from the full list.
     */
    public static List<Transaction> collectSeasonFinances(List<Transaction> list) {
        List<Transaction> result = new ArrayList<>();
        // income
        result.add(filterSeasonFinances(R.string.ticketSales, "transparent", list, "TICKET_SALES"));
        result.add(filterSeasonFinances(R.string.addIncome, "transparent", list, "ADDINCOME"));
        result.add(filterSeasonFinances(R.string.total, "white_trans1", list, "ADDINCOME", "TICKET_SALES"));
        // salary
        result.add(filterSeasonFinances(R.string.yourplayers, "transparent", list, "SALARY"));
        result.add(filterSeasonFinances(R.string.upkeep, "transparent", list, "UPKEEP"));
        result.add(filterSeasonFinances(R.string.total, "white_trans1", list, "SALARY", "UPKEEP"));
        // tournaments
        result.add(filterSeasonFinances(R.string.tournaments, "transparent", list, "TOURNAMENT_PAYOUT"));
        result.add(filterSeasonFinances(R.string.entryfee, "transparent", list, "TOURNAMENT_ENTRY_FEE"));
        result.add(filterSeasonFinances(R.string.total, "white_trans1", list, "TOURNAMENT_PAYOUT", "TOURNAMENT_ENTRY_FEE"));
        // transfers
        result.add(filterSeasonFinances(R.string.players_bought, "transparent", list, "PLAYER_BOUGHT", "AUCTION_FEE"));
        result.add(filterSeasonFinances(R.string.players_sold, "transparent", list, "SOLD_PLAYER"));
        result.add(filterSeasonFinances(R.string.transfers, "white_trans1", list, "SOLD_PLAYER", "PLAYER_BOUGHT", "AUCTION_FEE"));
        // total
        result.add(filterSeasonFinances(R.string.total, "white_trans1", list,
                "ADDINCOME", "TICKET_SALES",
                "SOLD_PLAYER", "PLAYER_BOUGHT", "AUCTION_FEE",
                "SALARY", "UPKEEP",
                "TOURNAMENT_PAYOUT", "TOURNAMENT_ENTRY_FEE"));
        return result;
    }

    /**
     * Copies through a 1 KB buffer until end of stream; neither stream is closed or flushed here.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Sums the signed amounts of transactions dated strictly after the season start whose descr is
     * one of descrs. For example, two SALARY entries of -100 and -50 give "-150". The result is a
     * new Transaction holding the localized title and the sum as a string, with bg as its
     * background.
     */
    public static Transaction filterSeasonFinances(int titleId, String bg, List<Transaction> list, String... descrs) {
        Date sesonstartdate = Tools.calcSeasonStartDate();
        long amount = 0;
        for (Transaction t : list) {
            Date d = new Date(t.getDate());
            if (d.after(sesonstartdate) && Arrays.asList(descrs).contains(t.getDescr())) {
                amount += t.getAmount();
            }
        }
        Map<String, String> hm = new HashMap<>();
        hm.put("descr", KickItOutApplication.getInstance().getString(titleId));
        hm.put("amount", String.valueOf(amount));
        Transaction transaction = new Transaction(hm);
        transaction.setBg(bg);
        return transaction;
    }

    /**
     * A null bound is open, and a date equal to a bound still fits because after and before are
     * strict.
     */
    public static boolean fitsFromTo(Date date, Date from, Date to) {
        if (to != null && date.after(to))
            return false;
        if (from != null && date.before(from))
            return false;
        return true;
    }

    /**
     * Splits on & and then on =, URL-decoding each side as UTF-8. A token with no = maps to an
     * empty value, and a repeated key keeps its last value.
     */
    public static Map<String, String> getHashMapFromQuery(String urlQuery) {

        Map<String, String> result = new HashMap<>();
        String[] token = urlQuery.split("&");
        for (String s : token) {
            String[] parts = s.split("=");
            try {
                String key = URLDecoder.decode(parts[0], "UTF-8");
                String value = "";
                if (parts.length > 1) {
                    value = URLDecoder.decode(parts[1], "UTF-8");
                }
                result.put(key, value);
            } catch (UnsupportedEncodingException e) {
                Log.w("getHashMapFromQuery", "unsupported encoding", e);
            }
        }
        return result;
    }

    /**
     * Case-insensitive match; de, ch and at map to German, and anything else, including null,
     * falls back to "en".
     */
    public static String getLanguageForCountryCode(String cc) {
        if ("de".equalsIgnoreCase(cc) || "ch".equalsIgnoreCase(cc) || "at".equalsIgnoreCase(cc)) {
            return "de";
        }
        return "en";
    }

    /**
     * True throughout December in the default time zone.
     */
    public static boolean isNearXmas() {
        Calendar cal = Calendar.getInstance();
        return (cal.get(Calendar.MONTH) == Calendar.DECEMBER);
    }

    /**
     * Parses with the default locale's NumberFormat. The string counts as numeric only if it is
     * non-empty and the parse consumed every character, so "12a" stops at index 2 and fails.
     */
    public static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return !str.isEmpty() && str.length() == pos.getIndex();
    }

    /**
     * Returns the 32-digit lowercase hex MD5 of the ASCII bytes, zero-padded by %032x. It returns
     * null if MD5 or ASCII is unavailable.
     */
    public static String md5sum(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes("ASCII"));
            byte[] digest = md5.digest();
            BigInteger bi = new BigInteger(1, digest);
            String result = String.format("%032x", bi);
            return result;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * Maps null to "0" and otherwise uses toString.
     */
    public static String nullTo0(Object o) {
        return (o == null ? "0" : o.toString());
    }

    /**
     * An empty array makes nextInt(0) throw IllegalArgumentException.
     */
    public static int rndElem(int[] elems) {
        return elems[random.nextInt(elems.length)];
    }

    public static class SmoothScrollMethodHolder {
        public static void smoothScrollToPosition(ListView list, int position) {
            list.smoothScrollToPosition(position);
        }
    }
}
