/*
 * Cycles the sound level and the difficulty in the options menu, leaves for the main menu and
 * restarts. It expects both values to be read back as last set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndLevelCycleAndSurviveARestart() throws Exception {
        Game game = Game.start();
        game.toMenu();
        assertEquals(32, game.logic.soundManager.volume);
        assertEquals(3, game.logic.difficulty);
        int up = game.canvas.getKeyCode(Canvas.UP);
        int down = game.canvas.getKeyCode(Canvas.DOWN);
        game.press(up);
        game.fire();
        game.waitForState(GameCanvas.STATE_OPTIONS_MENU);
        // The options menu opens with entry 3 selected; two downs from it reach the volume entry.
        assertEquals(3, game.logic.menuSelection);
        game.press(down);
        game.press(down);
        // Each fire adds 16 to the volume, so four fires take it from 32 to 96, and the next one
        // wraps it to 0.
        for (int i = 0; i < 4; i++) {
            game.fire(); // 48, 64, 80, 96
        }
        assertEquals(96, game.logic.soundManager.volume);
        game.fire();
        assertEquals(0, game.logic.soundManager.volume);
        // This fire brings the volume from 0 to 16; up then selects difficulty, which steps 3 to
        // 4, 5 and 6, then wraps to 1.
        game.fire();
        game.press(up);
        for (int i = 0; i < 4; i++) {
            game.fire(); // 4, 5, 6, 1
        }
        assertEquals(1, game.logic.difficulty);
        game.press(Game.SOFT_LEFT);
        game.waitForState(GameCanvas.STATE_MENU);

        game = game.restart();
        game.toMenu();
        // 16 and 1 are the last values set, so they are what the restart must read back.
        assertEquals(16, game.logic.soundManager.volume);
        assertEquals(1, game.logic.difficulty);
        assertEquals("", game.errors());
    }
}
