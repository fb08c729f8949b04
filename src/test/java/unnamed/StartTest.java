package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLanguageScreenAndFirePicksIt() throws Exception {
        Game game = Game.start();
        assertEquals(1, game.logic.renderer.languageCount);
        assertEquals("English", game.logic.langNames[1]);
        game.fire();
        game.waitForState(5);
        assertEquals("Start game", game.logic.texts[1]);
        assertTrue(game.midlet.paused);
        assertEquals("1.0", game.midlet.version);
    }
}
