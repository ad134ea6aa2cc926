package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.PaymentService;

/** The in-game main menu (left soft key on the map): its six paid items go through RewardShop and the billing stand-in. */
@RunWith(MidletRunner.class)
public class MenuTest {

    /** Resources the six items would grant: 金丹 157, materials 100..105 and the three sets. */
    private static final int[] REWARDS = { 157, 100, 101, 102, 103, 104, 105, 65, 69, 80, 84, 95, 99 };

    /**
     * Set by whichever test runs first, so Player.newGame runs only once per class and the other
     * test takes the game as the last one left it.
     */
    private static boolean started;

    private static int rewardsOwned() {
        int n = 0;
        for (int i = 0; i < REWARDS.length; i++) {
            n += GameState.getResource(REWARDS[i]);
        }
        return n;
    }

    /** The game runs once per class: the first test starts it; each test opens the menu from the map, cursor on entry 0. */
    private static void openMenu() {
        if (!started) {
            started = true;
            Player.newGame();
        }
        Player.waitForScreen(7);
        Player.pressUntilScreen(Player.LEFT_SOFT, 20);
    }

    /** FIRE on the entry under the cursor, then the cursor to the next entry; the shop asks the billing and closes. */
    private static void buy() {
        Player.press(Player.FIRE);
        Player.waitUntil("the purchase to end", new Player.Until() {
            public boolean done() {
                return !RewardShop.active;
            }
        });
        Player.frames(2);
        // Each purchase must end back on screen 20, the main menu, before the cursor moves on.
        assertEquals(20, GameState2.screenState);
        // DOWN after every purchase, so six calls in a row walk entries 0 to 5 in order.
        Player.press(Player.DOWN);
    }

    @Test
    public void unpaidItemsGrantNothing() {
        openMenu();
        int points = GameState.points, owned = rewardsOwned();
        for (int entry = 0; entry < 6; entry++) {
            buy();
        }
        assertEquals(points, GameState.points);
        assertEquals(owned, rewardsOwned());
        // RIGHT_SOFT returns to the map (screen 7), and no story may have started.
        Player.pressUntilScreen(Player.RIGHT_SOFT, 7);
        assertFalse(GameState2.storyPlaying);
    }

    @Test
    public void paidItemsGrantTheirRewards() {
        openMenu();
        int points = GameState.points, pills = GameState.getResource(157);
        // Paid billing stays on only inside the try, so the finally turns it off even when an
        // assertion fails.
        PaymentService.setPaid(true);
        try {
            buy();
            assertEquals(points + 20000, GameState.points);
            buy();
            assertEquals(pills + 50, GameState.getResource(157));
            buy();
            for (int i = 100; i <= 105; i++) {
                assertEquals(30, GameState.getResource(i));
            }
            buy();
            buy();
            buy();
            for (int i = 0; i < 5; i++) {
                assertEquals(1, GameState.getResource(65 + i));
                assertEquals(1, GameState.getResource(80 + i));
                assertEquals(1, GameState.getResource(95 + i));
            }
            // The total is 20000 from entry 0 plus 5000 more from the later entries.
            assertEquals(points + 20000 + 5 * 1000, GameState.points);
        } finally {
            PaymentService.setPaid(false);
        }
        Player.pressUntilScreen(Player.RIGHT_SOFT, 7);
    }
}
