/*
 * Plays the party menu and map 307's NPC screens with simulated key presses, then checks the state
 * each action should change: gold, bag counts, equipment, skill levels and cultivation realm. All
 * tests share one running game, since the static started flag lets only the first onMap call start
 * a new game. Every test begins with onMap, which closes any menu a failed test left open, waits
 * for the map screen (state 7) and resets gold to 5000. Tests reach their screens through openPage
 * or talkTo, act through keys, and end with backToMap.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The party menu (right soft key on the map) and the NPC shops of map 307, played with keys. */
@RunWith(MidletRunner.class)
public class ShopTest {

    private static final int F = Player.FIRE, BACK = Player.RIGHT_SOFT, D = Player.DOWN, R = Player.RIGHT;

    /**
     * Static, so it stays true for the rest of this class and later tests reuse the running game.
     */
    private static boolean started;

    /** The game runs once per class: the first test starts it; each test begins on the map with 5000 gold. */
    private static void onMap() {
        if (!started) {
            started = true;
            Player.newGame();
        }
        // At most 10 BACK presses, so a screen that never returns to 7 cannot loop forever;
        // waitForScreen then waits for the map itself.
        for (int i = 0; i < 10 && GameState2.screenState != 7; i++) {
            Player.press(BACK); // a failed test may have left a menu open
        }
        Player.waitForScreen(7);
        // Resetting gold here lets every price assertion start from 5000.
        GameState.points = 5000;
    }

    /** Keys in order, then FIRE until the queued messages are read. */
    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            Player.press(codes[i]);
        }
        // FIRE is pressed at most 30 times; if messages are still queued after that, the assertion
        // below fails the test.
        for (int i = 0; i < 30 && GameScreen.itemScreen.messagesQueued; i++) {
            Player.press(F);
        }
        assertFalse(GameScreen.itemScreen.messagesQueued);
    }

    /** Party menu page (0 status, 1 bag, 2 skills, 3 equipment) from the map. */
    private static void openPage(int page) {
        // Screen 17 opens on menuPage 0, the page list; choosing page p leaves menuPage at p + 1,
        // so page 2 takes two DOWN presses and ends on menuPage 3.
        Player.pressUntilScreen(BACK, 17);
        assertEquals(0, GameState2.menuPage);
        for (int i = 0; i < page; i++) {
            Player.press(D);
        }
        Player.press(F);
        assertEquals(page + 1, GameState2.menuPage);
    }

    private static void backToMap() {
        Player.pressUntilScreen(BACK, 7);
    }

    /** The player is placed just below the NPC of the slot; FIRE opens its screen. */
    static void talkTo(int slot, int screen) {
        Actor npc = GameState2.activeSprites[slot], player = GameState2.activeSprites[0];
        player.posX = npc.posX;
        // The NPC's bottom bound minus the player's top bound gives the pixel gap, and shifting it
        // left by 8 puts it in the units posY uses.
        player.posY = npc.posY + (npc.bounds[3] - player.bounds[1] << 8);
        // Three frames let the game take in the new position before FIRE is pressed.
        Player.frames(3);
        Player.pressUntilScreen(F, screen);
    }

    @Test
    public void statusRaisesCultivation() {
        onMap();
        GameState.addResource(157, 10);
        int level = GameState.realm, pills = GameState.getResource(157), hp = GameState.getMaxHp(0);
        openPage(0);
        keys(new int[] { F, F, F });
        // Three FIRE presses reach confirmation state 10000, and one more FIRE confirms the
        // level-up.
        assertEquals(10000, GameState2.menuPage);
        keys(new int[] { F });
        assertEquals(level + 1, GameState.realm);
        assertTrue(GameState.getResource(157) < pills);
        assertTrue(GameState.getMaxHp(0) > hp);
        // without enough pills: a message, no new level
        GameState.removeResource(157, GameState.getResource(157), -1);
        keys(new int[] { F, F, F });
        assertEquals(level + 1, GameState.realm);
        // The failed attempt returns to menuPage 10 rather than to the confirmation state 10000.
        assertEquals(10, GameState2.menuPage);
        backToMap();
    }

    @Test
    public void bagEquipsUsesAndDiscards() {
        onMap();
        // Emptying hero 0's first equipment slot lets the sword be equipped from the bag.
        GameState.heroEquipment[0][0] = -1;
        GameState.addResource(21, 1);
        GameState.addResource(0, 1); // the last piece in the bag
        GameState.addResource(144, 5);
        int swords = GameState.getResource(0), potions = GameState.getResource(144);
        openPage(1);
        Player.press(F);
        // The cursor starts on the first entry, so entries - 1 RIGHT presses move it to the last
        // entry, where the sword was added.
        for (int i = 1; i < GameState.getBagEntries(0); i++) {
            Player.press(R);
        }
        keys(new int[] { F, F, F });
        assertEquals(2000000, GameState2.menuPage);
        keys(new int[] { F });
        assertEquals(0, GameState.heroEquipment[0][0]);
        assertEquals(swords - 1, GameState.getResource(0));
        // consumables: use one on the hurt hero, then discard two
        GameState.damageHp(0, 40);
        int hp = GameState.getCurrentHp(0);
        keys(new int[] { BACK, R, F, F, F, F });
        assertTrue(GameState.getCurrentHp(0) > hp);
        assertEquals(potions - 1, GameState.getResource(144));
        // One potion was used above and two are discarded here, so the total falls by 3.
        keys(new int[] { BACK, BACK, F, D, F, R, F, F });
        assertEquals(potions - 3, GameState.getResource(144));
        backToMap();
    }

    @Test
    public void skillUpgradeCostsGold() {
        onMap();
        // The level and price are read before the upgrade, so the expected gold afterwards is 5000
        // - price.
        int level = GameState.getSkillLevel(0, 0), price = GameState.calcSkillUpgradeCost(level, GameState.getSkillId(0, 0));
        openPage(2);
        keys(new int[] { F, F });
        assertEquals(level + 1, GameState.getSkillLevel(0, 0));
        assertEquals(5000 - price, GameState.points);
        // without the gold: a message, the level stays
        GameState.points = 0;
        keys(new int[] { F, F });
        assertEquals(level + 1, GameState.getSkillLevel(0, 0));
        // Failing leaves the skills page open, which is page 2, shown as menuPage 3.
        assertEquals(3, GameState2.menuPage);
        backToMap();
    }

    @Test
    public void equipmentTakesOffAndPutsOn() {
        onMap();
        GameState.addResource(0, 1);
        // Equips the piece just added, at the last bag index, so the test starts with something
        // worn.
        assertTrue(GameState.equipFromInventory(0, GameState.getBagEntries(0) - 1));
        int piece = GameState.heroEquipment[0][0], owned = GameState.getResource(piece);
        openPage(3);
        keys(new int[] { F, F, D, F });
        assertEquals(-1, GameState.heroEquipment[0][0]);
        // Taking the piece off puts it back in the bag.
        assertEquals(owned + 1, GameState.getResource(piece));
        int bag = GameState.getBagEntries(0);
        keys(new int[] { F, F, F, F, F });
        assertTrue(GameState.heroEquipment[0][0] >= 0);
        // Putting a piece back on takes one entry out of the bag.
        assertEquals(bag - 1, GameState.getBagEntries(0));
        backToMap();
    }

    @Test
    public void itemShopBuysAndSells() {
        onMap();
        // The NPC in slot 4 opens screen 14 in shopMode 1.
        talkTo(4, 14);
        assertEquals(1, cMIDlet.world.shopMode);
        int owned = GameState.getResource(144), price = GameState.getItemBuyPrice(144);
        keys(new int[] { F, F, F, F });
        assertEquals(owned + 1, GameState.getResource(144));
        assertEquals(5000 - price, GameState.points);
        keys(new int[] { BACK, R, F, F, F, F });
        assertEquals(owned, GameState.getResource(144));
        // Selling returns getItemSellPrice, which need not equal the buy price.
        assertEquals(5000 - price + GameState.getItemSellPrice(144), GameState.points);
        backToMap();
    }

    @Test
    public void equipmentShopBuys() {
        onMap();
        talkTo(5, 14);
        int owned = GameState.getResource(0);
        keys(new int[] { F, F, F, F });
        assertEquals(owned + 1, GameState.getResource(0));
        assertEquals(5000 - GameState.getItemBuyPrice(0), GameState.points);
        backToMap();
    }

    @Test
    public void forgeMakesTheFirstRecipe() {
        onMap();
        GameState.addResource(0, 1);
        GameState.addResource(100, 5);
        int made = GameState.getResource(1);
        talkTo(6, 14);
        // The NPC in slot 6 opens the same screen 14, but in shopMode 3.
        assertEquals(3, cMIDlet.world.shopMode);
        keys(new int[] { F, F, F, F });
        assertEquals(made + 1, GameState.getResource(1));
        assertEquals(0, GameState.getResource(100));
        // The first recipe leaves none of item 100 and costs 235 gold.
        assertEquals(5000 - 235, GameState.points);
        backToMap();
    }

    @Test
    public void skillBookLearnsSkill() {
        onMap();
        int count = GameState.getSkillCount(0);
        // The NPC in slot 8 opens screen 21, which is not the shop screen.
        talkTo(8, 21);
        keys(new int[] { F }); // without the book (剑气纵横秘籍 128) nothing is learned
        assertEquals(count, GameState.getSkillCount(0));
        GameState.addResource(128, 1);
        keys(new int[] { F });
        assertEquals(count + 1, GameState.getSkillCount(0));
        assertEquals(0, GameState.getResource(128));
        backToMap();
    }
}
