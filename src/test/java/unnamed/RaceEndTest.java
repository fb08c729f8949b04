/*
 * Starts a race, then sets timeLeft to 1 so the clock runs out. It expects the score screen in
 * state 1, a loss, and raceNumber still 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RaceEndTest {
    @Test
    public void aRaceLostOnTimeGoesToTheResult() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.startRace();
        game.press(Game.SOFT_RIGHT);
        game.logic.timeLeft = 1;
        game.waitForState(GameCanvas.STATE_SCORES);
        assertFalse(game.logic.playerWon);
        assertEquals(1, game.logic.scoreState);
        assertEquals(1, game.logic.raceNumber);
        assertEquals("", game.errors());
    }
}
