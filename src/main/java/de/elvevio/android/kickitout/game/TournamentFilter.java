/*
 * Tournament categories used to filter special tournament requests.
 */
package de.elvevio.android.kickitout.game;

public enum TournamentFilter {
   UC, GC, SC, RC, CMC, WCQ, WCG, WINTERCUPQ, WCF
 }
