package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The save record (FRXX_QQ<slot>, 2633 bytes, jobs-and-formats.md §B6) and the slot labels, on the title screen with the loop held. */
@RunWith(MidletRunner.class)
public class SaveRecordTest {

    /**
     * Running counter for record(). Each field written through ints or shorts takes the next
     * value, so no two fields match and a misplaced read shows up as a wrong number.
     */
    private static int next;

    @Before
    public void holdLoop() {
        // Screen state 5 is the title screen, so toTitle runs only when another screen is showing.
        if (GameState2.screenState != 5) {
            Player.toTitle();
        }
        GameState2.suspended = true; // the loop stops running frames
        Player.frames(2);
        GameState2.activeSprites = new Actor[] { new Actor() };
        GameState.reset(true); // a new game's state, as resetGameState leaves it
        MapObjects.init();
    }

    @After
    public void releaseLoop() {
        GameState2.suspended = false;
    }

    private static void ints(DataOutputStream out, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            out.writeInt(next++);
        }
    }

    private static void shorts(DataOutputStream out, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            out.writeShort(next++);
        }
    }

    /** A record in the §B6 layout, every field a different value that no new game has. */
    static byte[] record() throws IOException {
        // Starting at 1000, the date takes 1000-1003 and progress 1004-1093. Hint is 1094, gold
        // 1095, and x, y and state 1096-1098. Return x is 1099 and return map 1102: these are the
        // values asserted below.
        next = 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ints(out, 4); // month, day, hour, minute
        out.writeInt(303); // map
        out.writeInt(0);
        ints(out, 90); // progress
        ints(out, 5); // hint, gold, x, y, state
        ints(out, 5); // return x, y, state, map; chapter
        for (int hero = 0; hero < 3; hero++) {
            ints(out, 6 + 7 + 5); // level, hp, mp, exp, reserves; bonuses; equipment
            shorts(out, 40); // skills
            // One byte per hero (7, 8 and 9), kept outside the counter.
            out.writeByte(7 + hero);
        }
        shorts(out, 4 * 200); // bags
        shorts(out, 4); // bag counts
        ints(out, 4 + 3); // selected item, points, level, turns; party
        out.writeBoolean(true); // hard mode
        ints(out, 10 + 10); // quest states, counters
        out.writeBoolean(true); // mounted
        ints(out, 8); // one-shot drops
        // The layout adds up to the 2633 bytes asserted below: 16 + 8 + 360 + 40, then 3 heroes of
        // 153, then 1600 + 8 of bags, then 28, 1, 80, 1 and 32.
        return bytes.toByteArray();
    }

    static void store(int slot, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameState.saveSlotPrefix + slot, true);
        // Record 1 is overwritten when it exists. The store therefore keeps a single record with
        // id 1, the one stored() reads.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    static byte[] stored(String name) throws Exception {
        // getRecord(1) throws on a store without record 1, so this only works on a slot that was
        // written first.
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Load puts every field of the record back: saving again writes the same bytes after the date. */
    @Test
    public void recordRoundTrip() throws Exception {
        byte[] written = record();
        assertEquals(2633, written.length);
        store(2, written);
        assertTrue(GameState.loadGame(2));

        assertEquals(303, GameState2.mapId);
        assertEquals(0, GameState2.entryGateId);
        assertEquals(1095, GameState.points);
        // the saved position and state become the spawn point of the map entry
        assertEquals(1096, GameState.spawnX);
        assertEquals(1097, GameState.spawnY);
        assertEquals(1098, GameState.spawnState);
        assertEquals(1099, GameState.returnX);
        assertEquals(1102, GameState.returnMap);
        assertTrue(GameState.hardMode);
        assertTrue(GameState.mounted);

        // The bytes can only match when the player actor carries the loaded spawn values, so they
        // are copied onto it before saving.
        Actor player = GameState2.activeSprites[0];
        player.posX = GameState.spawnX;
        player.posY = GameState.spawnY;
        player.state = GameState.spawnState;
        GameState.saveGame(2);
        byte[] saved = stored("FRXX_QQ2");
        assertEquals(2633, saved.length);
        // Bytes 0-15 hold the date, which saveGame takes from the clock. Only the rest must equal
        // the record.
        for (int i = 16; i < saved.length; i++) {
            assertEquals("byte " + i, written[i], saved[i]);
        }
    }

    /** month (1-12), day, hour (0-23), minute */
    static int[] now() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1 to give 1-12.
        return new int[] { c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };
    }

    /** hasSave: false on an empty or deleted slot; on a saved slot it reads the date of the save back into the slot label. */
    @Test
    public void hasSaveAndSlotLabel() throws Exception {
        assertFalse(GameState.hasSave(1));
        assertFalse(GameState.slotSaved[1]);

        int[] before = now();
        GameState.saveGame(1);
        int[] label = { GameState.savedMonth[1], GameState.savedDay[1], GameState.savedHour[1], GameState.savedMinute[1] };
        // The clock may pass a minute during the save, so a label matching either reading passes.
        assertTrue(Arrays.equals(before, label) || Arrays.equals(now(), label));

        // Clearing the label and the flag first shows that hasSave reads them back from the store.
        GameState.savedMonth[1] = GameState.savedDay[1] = GameState.savedHour[1] = GameState.savedMinute[1] = 0;
        GameState.slotSaved[1] = false;
        assertTrue(GameState.hasSave(1));
        assertTrue(GameState.slotSaved[1]);
        assertArrayEquals(label, new int[] { GameState.savedMonth[1], GameState.savedDay[1], GameState.savedHour[1], GameState.savedMinute[1] });

        // a deleted slot (as the slot screen deletes it) is empty, and takes a new save again
        RecordStore.deleteRecordStore("FRXX_QQ1");
        assertFalse(GameState.hasSave(1));
        GameState.saveGame(1);
        assertTrue(GameState.hasSave(1));
    }

    /** saveGame ends with RewardShop.saveState (SaveHooks.afterSave): a save must not undo a purchase made in an earlier session. */
    @Test
    public void saveKeepsPurchasedUnlocks() throws Exception {
        GameState.paused = true; // earlier session: full game and mount bought (grantReward -> saveState)
        GameState.inBattle = true;
        RewardShop.saveState();
        GameState.paused = false; // a new session starts with both false, and its start-up reads the store
        GameState.inBattle = false;
        new GameScreen();
        GameState.saveGame(0);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(stored("FreewapFFXXZ_UC")));
        // Both unlocks must read back true. This fails if saveGame rewrote the store from the
        // flags cleared above.
        in.skip(40);
        assertTrue("full game unlock", in.readBoolean());
        assertTrue("mount", in.readBoolean());
    }
}
