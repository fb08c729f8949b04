/*
 * Checks that the theme plays once the intro starts, and that it stops at volume 0 and starts
 * again at 16. It then starts a race and checks that the race's tunes load and that a
 * higher-priority tune cuts in on a lower one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theThemePlaysAtTheChosenLevelAndTheRaceLoadsItsTunes() throws Exception {
        final Game game = Game.start();
        final SoundManager sound = game.logic.soundManager;
        // Picking the language leads to the intro, where theme player 1 must be started.
        game.fire();
        game.waitForState(GameCanvas.STATE_INTRO);
        assertNotNull(sound.players[1]);
        assertEquals(Player.STARTED, sound.players[1].getState());

        game.fire();
        game.waitForState(GameCanvas.STATE_MENU);
        game.press(game.canvas.getKeyCode(Canvas.UP));
        game.fire();
        game.waitForState(GameCanvas.STATE_OPTIONS_MENU);
        game.press(game.canvas.getKeyCode(Canvas.DOWN));
        game.press(game.canvas.getKeyCode(Canvas.DOWN));
        // From 32, five fires step the volume through 48, 64, 80 and 96 to 0, which stops the
        // theme; one more sets 16 and starts it again.
        for (int i = 0; i < 5; i++) {
            game.fire(); // 48, 64, 80, 96, 0
        }
        assertEquals(0, sound.volume);
        assertTrue(sound.players[1].getState() != Player.STARTED);
        game.fire();
        assertEquals(16, sound.volume);
        assertEquals(Player.STARTED, sound.players[1].getState());

        game.press(Game.SOFT_LEFT);
        game.waitForState(GameCanvas.STATE_MENU);
        // With the main menu's first entry selected, fire loads a race, and players 9 and 2 must
        // exist after it.
        game.fire();
        game.waitForState(GameCanvas.STATE_RACE);
        assertNotNull(sound.players[9]);
        assertNotNull(sound.players[2]);

        // a tune of a higher priority cuts in on a lower one, never the other way round: the crash (9) over the skid (2)
        assertTrue(sound.play(2, sound.volume));
        assertTrue(sound.play(9, sound.volume));
        assertEquals(Player.STARTED, sound.players[9].getState());
        assertTrue(sound.players[2].getState() != Player.STARTED);
        assertFalse(sound.play(2, sound.volume));
        assertEquals(Player.STARTED, sound.players[9].getState());
        assertEquals("", game.errors());
    }
}
