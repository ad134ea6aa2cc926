/*
 * Plays the new-game prologue, then forces the ending by installing a one-row script, then sets
 * the player down in the trigger zone of map 307 and follows story 10307 to its end. The tests
 * depend on each other: b starts on the map that a reached, and c starts in the prologue that b
 * opened again. Private values are read by reflection, and waits poll GameState2.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.TextPager;

/** The new-game prologue (film 1), the ending (script op 16) and the trigger-zone story s10307 on map 307. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneTest {

    /** Title -> new game in slot 1 -> the prologue film 1 is shown. */
    static void newGameToPrologue() {
        // This expects the title cursor on the item that leads to screen 18. The two further
        // presses take slot 1 and start the game.
        Player.press(Player.FIRE);
        Player.waitForScreen(18);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        Player.waitForScreen(4);
    }

    /** The film being shown (a private static of GameScreen). */
    static int filmId() {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField("filmId");
            f.setAccessible(true);
            // getInt(null) reads the static field, and any reflection failure becomes an
            // IllegalStateException.
            return f.getInt(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitOnMap() {
        Player.waitUntil("the player on the map", new Player.Until() {
            public boolean done() {
                return GameState2.screenState == 7 && GameState2.activeSprites[0] != null && !GameState2.storyPlaying;
            }
        });
    }

    @Test
    public void a_prologueShowsOneLinePerKeyThenMap307() {
        Player.toTitle();
        newGameToPrologue();
        assertEquals(1, filmId());
        for (int line = 0; line < 6; line++) {
            assertEquals(line, GameScreen.filmStage);
            // Up to ten presses per line let a press lost between frames be retried. A line that
            // never advances then fails the next assertEquals.
            for (int i = 0; i < 10 && GameScreen.filmStage == line; i++) {
                Player.press(Player.FIRE);
            }
        }
        waitOnMap();
        assertEquals(307, GameState2.mapId);
    }

    @Test
    public void b_endingScrollsItsTextThenTheTitle() {
        // A one-row script with op 16 and 0 in column 7. With cursor 0 and storyPlaying set, the
        // game runs it as the ending.
        GameState2.itemTable = new int[][] { { 16, 0, 0, 0, 0, 0, 1, 0 } };
        GameState2.itemCursor = 0;
        GameState2.storyPlaying = true;
        Player.waitForScreen(16);
        assertTrue(GameStrings.storyScene5[0].startsWith(TextPager.scrollLines[0]));
        Player.pressUntilScreen(Player.RIGHT_SOFT, 5);
        newGameToPrologue();                            // the title works again
    }

    @Test
    public void c_triggerZoneRunsStory10307() {
        Player.pressUntilScreen(Player.FIRE, 7);
        waitOnMap();
        int potions = GameState.getResource(144);
        Actor player = GameState2.activeSprites[0];
        // Positions carry 8 fraction bits, so this puts the feet at 272,300 px.
        player.posX = 272 << 8;
        player.posY = 300 << 8;
        Player.waitUntil("story 10307", new Player.Until() {
            public boolean done() {
                return GameState2.storyPlaying && GameState2.itemTable != null && GameState2.itemTable.length == 20;
            }
        });
        // The script is kept here because the loop ends when itemTable goes null or after 900
        // passes.
        int[][] story = GameState2.itemTable;
        boolean film = false, text = false, prompt = false;
        for (int f = 0; f < 900 && GameState2.itemTable != null; f++) {
            int row = GameState2.itemCursor;
            if (GameState2.screenState == 4 && filmId() == 9) {
                film = true;
            }
            String[] lines = TextPager.scrollLines;
            if (GameState2.screenState == 16 && lines != null) {
                text = true;
                assertTrue(GameStrings.prologueText[2].startsWith(lines[0]));
            }
            if (GameState2.dialogOpen) {
                Player.press(Player.FIRE);
            } else if (row < story.length && story[row][0] == 30 && story[row][7] == 1 && !prompt) {
                assertTrue(GameScreen.itemScreen.keyHintShown);
                Player.press(Player.LEFT);             // the wrong key: "请按5键"
                assertEquals(GameStrings.gameTerms[82] + "5键", GameScreen.itemScreen.messages[0]);
                assertEquals(1, story[row][7]);
                while (GameScreen.itemScreen.messagesQueued) {
                    Player.press(Player.FIRE);
                }
                prompt = true;
                Player.press(Player.FIRE);
            } else {
                Player.frames(1);
            }
        }
        for (int i = 0; i < story.length; i++) {
            // Once the story has run, every row holds 99 in column 7.
            assertEquals("row " + i + " op " + story[i][0], 99, story[i][7]);
        }
        assertTrue(film && text && prompt);
        Actor npc = GameState2.activeSprites[1];
        assertEquals(80, npc.posX >> 8);
        assertEquals(100, npc.posY >> 8);
        assertEquals(potions + 2, GameState.getResource(144));
        assertEquals(20307, GameState.getProgressKey());
        assertTrue(GameState2.battleRunning);                // the story ends in its battle
    }
}
