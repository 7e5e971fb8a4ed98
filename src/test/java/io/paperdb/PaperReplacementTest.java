package io.paperdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaperReplacementTest {

    /** Like the stored model classes: final fields and no no-arg constructor. */
    static final class Slot {
        final int playerId;
        final float x;

        Slot(int playerId, float x) {
            this.playerId = playerId;
            this.x = x;
        }
    }

    @Test
    public void writtenValuesAreReadBackAfterARestart() {
        Context context = RuntimeEnvironment.getApplication();
        Paper.init(context);
        List<Slot> slots = new ArrayList<>();
        slots.add(new Slot(7, 1.5f));
        Paper.book("Selections").write("selection_1", slots);
        Paper.book("Selections").write("scheme_1", "4-3-3");
        Paper.book("Selections").write("gone", 1L);
        Paper.book("Selections").delete("gone");

        // A fresh Book on the same folder stands for the book after the process starts again.
        Book reopened = new Book(new File(context.getFilesDir(), "Selections"));
        List<Slot> read = reopened.read("selection_1");
        assertEquals(1, read.size());
        assertEquals(7, read.get(0).playerId);
        assertEquals(1.5f, read.get(0).x, 0f);
        assertEquals("4-3-3", reopened.read("scheme_1", "4-4-2"));
        assertFalse(reopened.contains("gone"));
        List<String> keys = reopened.getAllKeys();
        Collections.sort(keys);
        assertEquals(List.of("scheme_1", "selection_1"), keys);
        assertTrue(reopened.read("missing", Collections.emptySet()).isEmpty());
    }
}
