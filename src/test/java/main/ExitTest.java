package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Title item 7 ends the game. MicroEmulator (started without --quit) does not System.exit on notifyDestroyed,
 * so the test sees the end: the loop stops and the MIDlet tells the emulator it is destroyed.
 */
@RunWith(MidletRunner.class)
public class ExitTest {

    /** Set by MIDlet.notifyDestroyed, which the game calls only after its loop has ended. */
    static boolean destroyed() {
        return ((Boolean) BootTest.get(MIDlet.class, cMIDlet.instance, "destroyed")).booleanValue();
    }

    /** FIRE on the current title item, until the loop has been told to end. */
    static void pick() {
        // At most 5 presses; stops pressing once the screen state drops to 0.
        for (int i = 0; i < 5 && GameState2.screenState > 0; i++) {
            Player.press(Player.FIRE);
        }
        Player.waitUntil("the MIDlet destroyed", new Player.Until() {
            public boolean done() {
                return destroyed();
            }
        });
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        Player.toTitle();
        // The run reaches the title with sound off.
        assertFalse(GameState2.soundOn);
        BootTest.titleKey(Player.UP); // wraps from the first item to the last, exit
        assertEquals(7, GameState2.menuState);
        assertFalse(destroyed());
        pick();
        // 0 is the screen state once the loop has ended.
        assertEquals(0, GameState2.screenState);
    }
}
