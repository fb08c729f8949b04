/*
 * Loses races on time with a chosen score and checks where the score screen goes next. A
 * qualifying score opens name entry (state 2), and the typed name is saved into the table and read
 * back after a restart. A score of 0 goes straight to the table (state 3).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScoreTest {
    /**
     * Sets score and timeLeft after the race has begun, so the loss is reached with that score;
     * fire then leaves the result, state 1.
     */
    private static void loseRace(Game game, int score) throws Exception {
        game.startRace();
        game.press(Game.SOFT_RIGHT);
        game.logic.score = score;
        game.logic.timeLeft = 1;
        game.waitForState(GameCanvas.STATE_SCORES);
        assertEquals(1, game.logic.scoreState);
        game.fire();
    }

    @Test
    public void aQualifyingScoreTakesATypedNameIntoTheSavedTableALowOneSkipsTheEntry() throws Exception {
        Game game = Game.start();
        game.toMenu();
        loseRace(game, 20000);
        assertEquals(2, game.logic.scoreState);
        // 2,2 gives B; 6,6,6 gives O; 8 gives T, which star deletes; 9 gives W, making BOW.
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_STAR,
            Canvas.KEY_NUM9};
        for (int i = 0; i < keys.length; i++) {
            game.press(keys[i]);
        }
        assertEquals("BOW", game.logic.nameInput);
        // The right soft key confirms the name; 20000 beats 017500, so BOW takes rank 1 and CPU
        // moves to rank 2.
        game.press(Game.SOFT_RIGHT);
        assertEquals(3, game.logic.scoreState);
        assertEquals("BOW", game.logic.scoreNames[1]);
        assertEquals(game.logic.score, Integer.parseInt(game.logic.scoreValues[1]));
        assertEquals("CPU", game.logic.scoreNames[2]);
        assertEquals("017500", game.logic.scoreValues[2]);
        game.press(Game.SOFT_RIGHT);
        game.waitForState(GameCanvas.STATE_MENU);

        game = game.restart();
        game.toMenu();
        game.waitForState(GameCanvas.STATE_SCORES); // the menu left idle shows the table, read from the "Score" store
        assertEquals(3, game.logic.scoreState);
        assertEquals("BOW", game.logic.scoreNames[1]);
        game.press(Game.SOFT_RIGHT);
        game.waitForState(GameCanvas.STATE_MENU);

        // A score of 0 doesn't qualify, so the table follows with no name typed.
        loseRace(game, 0);
        assertEquals(3, game.logic.scoreState);
        assertEquals("", game.logic.nameInput);
        assertEquals("", game.errors());
    }
}
