/*
 * Lazily created shared cache of one tournament's table, fetched by the stored tournament id and
 * kept for 600 seconds. Switching to another tournament resets the cache before reading.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;

import java.util.ArrayList;
import java.util.List;

public class TableHolder extends CacheableObjectHolder<List<TableEntry>> {

    protected static TableHolder instance;
    private List<TableEntry> table = new ArrayList<TableEntry>();
	private int tournamentId;
	
    public static TableHolder getInstance() {
        if (instance==null)
            instance = new TableHolder();
        return instance;
    }

	@Override
	protected List<TableEntry> fetchObject() {
		this.table = TournamentCsvWebservice.getInstance().getTable(this.tournamentId);
		return this.table;
	}

	@Override
    protected int getTtlSec() {
        return 10*60;
    }

	public List<TableEntry> getForTournament(int tournamentId) {
		// The id starts at 0, so asking for tournament 0 on a new holder does not reset.
		if (tournamentId!=this.tournamentId) {
			reset();
			this.tournamentId = tournamentId;
		}
		return get();
	}

}
