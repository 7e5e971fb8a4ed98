/*
 * Checks saved squad slots, the cached key-value store and the persistent event queue on
 * Robolectric's app storage. The same slot checks run on the SQLite and Paper selection storages.
 * They save a formation's eleven players into a slot and read them back as id-to-place maps. They
 * also check the defaults of an unsaved slot, then overwrite and remove it. Other tests cover
 * behaviour of one storage alone and whether values and polled events outlast a new instance.
 */
package de.elvevio.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.elvevio.android.kickitout.game.EventMessageQueue;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.SelectionInfo;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Eleven players, ids firstId.., on the places of a formation. */
	private static List<SelectionInfo> squad(int firstId, String scheme) {
		List<SelectionInfo> infos = new ArrayList<SelectionInfo>();
		Vector2[] positions = TacticsSchemeProvider.getPlayerPositions(scheme);
		// Player i stands on place i of the formation, so ids firstId to firstId+10 fill its
		// eleven places in order.
		for (int i = 0; i < 11; i++) {
			infos.add(new SelectionInfo(firstId + i, positions[i].x, positions[i].y));
		}
		return infos;
	}

	/** The saved slots as the squad screen reads them back: player id -> place. */
	private static Map<Integer, Vector2> places(Collection<SelectionInfo> infos) {
		Map<Integer, Vector2> result = new HashMap<Integer, Vector2>();
		for (SelectionInfo info : infos) {
			result.put(info.getPlayerId(), new Vector2(info.getX(), info.getY()));
		}
		return result;
	}

	private static void assertSavedSlotsComeBack(ISelectionStorage storage) {
		storage.saveSelectionInfo(2, squad(100, "3-5-2"), "3-5-2");

		// Compared as id-to-place maps, so the order in which a storage returns its entries does
		// not matter.
		Map<Integer, Vector2> loaded = places(storage.loadSelectionInfo(2));
		assertEquals(places(squad(100, "3-5-2")), loaded);
		// The places must still be places of the formation, or the squad cannot be set up.
		assertTrue(Arrays.asList(TacticsSchemeProvider.getPlayerPositions("3-5-2")).containsAll(loaded.values()));
		assertEquals("3-5-2", storage.loadSelectionScheme(2));
		// Player 105 is the sixth of the saved squad 100 to 110, and 200 is in no slot yet.
		assertTrue(storage.isPlayerInAnySavedSetup(105));
		assertFalse(storage.isPlayerInAnySavedSetup(200));

		// A slot never saved is empty and uses the default formation.
		assertTrue(storage.loadSelectionInfo(3).isEmpty());
		assertEquals("4-4-2", storage.loadSelectionScheme(3));

		// Saving again replaces the slot's players.
		storage.saveSelectionInfo(2, squad(200, "4-4-2"), "4-4-2");
		assertEquals(places(squad(200, "4-4-2")), places(storage.loadSelectionInfo(2)));
		assertEquals("4-4-2", storage.loadSelectionScheme(2));
		// After the second save, 105 is in no slot, so the old players were replaced rather than
		// kept beside the new ones.
		assertFalse(storage.isPlayerInAnySavedSetup(105));

		storage.removeSelectionInfo(2);
		assertTrue(storage.loadSelectionInfo(2).isEmpty());
		// 205 belonged to the removed slot.
		assertFalse(storage.isPlayerInAnySavedSetup(205));
		storage.close();
	}

	@Test
	public void sqliteKeepsSavedSquadSlots() {
		assertSavedSlotsComeBack(new SelectionStorageSQLite(context));
	}

	@Test
	public void sqliteKeepsTheOldSlotWhenTheNewOneIsNotEleven() {
		SelectionStorageSQLite storage = new SelectionStorageSQLite(context);
		storage.saveSelectionInfo(1, squad(100, "4-4-2"), "4-4-2");
		// Ten players are not a full squad, so this storage keeps the earlier eleven and the
		// earlier formation.
		storage.saveSelectionInfo(1, squad(200, "4-4-2").subList(0, 10), "3-5-2");

		assertEquals(places(squad(100, "4-4-2")), places(storage.loadSelectionInfo(1)));
		assertEquals("4-4-2", storage.loadSelectionScheme(1));
		// close() does not end the storage: the next call opens the database again.
		storage.close();
		assertTrue(storage.isPlayerInAnySavedSetup(100));
		storage.close();
	}

	@Test
	public void paperKeepsSavedSquadSlots() {
		assertSavedSlotsComeBack(new SelectionStoragePaper(context, "selection"));
	}

	@Test
	public void paperKeepsTheCareerSlotsInTheUnnamedBook() {
		// A slot saved under the name career is read back by an instance with a null name, while
		// the name other sees nothing in the same slot.
		new SelectionStoragePaper(context, "career").saveSelectionInfo(4, squad(300, "5-4-1"), "5-4-1");

		assertEquals("5-4-1", new SelectionStoragePaper(context, null).loadSelectionScheme(4));
		assertTrue(new SelectionStoragePaper(context, "other").loadSelectionInfo(4).isEmpty());
	}

	@Test
	public void cachedStorageKeepsFlushedValuesForTheNextStart() {
		Map<String, String> match = new HashMap<String, String>();
		match.put("id", "17");
		CachedStorage storage = new CachedStorage(context);
		storage.put("match17", match);
		storage.put("match18", new HashMap<String, String>(match));
		storage.flush();
		// match18 was flushed once, so the second flush also has to write its removal.
		storage.remove("match18");
		storage.flush();

		// A new instance on the same context sees what the flushes wrote.
		CachedStorage restarted = new CachedStorage(context);
		assertEquals(match, restarted.get("match17"));
		assertNull(restarted.get("match18"));
	}

	/** An event handled before the program stopped is not handled again after a new start. */
	@Test
	public void aPolledEventIsGoneAfterARestart() {
		// The queue's persistence needs Paper initialised with the context before the first queue
		// is made.
		Paper.init(context);
		EventMessageQueue queue = new EventMessageQueue();
		queue.enqueue(EventType.RELOAD_BUDDIES);
		assertEquals(EventType.RELOAD_BUDDIES, queue.poll().what);
		// A fresh queue stands for the restarted program and finds nothing, since the event was
		// already polled.
		assertNull(new EventMessageQueue().poll());
	}
}
