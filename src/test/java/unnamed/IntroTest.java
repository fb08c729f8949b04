package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest {
    @Test
    public void splashAndIntroEndByThemselvesInTheMenu() throws Exception {
        Game game = Game.start();
        game.fire();
        game.waitForState(5);
        game.waitForState(8);
        game.waitForState(2);
        assertEquals(6, game.logic.step);
    }
}
