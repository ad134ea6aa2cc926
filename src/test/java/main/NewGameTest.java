/*
 * Starts a new game from the title through the slot and prologue screens, then checks the fresh
 * party, its stats and gold, and where the player sprite stands on map 307 against that map's
 * data.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class NewGameTest {

    /** Title -> empty slot -> confirm -> prologue -> map 307: a fresh party, full HP, the player where the map data puts it. */
    @Test
    public void newGameEntersMap307() {
        Player.newGame();
        assertEquals(307, GameState2.mapId);
        assertEquals(7, GameState2.screenState);
        // Only hero 0 is in the party; -1 marks an empty slot.
        assertArrayEquals(new int[] { 0, -1, -1 }, GameState.party);
        // All three heroes are checked, not just party members: each starts at level 1 with full
        // HP and MP.
        for (int hero = 0; hero < 3; hero++) {
            assertEquals(1, GameState.getLevelOf(hero));
            assertTrue(GameState.getCurrentHp(hero) > 0);
            assertEquals(GameState.getMaxHp(hero), GameState.getCurrentHp(hero));
            assertEquals(GameState.getMaxMp(hero), GameState.getCurrentMp(hero));
        }
        assertEquals(4, GameState.getSkillCount(0));
        assertEquals(0, GameState.points);
        // The player's sprite record begins at spriteStart[0]; offsets 7 and 8 hold its
        // coordinates, which the actor stores shifted left by 8 bits (160 becomes 40960).
        int record = GameState2.spriteStart[0];
        assertEquals(0, GameState2.spriteData[record]);
        assertEquals(GameState2.spriteData[record + 7] << 8, GameState2.activeSprites[0].posX);
        assertEquals(GameState2.spriteData[record + 8] << 8, GameState2.activeSprites[0].posY);
        assertEquals(GameState2.spriteData[record + 1], GameState2.activeSprites[0].state);
    }
}
