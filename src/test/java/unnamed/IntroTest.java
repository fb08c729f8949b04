/*
 * Starts the game and picks the language with fire. It then presses nothing more and expects the
 * splash and the intro to give way to the menu on their own, with step at 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest {
    @Test
    public void splashAndIntroEndByThemselvesInTheMenu() throws Exception {
        Game game = Game.start();
        game.fire();
        game.waitForState(GameCanvas.STATE_SPLASH);
        game.waitForState(GameCanvas.STATE_INTRO);
        game.waitForState(GameCanvas.STATE_MENU);
        assertEquals(6, game.logic.step);
    }
}
