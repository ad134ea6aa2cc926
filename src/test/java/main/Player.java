package main;

import static org.junit.Assert.fail;

/**
 * Plays the running game as a person does: key codes into GameCanvas, and time for the game's own
 * loop (one frame every 80 ms or more) to run.
 */
final class Player {
    /**
     * Key codes as GameCanvas.keyPressed receives them; the digit keys use their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_7 = '7', KEY_9 = '9';

    interface Until {
        boolean done();
    }

    static void frames(int n) {
        try {
            // Sleeps 100 ms per frame. A frame may take longer, so callers that need an effect
            // wait for it with waitUntil.
            Thread.sleep(n * 100L);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a key for at least the given frames after the loop has read it, then releases it once the loop has read that too. */
    static void hold(int keyCode, int frames) {
        // With a popup shown the mask is 0, so both waits pass at once; the key still goes down
        // and up.
        final int mask = GameScreen.popupActive ? 0 : GameScreen.keyToMask(keyCode);
        keyDown(keyCode);
        waitUntil("a frame to read the key", new Until() {
            public boolean done() {
                return (GameState2.heldKeys & mask) == mask || GameState2.keyState == 0; // 0: cleared by the game
            }
        });
        frames(frames);
        cMIDlet.canvas.keyReleased(keyCode);
        waitUntil("a frame to read the release", new Until() {
            public boolean done() {
                return (GameState2.heldKeys & mask) == 0;
            }
        });
    }

    /** Puts a key down once the game takes keys again (a key pressed while GameState2.inputLock > 0 is dropped). */
    static void keyDown(int keyCode) {
        waitUntil("input unlocked", new Until() {
            public boolean done() {
                return GameState2.inputLock == 0;
            }
        });
        cMIDlet.canvas.keyPressed(keyCode);
    }

    /** One press that the game reads once (keys are read once a frame). */
    static void press(int keyCode) {
        // No extra frames: the key is released as soon as a frame has read it.
        hold(keyCode, 0);
    }

    /**
     * Presses until the press has its effect: a key that lands between render's newKeys and heldKeys lines is never
     * seen as new (pressing again is safe: the frame that took the key has ended before the effect is checked).
     */
    static void pressUntil(int keyCode, Until effect) {
        // Three tries, then the test fails and reports the screen state.
        for (int n = 0; n < 3; n++) {
            press(keyCode);
            if (effect.done()) {
                return;
            }
        }
        fail("key " + keyCode + " had no effect (screenState " + GameState2.screenState + ")");
    }

    static void waitUntil(String what, Until until) {
        // 600 checks at 100 ms each allow about a minute before failing.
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
        // At most 60 presses. waitForScreen then still allows a slow transition to finish.
        for (int i = 0; i < 60 && GameState2.screenState != screen; i++) {
            press(keyCode);
        }
        waitForScreen(screen);
    }

    /** Logo, the sound question (answered no) and loading, up to the title menu. */
    static void toTitle() {
        waitForScreen(8);
        // Screen 8 is the sound question, and RIGHT_SOFT answers it with no.
        pressUntil(RIGHT_SOFT, new Until() {
            public boolean done() {
                return GameState2.screenState != 8;
            }
        });
        waitForScreen(5);
        // Five frames pass before the first key on the title.
        frames(5);
    }

    /** From the title: new game in the first slot, through the prologue, onto map 307. */
    static void newGame() {
        toTitle();
        // Each FIRE repeats until its next screen shows: 18, then 4, then 7.
        pressUntilScreen(FIRE, 18);
        pressUntilScreen(FIRE, 4);
        pressUntilScreen(FIRE, 7);
        waitUntil("the player on the map", new Until() {
            public boolean done() {
                // Both null checks come before the story flag, because activeSprites may still be
                // empty when screen 7 first shows.
                return GameState2.activeSprites != null && GameState2.activeSprites[0] != null && !GameState2.storyPlaying;
            }
        });
    }
}
