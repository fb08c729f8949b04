/*
 * Checks that fire skips the intro, leaving step below 6, and that up and down move the menu
 * selection around a ring. It also checks that firing entry 5 ends the game thread with the canvas
 * state at -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    @Test
    public void fireSkipsTheIntroArrowsRotateTheMenuAndExitEndsTheMidlet() throws Exception {
        final Game game = Game.start();
        game.toMenu();
        assertTrue(game.logic.step < 6);
        assertEquals(1, game.logic.menuSelection);
        game.press(game.canvas.getKeyCode(Canvas.UP));
        assertEquals(2, game.logic.menuSelection);
        // From 2, the first down gives 1 and the second wraps to 5.
        game.press(game.canvas.getKeyCode(Canvas.DOWN));
        game.press(game.canvas.getKeyCode(Canvas.DOWN));
        assertEquals(5, game.logic.menuSelection);
        game.fire();
        game.midlet.gameThread.join(10000);
        assertFalse(game.midlet.gameThread.isAlive());
        assertEquals(-1, game.canvas.state);
    }
}
