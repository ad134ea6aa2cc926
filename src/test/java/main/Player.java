package main;

import static org.junit.Assert.fail;

/**
 * Plays the running game as a person does: key codes into GameCanvas, and time for the game's own
 * loop (one frame every 80 ms or more) to run.
 */
final class Player {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_7 = '7', KEY_9 = '9';

    interface Until {
        boolean done();
    }

    static void frames(int n) {
        try {
            Thread.sleep(n * 100L);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a key for at least the given frames after the loop has seen it, then releases it once the loop has seen that too. */
    static void hold(int keyCode, int frames) {
        int mask = GameScreen.popupActive ? 0 : GameScreen.keyToMask(keyCode);
        cMIDlet.canvas.keyPressed(keyCode);
        seen(mask, mask);
        frames(frames);
        cMIDlet.canvas.keyReleased(keyCode);
        seen(mask, 0);
    }

    /** One press that the game reads exactly once (keys are read once a frame). */
    static void press(int keyCode) {
        hold(keyCode, 0);
    }

    private static void seen(int mask, int state) {
        for (int i = 0; i < 300 && (GameState2.keyMask & mask) != state; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void waitUntil(String what, Until until) {
        for (int i = 0; i < 600; i++) {
            if (until.done()) {
                return;
            }
            frames(1);
        }
        fail("timed out waiting for " + what + " (screenState " + GameState2.screenState + ")");
    }

    static void waitForScreen(final int screen) {
        waitUntil("screen " + screen, new Until() {
            public boolean done() {
                return GameState2.screenState == screen;
            }
        });
    }

    /** Presses a key until the game shows the screen. */
    static void pressUntilScreen(int keyCode, final int screen) {
        for (int i = 0; i < 60 && GameState2.screenState != screen; i++) {
            press(keyCode);
        }
        waitForScreen(screen);
    }

    /** Logo, the sound question (answered no) and loading, up to the title menu. */
    static void toTitle() {
        waitForScreen(8);
        press(RIGHT_SOFT);
        waitForScreen(5);
        frames(5);
    }

    /** From the title: new game in the first slot, through the prologue, onto map 307. */
    static void newGame() {
        toTitle();
        press(FIRE);
        waitForScreen(18);
        press(FIRE);
        press(FIRE);
        waitForScreen(4);
        pressUntilScreen(FIRE, 7);
        waitUntil("the player on the map", new Until() {
            public boolean done() {
                return GameState2.activeSprites != null && GameState2.activeSprites[0] != null && !GameState2.inMenu;
            }
        });
    }
}
