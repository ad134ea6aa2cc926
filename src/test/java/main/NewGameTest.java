package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class NewGameTest {

    @Test
    public void newGameEntersMap307() {
        Player.newGame();
        assertEquals(307, GameState2.messageId);
        assertEquals(7, GameState2.screenState);
    }
}
