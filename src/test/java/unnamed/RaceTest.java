package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {
    @Test
    public void driveThenPauseResumeAndAbandonToTheResult() throws Exception {
        final Game game = Game.start();
        game.toMenu();
        game.startRace();
        assertTrue(game.logic.waitingToStart);
        game.press(Game.SOFT_RIGHT);
        assertTrue(game.logic.raceStarted);
        int speed = game.logic.carSpeed[1];
        int up = game.canvas.getKeyCode(Canvas.UP);
        game.canvas.keyPressed(up);
        Thread.sleep(1500);
        game.canvas.keyReleased(up);
        assertTrue(game.logic.carSpeed[1] > speed + 100);

        game.press('#');
        assertTrue(game.logic.renderer.paused);
        int timeLeft = game.logic.timeLeft;
        Thread.sleep(500);
        assertEquals(timeLeft, game.logic.timeLeft);
        game.fire();
        assertFalse(game.logic.renderer.paused);
        Thread.sleep(500);
        assertTrue(game.logic.timeLeft < timeLeft);

        game.press('#');
        game.press(Game.SOFT_LEFT);
        game.waitForState(7);
        assertEquals(1, game.logic.scoreState);
        assertFalse(game.logic.playerWon);
        assertEquals("", game.errors());
    }
}
