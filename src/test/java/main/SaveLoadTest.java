package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Save, overwrite and load from the in-game menu; continue and delete from the title (one JVM: in-memory RMS). */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    /** A private cursor of the running GameScreen, read as a player reads the highlight. */
    static int cursor(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            // Reads the field from cMIDlet.world, the running GameScreen.
            return f.getInt(cMIDlet.world);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One key press that the game's loop sees exactly once (a frame reads it down, a later frame reads it up). */
    static void moveCursor(String name, int to) {
        // Stops once the cursor reads the target; after 10 presses the assertion fails.
        for (int i = 0; i < 10 && cursor(name) != to; i++) {
            Player.press(Player.DOWN);
        }
        assertEquals(name, to, cursor(name));
    }

    static void waitOnMap() {
        Player.waitForScreen(7);
        Player.waitUntil("the player on the map", new Player.Until() {
            public boolean done() {
                return GameState2.activeSprites[0] != null && !GameState2.storyPlaying;
            }
        });
        Player.frames(3);
    }

    /** Map -> LSK main menu -> save/load -> slot screen, on the given slot. */
    static void openSlots(int slot) {
        Player.press(Player.LEFT_SOFT);
        Player.waitForScreen(20);
        // In this menu entry 6 is save/load and entry 7 the system menu.
        moveCursor("menuIndex", 6);
        Player.press(Player.FIRE);
        Player.waitForScreen(18);
        moveCursor("selectedSlot", slot);
    }

    /** Map -> main menu -> system menu -> back to the title -> yes. */
    static void backToTitle() {
        Player.press(Player.LEFT_SOFT);
        Player.waitForScreen(20);
        moveCursor("menuIndex", 7);
        Player.press(Player.FIRE);
        Player.waitForScreen(9);
        // menuState 3 is the back-to-title item. FIRE picks it and LEFT_SOFT answers yes.
        for (int i = 0; i < 10 && GameState2.menuState != 3; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        Player.press(Player.LEFT_SOFT);
        Player.waitForScreen(5);
        Player.frames(5);
    }

    /** Walks a few steps and stops, facing that way. */
    static void walk(int key) {
        Player.hold(key, 1);
        Player.frames(2);
    }

    static void assertRestored(int map, int x, int y, int facing, int gold, int item116, int partner) {
        assertEquals("map", map, GameState2.mapId);
        assertEquals("x", x, GameState2.activeSprites[0].posX);
        assertEquals("y", y, GameState2.activeSprites[0].posY);
        // An actor's state is its facing: 2 after walking left and 3 after walking right in these
        // tests.
        assertEquals("facing", facing, GameState2.activeSprites[0].state);
        assertEquals("gold", gold, GameState.points);
        assertEquals("item 116", item116, GameState.getResource(116));
        assertEquals("party", partner, GameState.party[1]);
    }

    @Test
    public void a_saveOverwriteAndLoadInGame() {
        Player.newGame();
        GameState.points = 1234;
        GameState.addResource(116, 3);
        GameState.party[1] = 1;
        walk(Player.LEFT);
        int x = GameState2.activeSprites[0].posX, y = GameState2.activeSprites[0].posY;
        // The walk must have moved the player left of x 160, which is 160 << 8 in fixed point.
        assertTrue(x < 160 << 8);

        // empty slot 0 -> save confirm
        openSlots(0);
        // slotSaved is the flag the slot screen shows; hasSave checks the record store.
        assertFalse(GameState.slotSaved[0]);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        assertTrue(GameState.hasSave(0));

        // filled slot -> save -> overwrite confirm, with more gold
        GameState.points = 2345;
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        Player.press(Player.RIGHT_SOFT);
        Player.waitForScreen(20);
        Player.press(Player.RIGHT_SOFT);
        Player.waitForScreen(7);

        // change everything, then load slot 0 (second option, confirm)
        GameState.points = 1;
        GameState.addResource(116, 5);
        GameState.party[1] = -1;
        walk(Player.UP);
        walk(Player.RIGHT);
        openSlots(0);
        Player.press(Player.FIRE);
        Player.press(Player.RIGHT);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        waitOnMap();
        // Gold 2345 shows that the overwrite, not the first save, was loaded.
        assertRestored(307, x, y, 2, 2345, 3, 1);
    }

    @Test
    public void b_continueAndDeleteFromTitle() {
        // Reuses the game a_ left on the map, and starts a new one only when a_ did not get that
        // far.
        if (GameState2.screenState != 7) {
            Player.newGame();
        }
        // through the south door of 307 (the player placed on it) to map 303
        GameState2.activeSprites[0].posX = 160 << 8;
        GameState2.activeSprites[0].posY = 356 << 8;
        Player.press(Player.FIRE);
        Player.waitUntil("map 303", new Player.Until() {
            public boolean done() {
                return GameState2.mapId == 303 && GameState2.screenState == 7;
            }
        });
        waitOnMap();
        GameState.points = 777;
        GameState.addResource(116, 2);
        // A third member makes the load restore a three-member party.
        GameState.party[2] = 2;
        int items = GameState.getResource(116), partner = GameState.party[1];
        walk(Player.RIGHT);
        int x = GameState2.activeSprites[0].posX, y = GameState2.activeSprites[0].posY;
        openSlots(1);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        assertTrue(GameState.hasSave(1));
        Player.press(Player.RIGHT_SOFT);
        Player.waitForScreen(20);
        Player.press(Player.RIGHT_SOFT);
        Player.waitForScreen(7);
        backToTitle();

        // continue: title item 2 -> slot 1 -> load (first option) -> confirm
        continueSlot(1);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        waitOnMap();
        assertRestored(303, x, y, 3, 777, items, partner);
        assertEquals(2, GameState.party[2]);

        // delete: slot 1 -> second option -> confirm
        backToTitle();
        continueSlot(1);
        Player.press(Player.RIGHT);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        // After the delete the slot screen (18) stays open.
        Player.frames(2);
        assertEquals(18, GameState2.screenState);
        // Both the shown flag and the stored record must be gone.
        assertFalse(GameState.slotSaved[1]);
        assertFalse(GameState.hasSave(1));
    }

    static void continueSlot(int slot) {
        // Each DOWN is followed by three frames so the title's menuState is updated before it is
        // checked against item 2.
        for (int i = 0; i < 10 && GameState2.menuState != 2; i++) {
            Player.press(Player.DOWN);
            Player.frames(3);
        }
        Player.press(Player.FIRE);
        Player.waitForScreen(18);
        moveCursor("selectedSlot", slot);
        assertTrue(GameState.slotSaved[slot]);
        Player.press(Player.FIRE);
    }
}
