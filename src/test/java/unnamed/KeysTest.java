/*
 * Binds a free key to a row of the key table and checks that a key already in use is refused for
 * another row. It then leaves through the options menu and checks after a restart that both
 * bindings were read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {
    @Test
    public void aFreeKeyIsTakenAUsedOneRefusedAndTheSetSurvivesARestart() throws Exception {
        Game game = Game.start();
        game.toMenu();
        int up = game.canvas.getKeyCode(Canvas.UP);
        int down = game.canvas.getKeyCode(Canvas.DOWN);
        // Up from the first menu entry selects options, and fire opens that menu, whose first
        // entry leads to the key table on row 1.
        game.press(up);
        game.fire();
        game.waitForState(GameCanvas.STATE_OPTIONS_MENU);
        game.fire();
        game.waitForState(GameCanvas.STATE_KEYS);
        assertEquals(1, game.logic.keyRow);
        // Fire begins capturing on row 1, so the next key pressed, key 1, becomes keyUp and its
        // shown name becomes "1".
        game.fire();
        game.press(Canvas.KEY_NUM1);
        assertEquals(Canvas.KEY_NUM1, game.logic.keyUp);
        assertEquals("1", game.logic.keyNames[1]);
        game.press(down);
        assertEquals(2, game.logic.keyRow);
        // Left soft key begins capturing for row 2, but key 1 already belongs to up, so it is
        // refused and keyDown keeps its code.
        game.press(Game.SOFT_LEFT);
        game.press(Canvas.KEY_NUM1);
        assertEquals(down, game.logic.keyDown);
        game.press(Game.SOFT_RIGHT);
        game.waitForState(GameCanvas.STATE_OPTIONS_MENU);
        game.press(Game.SOFT_LEFT);
        game.waitForState(GameCanvas.STATE_MENU);

        game = game.restart();
        game.toMenu();
        assertEquals(Canvas.KEY_NUM1, game.logic.keyUp);
        assertEquals(down, game.logic.keyDown);
        assertEquals("", game.errors());
    }
}
