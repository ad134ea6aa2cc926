/*
 * Plays one running game through boot, the title carousel, the options, help and about pages, an
 * interruption and the in-game system menu. Each test starts where the previous one stopped, so
 * the name-ascending order fixed on the class is required. The tests read state from GameState2
 * statics and, for private fields, by reflection. The game runs on its own frames, so every step
 * presses keys until a Player.Until condition polling those fields holds.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Boot, title menu (carousel, options, help, about), pause/resume and the in-game system menu: one game, in order. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

    /** A field of o (or a static one of c), private ones too. */
    static Object get(Class<?> c, Object o, String name) {
        // Only fields declared by c itself are found, not inherited ones, and setAccessible lets
        // private ones be read. For a static field Field.get ignores o. A missing field or an
        // object of the wrong class becomes an IllegalStateException, so the test fails with the
        // cause attached.
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Instance fields are read from cMIDlet.world, so c must be its class unless the field is
     * static. Otherwise the call fails with IllegalStateException.
     */
    static Object get(Class<?> c, String name) {
        return get(c, cMIDlet.world, name);
    }

    static Player.Until is(final Class<?> c, final String field, final Object value) {
        return new Player.Until() {
            public boolean done() {
                // The match uses equals, so value must be boxed as the field's own type: an int
                // field never equals a Byte, which is why infoPage is checked with Byte.valueOf.
                return value.equals(get(c, field));
            }
        };
    }

    static Player.Until screen(int s) {
        return is(GameState2.class, "screenState", Integer.valueOf(s));
    }

    static int detailScroll() {
        // The cast fails unless the field is an int.
        return ((Integer) get(unnamed.TextPager.class, "detailScroll")).intValue();
    }

    static int menuPhase() {
        return ((Integer) get(GameScreen.class, "menuPhase")).intValue();
    }

    /** One key on the title; returns when the carousel has turned and stopped. */
    static void titleKey(int key) {
        // Recording the item first lets the press end as soon as the item changes or the carousel
        // starts turning. Waiting for menuPhase to return to 0 keeps the next key from landing
        // mid-turn.
        final int from = GameState2.menuState;
        Player.pressUntil(key, new Player.Until() {
            public boolean done() {
                return GameState2.menuState != from || menuPhase() != 0;
            }
        });
        Player.waitUntil("the carousel at rest", new Player.Until() {
            public boolean done() {
                return menuPhase() == 0;
            }
        });
    }

    static void titleItem(int item) {
        // The carousel wraps, so pressing DOWN reaches any item shown on it.
        while (GameState2.menuState != item) {
            titleKey(Player.DOWN);
        }
    }

    @Test
    public void a_bootShowsLogoSoundQuestionLoadingTitle() {
        StringBuffer seen = new StringBuffer();
        int last = -99;
        // Each pass sleeps 20 ms, so 3000 passes cap the wait at about a minute. A screen is
        // logged only when it differs from the last one, giving each screen once.
        for (int i = 0; i < 3000 && GameState2.screenState != 5; i++) {
            if (GameState2.screenState != last) {
                last = GameState2.screenState;
                seen.append(last).append(' ');
            }
            // The answer is pressed on every pass while screen 8 lasts, so a press lost between
            // frames is repeated.
            if (last == 8) {
                cMIDlet.canvas.keyPressed(Player.LEFT_SOFT); // yes: sound on
                Player.frames(2);
                cMIDlet.canvas.keyReleased(Player.LEFT_SOFT);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The final screen is appended even if the loop ran out, so a failure shows where boot
        // stopped.
        seen.append(GameState2.screenState);
        assertEquals("1 8 6 5", seen.toString());
        assertTrue(GameState2.soundOn);
        // The title opens on item 1.
        assertEquals(1, GameState2.menuState);
    }

    @Test
    public void b_titleCarouselScrollsAndWraps() {
        titleKey(Player.DOWN);
        assertEquals(2, GameState2.menuState);
        // LEFT turns back from 2 to 1, so the following UP starts at the first item.
        titleKey(Player.LEFT);
        titleKey(Player.UP);
        assertEquals(7, GameState2.menuState); // 1 wraps to the last item
        titleKey(Player.RIGHT);
        assertEquals(1, GameState2.menuState); // the last wraps to 1
        assertEquals(5, GameState2.screenState);
    }

    @Test
    public void c_titleOptionsToggleSound() {
        titleItem(4);
        // Item 4 opens page 2 on screen 11. Test a switched sound on, so FIRE turns it off and
        // LEFT_SOFT turns it on again.
        Player.pressUntil(Player.FIRE, screen(11));
        assertEquals(Byte.valueOf((byte) 2), get(GameScreen.class, "infoPage"));
        Player.pressUntil(Player.FIRE, is(GameState2.class, "soundOn", Boolean.FALSE));
        Player.pressUntil(Player.LEFT_SOFT, is(GameState2.class, "soundOn", Boolean.TRUE));
        Player.pressUntil(Player.RIGHT_SOFT, screen(5));
    }

    @Test
    public void d_titleHelpScrollsAndAboutShows() {
        titleItem(5);
        Player.pressUntil(Player.FIRE, screen(11));
        assertEquals(Byte.valueOf((byte) 3), get(GameScreen.class, "infoPage"));
        // The key stays held through the wait. Scrolling down makes detailScroll negative, and UP
        // brings it back toward 0.
        Player.keyDown(Player.DOWN);
        Player.waitUntil("the help text scrolled down", new Player.Until() {
            public boolean done() {
                return detailScroll() < 0;
            }
        });
        cMIDlet.canvas.keyReleased(Player.DOWN);
        Player.keyDown(Player.UP);
        Player.waitUntil("the help text back at its top", new Player.Until() {
            public boolean done() {
                return detailScroll() == 0;
            }
        });
        // UP is kept held three more frames to show the scroll does not pass 0.
        Player.frames(3);
        cMIDlet.canvas.keyReleased(Player.UP);
        assertEquals(0, detailScroll()); // stops at the top
        Player.pressUntil(Player.RIGHT_SOFT, screen(5));

        // From item 5 one DOWN gives item 6, which opens page 4. Leaving the page keeps the cursor
        // on 6.
        titleKey(Player.DOWN);
        assertEquals(6, GameState2.menuState);
        Player.pressUntil(Player.FIRE, screen(11));
        assertEquals(Byte.valueOf((byte) 4), get(GameScreen.class, "infoPage"));
        Player.pressUntil(Player.RIGHT_SOFT, screen(5));
        assertEquals(6, GameState2.menuState);
    }

    @Test
    public void e_interruptionPausesAndAnyKeyResumes() {
        // From 6 this goes down through 7 and wraps to 1.
        titleItem(1);
        Player.pressUntil(Player.FIRE, screen(18));
        Player.pressUntilScreen(Player.FIRE, 4); // the first slot, empty: a new game
        Player.pressUntilScreen(Player.FIRE, 7);
        Player.waitUntil("the player on the map", new Player.Until() {
            public boolean done() {
                return GameState2.activeSprites != null && GameState2.activeSprites[0] != null && !GameState2.storyPlaying;
            }
        });

        cMIDlet.instance.pauseApp(); // a call comes in: the phone pauses the MIDlet
        assertTrue(GameScreen.popupActive);
        assertTrue(GameState2.suspended);
        // Resuming clears suspended at once, but the pop-up stays until a key.
        cMIDlet.instance.startApp();
        assertFalse(GameState2.suspended);
        Player.frames(3);
        assertTrue("pause pop-up stays until a key", GameScreen.popupActive);
        Player.press(Player.RIGHT); // any key
        assertFalse(GameScreen.popupActive);
        assertEquals(7, GameState2.screenState);
    }

    @Test
    public void f_systemMenuContinueSoundHelpBackToTitle() {
        Player.frames(3);
        // Screen 20 opens on LEFT_SOFT during play, and the system menu (screen 9) is its last
        // entry.
        Player.pressUntil(Player.LEFT_SOFT, screen(20));
        Player.pressUntil(Player.UP, is(GameScreen.class, "menuIndex", Integer.valueOf(7))); // wraps to the last entry
        Player.pressUntil(Player.FIRE, screen(9));
        assertEquals(0, GameState2.menuState);
        // The label of item 1 shows the current sound setting. It changes a couple of frames after
        // the toggle.
        assertEquals(GameStrings.gameTerms[130], GameStrings.menuOptions[1]); // sound on

        Player.pressUntil(Player.DOWN, is(GameState2.class, "menuState", Integer.valueOf(1)));
        Player.pressUntil(Player.FIRE, is(GameState2.class, "soundOn", Boolean.FALSE));
        Player.frames(2);
        assertEquals(GameStrings.gameTerms[131], GameStrings.menuOptions[1]);
        Player.pressUntil(Player.FIRE, is(GameState2.class, "soundOn", Boolean.TRUE));

        Player.pressUntil(Player.DOWN, is(GameState2.class, "menuState", Integer.valueOf(2)));
        Player.pressUntil(Player.FIRE, screen(11));
        assertEquals(Byte.valueOf((byte) 3), get(GameScreen.class, "infoPage"));
        Player.pressUntil(Player.RIGHT_SOFT, screen(9)); // back to the system menu, not the title

        // Two UP presses go from item 2 back to item 0.
        Player.pressUntil(Player.UP, is(GameState2.class, "menuState", Integer.valueOf(1)));
        Player.pressUntil(Player.UP, is(GameState2.class, "menuState", Integer.valueOf(0)));
        Player.pressUntil(Player.FIRE, screen(7)); // continue

        Player.pressUntil(Player.LEFT_SOFT, screen(20));
        // menuIndex stayed at 7, so FIRE goes straight to screen 9 again, where menuState starts
        // at 0.
        Player.pressUntil(Player.FIRE, screen(9)); // the cursor is still on the system menu
        Player.pressUntil(Player.UP, is(GameState2.class, "menuState", Integer.valueOf(3))); // wraps to "back to title"
        Player.pressUntil(Player.FIRE, is(GameScreen.class, "confirming", Boolean.TRUE));
        Player.pressUntil(Player.RIGHT_SOFT, is(GameScreen.class, "confirming", Boolean.FALSE)); // no: stay
        assertEquals(9, GameState2.screenState);
        Player.pressUntil(Player.FIRE, is(GameScreen.class, "confirming", Boolean.TRUE));
        // Confirming brings the game back to the title with the cursor on item 1.
        Player.pressUntil(Player.LEFT_SOFT, screen(5)); // yes
        assertEquals(1, GameState2.menuState);
    }
}
