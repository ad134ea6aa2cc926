package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Story opcodes run through ScriptRunner.runScript, one call per frame, on map 307 with the game loop
 * paused (GameState2.suspended, as when the phone hides the game). Row: op, a1..a5, group size, status.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptOpcodeTest {

    /**
     * Cursor 0 starts at the first row. Each frame() then advances the story by one runScript
     * call.
     */
    static void start(int[][] story) {
        GameState2.itemTable = story;
        GameState2.itemCursor = 0;
        GameState2.storyPlaying = true;
    }

    static void frame() {
        GameScreen.scriptRunner.runScript();
    }

    @Test
    public void a_groupRowsFinishTogetherAndAWaitHoldsItsGroup() {
        // This test starts the game and leaves the loop suspended. The b test runs after it by
        // name order and relies on both.
        Player.newGame();
        GameState2.suspended = true;
        Player.frames(3);
        int items = GameState.getResource(116);
        int[][] story = {
            { 44, 116, 3, 0, 0, 0, 3, 0 },   // add item 116 x3
            { 10, 1, 0, 0, 0, 0, 3, 0 },     // hide actor 1
            { 18, 1, 0, 0, 0, 0, 3, 0 },     // progress of this map (307) = 1
            { 35, 2, 0, 0, 0, 0, 2, 0 },     // wait 2 frames
            { 45, 116, 2, 0, 0, 0, 2, 0 },   // remove item 116 x2
            { 18, 2, 307, 0, 0, 0, 1, 0 },   // progress of key 307 = 2
        };
        start(story);
        frame();
        // The whole first group (group size 3) runs in one frame. Status 99 marks each finished
        // row, and the cursor moves to row 3.
        assertEquals(3, GameState2.itemCursor);
        for (int row = 0; row < 3; row++) {
            assertEquals(99, story[row][7]);
        }
        assertEquals(items + 3, GameState.getResource(116));
        assertFalse(GameState2.activeSprites[1].flags[3]);
        // Going by these asserts, the key reads as progress × 10000 + map: progress 1 on 307 gives
        // 10307, and progress 2 gives 20307 below.
        assertEquals(10307, GameState.getProgressKey());

        frame();                                   // the remove finishes, the wait holds the group
        assertEquals(99, story[4][7]);
        // Status 1 marks a row still running. The finished remove waits for it before the group
        // moves on.
        assertEquals(1, story[3][7]);
        assertEquals(items + 1, GameState.getResource(116));
        frame();
        frame();                                   // the wait ends on its 3rd frame; its group moves on the next
        assertEquals(99, story[3][7]);
        assertEquals(3, GameState2.itemCursor);
        frame();
        assertEquals(5, GameState2.itemCursor);

        frame();                                   // last row: the story stops
        assertEquals(20307, GameState.getProgressKey());
        assertNull(GameState2.itemTable);
        assertFalse(GameState2.storyPlaying);
        // Puts back the hidden actor and the map progress so later tests find map 307 as it was.
        GameState2.activeSprites[1].flags[3] = true;
        GameState.setProgress(307, 0);
    }

    @Test
    public void b_keyPromptTakesOnlyItsKeyThenTheGateOpens() {
        int fire = GameScreen.keyToMask(Player.FIRE);
        int[][] story = {
            { 33, 7, 0, 0, 0, 0, 1, 0 },     // lock to key 7 (5 / fire) and wait for it
            { 33, 0, 0, 0, 0, 0, 1, 0 },     // unlock
            { 2, 303, 2, 0, 0, 0, 1, 0 },    // gate: map 303, arriving at its door 2
        };
        start(story);
        frame();
        assertEquals(1, story[0][7]);
        assertEquals(16416, GameScreen.lockFlags);

        GameState2.newKeys = GameScreen.keyToMask(Player.LEFT);
        // LEFT is not key 7, so the prompt must keep waiting on the next frame.
        assertFalse(GameScreen.isKeyPressed(GameState2.newKeys));
        frame();
        assertEquals(1, story[0][7]);
        assertEquals(GameStrings.gameTerms[82] + "5键", GameScreen.itemScreen.messages[0]);

        GameState2.newKeys = fire;
        frame();
        assertEquals(99, story[0][7]);
        GameState2.newKeys = 0;
        frame();
        assertEquals(1, GameState2.itemCursor);
        frame();                                   // the unlock finishes at once
        assertEquals(0, GameScreen.lockFlags);
        assertEquals(2, GameState2.itemCursor);

        frame();
        assertNull(GameState2.itemTable);
        assertEquals(2, GameState2.screenState);
        assertEquals(303, GameState2.mapId);
        assertEquals(2, GameState2.entryGateId);
        // While suspended, the loop runs no frames, so the map change asked for by the gate would
        // never load.
        GameState2.suspended = false;               // the loop loads map 303
        Player.waitUntil("map 303", new Player.Until() {
            public boolean done() {
                return GameState2.screenState == 7 && GameState2.activeSprites[0] != null && !GameState2.storyPlaying;
            }
        });
        assertEquals(303, GameState.getProgressKey());
    }
}
