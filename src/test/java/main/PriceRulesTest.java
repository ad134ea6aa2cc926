package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Rules under the shops, the bag and the forge: prices and money, equip requirements, forge recipes. */
@RunWith(MidletRunner.class)
public class PriceRulesTest {

    private static final int F = Player.FIRE, L = Player.LEFT, R = Player.RIGHT, BACK = Player.RIGHT_SOFT;

    /**
     * One new game per class. The tests share the hero, the bag and the money, so each test undoes
     * what would disturb the others.
     */
    private static boolean started;

    private static void onMap() {
        if (!started) {
            started = true;
            Player.newGame();
        }
        Player.waitForScreen(7);
    }

    /** The item shop's first ware (金疮药 144, buys for getItemBuyPrice, sells for getItemSellPrice) through the quantity picker. */
    @Test
    public void pickerMaximumFollowsMoneyAndStock() {
        onMap();
        int price = GameState.getItemBuyPrice(144), sold = GameState.getItemSellPrice(144);
        assertEquals(0, GameState.getResource(144));
        // At a price of 30, for example, 5000 buys 166 and leaves 20.
        GameState.points = 5000;
        ShopTest.talkTo(4, 14);
        assertEquals(144, cMIDlet.world.listIds[0]);
        // LEFT from 1 wraps to the maximum: money / price
        ShopTest.keys(new int[] { F, F, L, F, F });
        assertEquals(5000 / price, GameState.getResource(144));
        assertEquals(5000 % price, GameState.points);
        // not enough money for one: a message, nothing bought
        ShopTest.keys(new int[] { F });
        assertEquals(10, cMIDlet.world.shopMode);
        assertEquals(5000 % price, GameState.points);
        // selling: the maximum is the count owned
        ShopTest.keys(new int[] { BACK, R, F, F, L, F, F });
        assertEquals(0, GameState.getResource(144));
        assertEquals(5000 % price + 5000 / price * sold, GameState.points);
        assertEquals(2, cMIDlet.world.shopMode);
        // buying is never more than 99 at once
        GameState.points = 100000;
        ShopTest.keys(new int[] { L, F, F, L, F, F });
        assertEquals(99, GameState.getResource(144));
        assertEquals(100000 - 99 * price, GameState.points);
        Player.pressUntilScreen(BACK, 7);
    }

    /** equipFromInventory: a piece of another hero or above the hero's level stays in the bag; a new piece swaps the old one back. */
    @Test
    public void equipNeedsHeroAndLevel() {
        onMap();
        // Emptying hero 0's first slot means the first successful equip sends nothing back to the
        // bag.
        GameState.heroEquipment[0][0] = -1;
        GameState.addResource(7, 1); // 木杖: hero 2's
        // The piece just added is the last entry of bag page 0.
        assertFalse(GameState.equipFromInventory(0, GameState.getBagEntries(0) - 1));
        assertEquals(1, GameState.getResource(7));
        assertTrue(GameState.equipFromInventory(1, GameState.getBagEntries(0) - 1));
        assertEquals(7, GameState.heroEquipment[1][0]);
        GameState.addResource(49, 1); // 屠龙剑: hero 1's, level 30
        int slot = GameState.getBagEntries(0) - 1;
        assertTrue(GameState.getLevelOf(0) < 30);
        assertFalse(GameState.equipFromInventory(0, slot));
        // The loop ends once hero 0 reaches level 30, the requirement of piece 49.
        GameState2.battleRunning = true; // no level-up messages
        while (GameState.getLevelOf(0) < 30) {
            GameState.addExp(0, GameState.getNextLevelExp(0));
        }
        GameState2.battleRunning = false;
        assertTrue(GameState.equipFromInventory(0, slot));
        assertEquals(49, GameState.heroEquipment[0][0]);
        // 铁剑 (any level) replaces it; 屠龙剑 goes back to the bag
        GameState.addResource(0, 1);
        assertTrue(GameState.equipFromInventory(0, GameState.getBagEntries(0) - 1));
        assertEquals(0, GameState.heroEquipment[0][0]);
        assertEquals(1, GameState.getResource(49));
        // The worn 铁剑 leaves the bag.
        assertEquals(0, GameState.getResource(0));
    }

    /** Forge recipe 0 (青锋剑 1): 铁剑 0 x1, 铜 100 x5 and 235 gold; short of any of them nothing is used. */
    @Test
    public void forgeRecipeNeedsMaterialsAndGold() {
        onMap();
        GameState.points = 1000;
        assertFalse(GameState.tryForge(0));
        GameState.addResource(0, 1);
        GameState.addResource(100, 4);
        assertFalse(GameState.tryForge(0));
        GameState.addResource(100, 1);
        // Every item is present and the gold is one short, so the three checks below show that a
        // failed forge uses nothing.
        GameState.points = 234;
        assertFalse(GameState.tryForge(0));
        assertEquals(1, GameState.getResource(0));
        assertEquals(5, GameState.getResource(100));
        assertEquals(234, GameState.points);
        GameState.points = 235;
        assertTrue(GameState.tryForge(0));
        assertEquals(0, GameState.getResource(0));
        assertEquals(0, GameState.getResource(100));
        // 235 - 235 leaves 0.
        assertEquals(0, GameState.points);
        assertEquals(1, GameState.getResource(1));
    }

    /** A party item (use limit 0: 148) used from the bag heals the heroes and is used up once. */
    @Test
    public void partyItemIsUsedOnce() {
        onMap();
        GameState.addResource(148, 3);
        int count = GameState.getResource(148);
        // The damage gives the heal room to show.
        GameState.damageHp(0, 40);
        int hp = GameState.getCurrentHp(0);
        assertTrue(GameState.useItem(0, 148));
        assertTrue(GameState.getCurrentHp(0) > hp);
        assertEquals(count - 1, GameState.getResource(148));
        GameState.removeResource(148, -1, -1); // off the bag of the shop tests
    }

    /** The bonus of set 1 (pieces 55 to 59, +100 HP) needs all five parts on the hero. */
    @Test
    public void setBonusNeedsAllFiveParts() {
        onMap();
        // The worn pieces are cloned first so they can be put back for the other tests.
        int[] worn = GameState.heroEquipment[0].clone();
        System.arraycopy(new int[] { 55, 56, 57, 58, 59 }, 0, GameState.heroEquipment[0], 0, 5);
        int whole = GameState.getMaxHp(0);
        GameState.heroEquipment[0][4] = -1; // piece 59 adds no HP of its own
        // Without piece 59 the set is broken, so the drop is exactly the 100 bonus.
        assertEquals(whole - 100, GameState.getMaxHp(0));
        System.arraycopy(worn, 0, GameState.heroEquipment[0], 0, 5);
    }
}
