package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Jobs on the map (issue 8), played with keys on map 307 from a new game: walking, talking, the
 * ledge, the mount, doors and the trigger zone (last: it starts the story of 307).
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    /**
     * One new game serves all tests; later ones only move the player.
     */
    private static boolean started;

    private static Actor player() {
        return GameState2.activeSprites[0];
    }

    /** The game started once from the title onto map 307; the player put down at x,y (feet, px). */
    private static Actor on307(int x, int y) {
        if (!started) {
            Player.newGame();
            started = true;
        }
        Actor p = player();
        p.posX = x << 8;
        p.posY = y << 8;
        // A few frames let the camera and the player's state follow the moved position.
        Player.frames(5);
        return p;
    }

    /** Waits for the player to take the state (keys are read once a frame), then checks where it is (x -1: anywhere). */
    private static void assertAt(final Actor p, int x, int y, final int state) {
        Player.waitUntil("state " + state, new Player.Until() {
            public boolean done() {
                return p.state == state;
            }
        });
        // x -1 skips the x check.
        if (x >= 0) {
            assertEquals("x", x, p.posX >> 8);
        }
        assertEquals("y", y, p.posY >> 8);
        assertEquals("state", state, p.state);
    }

    @Test
    public void a_walkingStopsAtWallsAndTheCameraFollowsInsideTheMap() {
        Actor p = on307(160, 200);
        // The camera centres the player in the 240 px view: 160 - 120 = 40.
        assertEquals(40, GameState2.cameraX);
        // right into the east wall (column 19 from x 304); the camera stops at the map's right edge (320 - 240)
        Player.hold(Player.RIGHT, 25);
        // One pixel before x 304, less the half width 6: x 297.
        assertAt(p, 304 - 1 - 6, 200, 3);
        assertEquals(80, GameState2.cameraX);
        // up into the north wall (row 0 ends at y 15; the feet are 8 px below the head)
        Player.hold(Player.UP, 25);
        assertAt(p, 297, 16 + 8, 0);
        assertEquals(0, GameState2.cameraY);
        // down: the diagonal cutting the south-east corner (tile 18,22, rising to the east) stops the feet
        // 16 px above the south wall (row 23 from y 368); the camera stops at the map's bottom (384 - 320)
        Player.hold(Player.DOWN, 45);
        // 368 - 1 - 16 = 351.
        assertAt(p, 297, 368 - 1 - 16, 1);
        assertEquals(64, GameState2.cameraY);
        // west, down the diagonal back onto the floor by the wall
        Player.hold(Player.LEFT, 3);
        assertAt(p, -1, 368 - 1, 2);
        assertTrue(p.posX >> 8 < 288 - 6);
    }

    @Test
    public void b_talkingToTheElderPagesTheDialogAndGivesAnItem() {
        on307(40, 70);
        int had = GameState.getResource(116);
        Player.hold(Player.UP, 3);
        Player.press(Player.FIRE);
        Player.waitUntil("the dialog", new Player.Until() {
            public boolean done() {
                return GameState2.dialogOpen;
            }
        });
        int pages = 0;
        // At most 10 presses, so a dialog that never closes ends the loop and fails the asserts
        // below.
        while (GameState2.dialogOpen && pages < 10) {
            Player.press(Player.FIRE);
            pages++;
        }
        Player.frames(5);
        assertFalse(GameState2.dialogOpen);
        assertTrue("more than one page", pages > 1);
        // story 27: the elder plays state 2 and hands over one of item 116
        assertEquals(had + 1, GameState.getResource(116));
        assertEquals(2, GameState2.activeSprites[1].state);
    }

    @Test
    public void c_theLedgeJumpsThePlayerDown() {
        // walking down onto the ledge (x 32..64, y 192..200) from 180: the step to 196 meets it
        final Actor p = on307(48, 180);
        Player.keyDown(Player.DOWN);
        Player.waitUntil("the jump", new Player.Until() {
            public boolean done() {
                return p.state == 24;
            }
        });
        cMIDlet.canvas.keyReleased(Player.DOWN);
        // 17 frames of 8 px down, then standing facing down
        assertAt(p, 48, 196 + 136, 1);
        assertTrue(p.solid);
    }

    @Test
    public void d_mountFliesOverWallsAndDismountsOnlyOnFreeGround() {
        final Actor p = on307(160, 200);
        // the mount is free while the level unlock has not been bought (a fresh install)
        boolean unlocked = GameState.paused, mountBought = GameState.inBattle;
        GameState.paused = false;
        Player.press(Player.KEY_7);
        assertAt(p, 160, 200, 11);
        assertTrue(GameState.mounted);
        assertFalse(p.solid);
        // mounted: over the ledge (no jump) and through the west wall up to the map's edge
        Player.hold(Player.LEFT, 20);
        assertAt(p, 6, 200, 11);
        // no dismount inside the wall: a message, still mounted
        Player.press(Player.KEY_7);
        assertTrue(GameScreen.itemScreen.messagesQueued);
        assertTrue(GameState.mounted);
        for (int i = 0; i < 5 && GameScreen.itemScreen.messagesQueued; i++) {
            Player.press(Player.FIRE);
        }
        assertFalse(GameScreen.itemScreen.messagesQueued);
        // back out onto free ground (the wall column ends at x 16)
        Player.keyDown(Player.RIGHT);
        // Waits at most 30 s for the player to be out of the wall.
        for (long end = System.currentTimeMillis() + 30000; p.posX >> 8 < 100 && System.currentTimeMillis() < end;) {
            Thread.yield(); // frames may follow each other with no pause: release as soon as it is out
        }
        cMIDlet.canvas.keyReleased(Player.RIGHT);
        assertAt(p, -1, 200, 12);
        // Short of the east wall: x below 296.
        assertTrue(p.posX >> 8 < 304 - 6 - 2);
        Player.press(Player.KEY_7);
        assertFalse(GameState.mounted);
        assertTrue(p.solid);
        assertEquals(3, p.state);
        // with all levels bought but not the mount, key 7 offers the mount for sale; unpaid, nothing changes
        GameState.paused = true;
        GameState.inBattle = false;
        try {
            Player.press(Player.KEY_7);
            Player.frames(5);
            assertEquals(3, p.state);
            assertFalse(GameState.mounted);
        } finally {
            GameState.paused = unlocked;
            GameState.inBattle = mountBought;
        }
    }

    @Test
    public void e_doorsLeadTo303AndBackAndTheZoneStartsTheStory() {
        on307(160, 300);
        // the door of 307 (type 8) opens on 5/fire when the player stands on it
        Player.hold(Player.DOWN, 10);
        Player.press(Player.FIRE);
        waitForMap(303);
        // arrival at door 2 of 303 (type 9): below it, facing down
        assertAt(player(), 160, 32 + 13, 1);
        // walking into it (no key) leads back to door 1 of 307, facing up
        Player.hold(Player.UP, 4);
        waitForMap(307);
        assertAt(player(), 160, 360, 0);
        // pendingAction holds the map just entered, 307.
        assertEquals(307, GameState.pendingAction);
        // the trigger zone sets the progress of 307 to 1 and reopens 307 with its story
        on307(272, 250);
        Player.hold(Player.DOWN, 5);
        Player.waitUntil("the story of 307", new Player.Until() {
            public boolean done() {
                return GameState2.screenState == 7 && GameState2.storyPlaying;
            }
        });
        assertEquals(307, GameState2.mapId);
        // After the zone, pendingAction holds the story id 10307.
        assertEquals(10307, GameState.pendingAction);
    }

    private static void waitForMap(final int map) {
        Player.waitUntil("map " + map, new Player.Until() {
            public boolean done() {
                return GameState2.mapId == map && GameState2.screenState == 7 && player() != null;
            }
        });
        // A few frames after arrival so the player's state has settled.
        Player.frames(5);
    }
}
