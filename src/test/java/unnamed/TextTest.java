/*
 * Opens help from the menu and checks that it scrolls until fire returns to the menu. It then
 * opens about, checks that its second line shows the version, and expects it to return to the menu
 * on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextTest {
    @Test
    public void helpScrollsUntilFireAndAboutShowsTheVersionAndEndsByItself() throws Exception {
        Game game = Game.start();
        game.toMenu();
        int up = game.canvas.getKeyCode(Canvas.UP);
        // Three ups from the first entry select help.
        for (int i = 0; i < 3; i++) {
            game.press(up);
        }
        game.fire();
        game.waitForState(GameCanvas.STATE_TEXT);
        assertEquals("HOW TO PLAY", game.logic.textLines[0]);
        int scroll = game.logic.textScroll;
        Thread.sleep(1500);
        assertTrue(game.logic.textScroll > scroll);
        game.fire();
        game.waitForState(GameCanvas.STATE_MENU);

        // Two more ups select about, which must return to the menu with no key pressed.
        game.press(up);
        game.press(up);
        game.fire();
        game.waitForState(GameCanvas.STATE_TEXT);
        assertEquals("Version 1.0", game.logic.textLines[1]);
        game.waitForState(GameCanvas.STATE_MENU);
        assertEquals("", game.errors());
    }
}
