/*
 * Stores team selections in a local SQLite database: table "selection" holds one row per player
 * with x/y position and the selection key, and table "scheme" holds the formation string per key.
 * Every public method reopens the database through the helper if it is null or closed, then reads
 * or rewrites rows filtered by the selection column. Saving replaces a selection by deleting its
 * rows before inserting and accepts exactly 11 players; loading returns nothing for counts outside
 * 1 to 11.
 */
package de.elvevio.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.elvevio.android.kickitout.model.SelectionInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SelectionStorageSQLite
        implements ISelectionStorage {

    /**
     * Database file and table names; the helper reads the table names when creating or upgrading
     * the schema.
     */
    protected String databaseName = "kio_local";
    protected String table = "selection";
    protected String tableSchemes = "scheme";
    protected SQLiteDatabase database;

    private Context mContext;

    public SelectionStorageSQLite(Context context) {
        mContext = context;
        openDatabase();
    }

    @Override
    public void close() {
        if (database != null && database.isOpen())
            database.close();
    }

    /**
     * Closes the database when the object is collected, in case close() was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }


    /**
     * Columns are looked up by name, so their order in the table does not matter.
     */
    private SelectionInfo createSelectionInfoFromCursor(Cursor cursor) {
        return new SelectionInfo(
                cursor.getInt(cursor.getColumnIndex("playerId")),
                cursor.getFloat(cursor.getColumnIndex("x")),
                cursor.getFloat(cursor.getColumnIndex("y")));
    }

    /**
     * Non-static inner class so the schema statements can read the enclosing instance's table
     * names.
     */
    public class MyOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 2;

		MyOpenHelper(Context context) {
			super(context, databaseName, null, DATABASE_VERSION);
		}

        @Override
        public void onCreate(SQLiteDatabase db) {

			// create table if needed
			db.execSQL("create table if not exists " + SelectionStorageSQLite.this.table
                    + "(id integer primary key, playerId integer, x float, y float, selection integer);");
            // The index on selection serves the selection=? filters used by every load, save and
            // delete.
            db.execSQL("create index if not exists index_selection on "
                    + SelectionStorageSQLite.this.table
                    + " (selection);");
			db.execSQL("create table if not exists " + SelectionStorageSQLite.this.tableSchemes
                    + "(id integer primary key, scheme varchar(10), selection integer);");
            db.execSQL("create index if not exists index_selection on "
                    + SelectionStorageSQLite.this.tableSchemes
                    + " (selection);");
        }

        /**
         * Only the step from version 1 to 2 is handled: it adds the scheme table and its index and
         * leaves the selection table untouched. Any other version pair leaves the schema as it is.
         */
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			switch (oldVersion) {
				case 1:
					switch (newVersion) {
						case 2:
							db.execSQL("create table if not exists " + SelectionStorageSQLite.this.tableSchemes
									+ "(id integer primary key, scheme varchar(10), selection integer);");
							db.execSQL("create index if not exists index_selection on "
									+ SelectionStorageSQLite.this.tableSchemes
									+ " (selection);");
							break;
					}
					break;
			}
		}
	}

    private void openDatabase() {
		MyOpenHelper p = new MyOpenHelper(mContext);
		// getWritableDatabase runs onCreate or onUpgrade as needed before returning the handle.
		database = p.getWritableDatabase();
    }

    @Override
    public boolean isPlayerInAnySavedSetup(long playerId) {
        if (database == null || !database.isOpen())
            openDatabase();
        // Matches the player in any selection; only the row count is used.
        Cursor cursor = database.query(table, null, "playerId=?", new String[] {Long.toString(playerId)}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }


    @Override
    public Collection<SelectionInfo> loadSelectionInfo(int selectionKey) {
        if (database == null || !database.isOpen())
            openDatabase();
        Set<SelectionInfo> result = new HashSet<>();
        Cursor cursor = database.query(table, null, "selection=?", new String[] {Integer.toString(selectionKey)}, null, null, null);
        // A stored selection must hold 1 to 11 rows; no rows or more than 11 yields an empty set.
        if (cursor.getCount() == 0 || cursor.getCount() > 11) {
            cursor.close();
            return result;
        }
        if (cursor.moveToFirst()) {
            do {
                result.add(createSelectionInfoFromCursor(cursor));
                if (cursor.getPosition() == cursor.getCount()) {
                    break;
                }
            } while (cursor.moveToNext());

        }
        cursor.close();
        return result;
    }

    @Override
    public String loadSelectionScheme(int selectionKey) {
        String scheme;
        if (database == null || !database.isOpen())
            openDatabase();
        Cursor cursor = database.query(tableSchemes, null, "selection=?", new String[] {Integer.toString(selectionKey)}, null, null, null);
        // Falls back to "4-4-2" when no scheme row exists for the key.
        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            scheme = "4-4-2";
        } else {
            scheme = cursor.getString(cursor.getColumnIndex("scheme"));
        }
        cursor.close();
        Log.d("KiO", "returning saved scheme: " + scheme);
        return scheme;
    }

    @Override
    public void removeSelectionInfo(int selectionKey) {
        if (database == null || !database.isOpen())
            openDatabase();
        Log.d("KiO", "deleting selection id: " + selectionKey);
        // Removes both the player rows and the scheme row, so a later load returns an empty set
        // and the default scheme.
        database.delete(table, "selection=?", new String[] {Integer.toString(selectionKey)});
        database.delete(tableSchemes, "selection=?", new String[] {Integer.toString(selectionKey)});
    }

    @Override
    public void saveSelectionInfo(int selectionKey, Collection<SelectionInfo> infos, String scheme) {
        // Any other size is rejected before the database is touched, so an existing selection
        // under this key stays as it was.
        if (infos.size() != 11) {
            Log.w("KiO", "cannot save selection with not 11 players: " + infos.size());
            return;
        }
        if (database == null || !database.isOpen())
            openDatabase();
        Log.d("KiO", "deleting selection id: " + selectionKey);
        // Deleting first makes a re-save replace the old rows instead of adding to them; each
        // player then becomes one row built by SelectionInfo for this key.
        database.delete(table, "selection=?", new String[] {Integer.toString(selectionKey)});
        for (SelectionInfo info : infos) {
            Log.d("KiO", "inserting: " + info);
            database.insert(table, null, info.getAsContentValues(selectionKey));
        }
        // The scheme row is replaced the same way, so this method leaves one row per key.
        database.delete(tableSchemes, "selection=?", new String[] {Integer.toString(selectionKey)});
        ContentValues values = new ContentValues();
        values.put("selection", selectionKey);
        values.put("scheme", scheme);
        database.insert(tableSchemes, null, values);
    }

}
