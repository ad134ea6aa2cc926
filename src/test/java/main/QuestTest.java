package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Quests on map 307: NPC A (slot 2, key 79) and NPC B (slot 3, key 80); rules of MapObjects. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    /** Stands the player just below the NPC in the slot and talks to it with FIRE until the dialog and its messages are over. */
    static void talkTo(int slot) {
        // Positions are fixed point with 8 fraction bits, so 8 << 8 places the player 8 units
        // below the NPC.
        Actor npc = GameState2.activeSprites[slot];
        Actor player = GameState2.activeSprites[0];
        player.posX = npc.posX;
        player.posY = npc.posY + (8 << 8);
        Player.frames(3);
        // Up to 20 presses until a dialog opens.
        for (int i = 0; i < 20 && !GameState2.dialogOpen; i++) {
            Player.press(Player.FIRE);
        }
        assertTrue("dialog with NPC " + slot, GameState2.dialogOpen);
        closeTexts();
    }

    static void closeTexts() {
        // At most 60 presses; the wait that follows also requires screen 7 back.
        for (int i = 0; i < 60 && (GameState2.dialogOpen || GameScreen.itemScreen.messagesQueued); i++) {
            Player.press(Player.FIRE);
        }
        Player.waitUntil("dialog and messages closed", new Player.Until() {
            public boolean done() {
                return !GameState2.dialogOpen && !GameScreen.itemScreen.messagesQueued && GameState2.screenState == 7;
            }
        });
    }

    @Test
    public void a_deliveryQuestsAreTakenAndHandedInAtTheNpcs() {
        // Only this test starts a game; b_ and c_ run in the game it leaves, which is why the
        // methods are ordered by name.
        Player.newGame();
        int level = GameState.getLevelOf(0);
        talkTo(2);                                    // A offers quest 1 (delivery): it can be handed in at once
        // States as these tests use them: 0 locked, 1 offered, 2 active, 3 completable, 4 handed
        // in.
        assertEquals(3, MapObjects.getState(1));
        assertEquals(0, MapObjects.getState(2));
        int potions = GameState.getResource(100);
        talkTo(3);                                    // B takes quest 1 and offers quest 2
        assertEquals(4, MapObjects.getState(1));
        assertEquals(1, MapObjects.getState(2));
        assertEquals(potions + 5, GameState.getResource(100));
        assertTrue("exp reward levels the hero up", GameState.getLevelOf(0) > level);
        talkTo(3);
        assertEquals(3, MapObjects.getState(2));
        int gold = GameState.points;
        talkTo(2);                                    // quest 2 handed in at A unlocks quest 3 there
        assertEquals(4, MapObjects.getState(2));
        assertEquals(gold + 200, GameState.points);
        // Key 79 now leads to quest 3, offered at A.
        assertEquals(3, MapObjects.findEntryByKey(79));
    }

    @Test
    public void b_collectQuestShowsInTheQuestLogAndConsumesItsItems() {
        MapObjects.init();
        // A quest's state sits at entries[quest * 6]: 6, 12 and 18 for quests 1 to 3.
        MapObjects.entries[6] = 4;                    // quests 1 and 2 done, quest 3 offered at A
        MapObjects.entries[12] = 4;
        MapObjects.entries[18] = 1;
        talkTo(2);
        assertEquals(2, MapObjects.getState(3));

        Player.pressUntilScreen(Player.KEY_9, 17);    // quest log by key 9
        assertEquals(5, GameState2.menuPage);
        assertEquals(1, cMIDlet.world.listIds.length);
        assertEquals(3, cMIDlet.world.listIds[0]);
        // Reads as held/required: 0 of the 10 items of 117.
        assertTrue(MapObjects.describe(3).endsWith(":0/10"));
        Player.pressUntilScreen(Player.RIGHT_SOFT, 7);

        GameState.addResource(117, 10);
        // The state becomes completable as soon as the items are held, without talking to anyone.
        assertEquals(3, MapObjects.getState(3));
        closeTexts();
        Player.pressUntilScreen(Player.RIGHT_SOFT, 17); // party menu, quest page (page 4)
        for (int i = 0; i < 4; i++) {
            Player.press(Player.RIGHT);
        }
        Player.press(Player.FIRE);
        assertEquals(5, GameState2.menuPage);
        assertEquals(3, cMIDlet.world.listIds[0]);
        Player.press(Player.RIGHT_SOFT);
        assertEquals(0, GameState2.menuPage);       // back to the party menu
        Player.pressUntilScreen(Player.RIGHT_SOFT, 7);

        int books = GameState.getResource(37);
        talkTo(2);
        assertEquals(4, MapObjects.getState(3));
        assertEquals(0, GameState.getResource(117));
        assertEquals(books + 1, GameState.getResource(37));   // reward item of quest 3
    }

    @Test
    public void c_questStateRules() {
        MapObjects.init();
        // only available quests are offered by key; quest 3 shares key 79 but is locked
        assertEquals(1, MapObjects.findEntryByKey(79));
        // Nothing keyed 80 is offered right after init.
        assertEquals(-1, MapObjects.findEntryByKey(80));
        // delivery quest handed in: gold, items and the unlocked follow-up
        int gold = GameState.points;
        int items = GameState.getResource(102);
        MapObjects.handIn(2);
        assertEquals(4, MapObjects.getState(2));
        assertEquals(gold + 200, GameState.points);
        assertEquals(items + 5, GameState.getResource(102));
        assertEquals(1, MapObjects.getState(3));
        // collect quest: active until the items are there, completable while they stay
        MapObjects.setState(3, 2);
        MapObjects.setState(4, 2);
        // All of 117 is removed, so the count starts at 0 whatever a_ and b_ left; 9 is then one
        // short of 10.
        GameState.removeResource(117, GameState.getResource(117), -1);
        GameState.addResource(117, 9);
        assertEquals(2, MapObjects.getState(3));
        GameState.addResource(117, 3);
        GameState.addResource(118, 10);
        assertEquals(3, MapObjects.getState(3));
        assertEquals(3, MapObjects.getState(4));
        assertEquals(3, MapObjects.findDoneEntry(79));
        assertEquals(-1, MapObjects.findActiveEntry(79));
        // handing in consumes exactly the required count; a completable quest whose items went is active again
        GameState.removeResource(118, 1, -1);
        MapObjects.handIn(3);
        assertEquals(4, MapObjects.getState(3));
        // 12 held, 10 consumed, 2 left.
        assertEquals(2, GameState.getResource(117));
        assertEquals(2, MapObjects.getState(4));
    }
}
