/*
 * Shares one running game between two tests. The first drives a race through the briefing,
 * acceleration, pause and resume, then abandons it into the score screen. The second calls the
 * renderer's PNG loader directly with a generated one-pixel image and a hand-built palette.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
    }

    @Test
    public void driveThenPauseResumeAndAbandonToTheResult() throws Exception {
        game.toMenu();
        game.startRace();
        assertTrue(game.logic.waitingToStart);

        // a briefing word wider than the panel is broken over lines of its own, and the frames go on
        game.waitFor(new Game.Condition() {
            public boolean holds() {
                return game.logic.missionTimer > 50; // the mission's own messages are shown
            }
        });
        // showMessage is private, so reflection calls it; its fourth argument here, halfWidth less
        // 5, is the width the long word has to be broken against.
        Method show = RaceGame.class.getDeclaredMethod("showMessage", String.class, int.class, int.class, int.class, int.class);
        show.setAccessible(true);
        show.invoke(game.logic, "Take the crate to Llanfairpwllgwyngyllgogerychwyrndrobwllllantysiliogogogoch station", -1, -1,
            game.logic.renderer.halfWidth - 5, 0);
        // messageTimer must fall below 40 within five seconds, showing that frames still run after
        // the long message is laid out.
        game.waitFor(new Game.Condition() {
            public boolean holds() {
                return game.logic.messageTimer < 40;
            }
        }, 5000);

        game.press(Game.SOFT_RIGHT);
        assertTrue(game.logic.raceStarted);
        int speed = game.logic.carSpeed[1];
        int up = game.canvas.getKeyCode(Canvas.UP);
        // Up is held for 1.5 seconds, many frames, so carSpeed[1] must end more than 100 above the
        // speed at the start.
        game.canvas.keyPressed(up);
        Thread.sleep(1500);
        game.canvas.keyReleased(up);
        assertTrue(game.logic.carSpeed[1] > speed + 100);

        // '#' pauses, and timeLeft must not change during half a second; fire resumes, after which
        // timeLeft must drop again.
        game.press('#');
        assertTrue(game.logic.renderer.paused);
        int timeLeft = game.logic.timeLeft;
        Thread.sleep(500);
        assertEquals(timeLeft, game.logic.timeLeft);
        game.fire();
        assertFalse(game.logic.renderer.paused);
        Thread.sleep(500);
        assertTrue(game.logic.timeLeft < timeLeft);

        // Pausing again and pressing the left soft key abandons the race, which ends on the score
        // screen as a loss.
        game.press('#');
        game.press(Game.SOFT_LEFT);
        game.waitForState(GameCanvas.STATE_SCORES);
        assertEquals(1, game.logic.scoreState);
        assertFalse(game.logic.playerWon);
        assertEquals("", game.errors());
    }

    // A road, grass or object image of 48 colours takes the palette of its .act file
    @Test
    public void aPaletteOfFortyEightColoursIsSwappedIn() throws Exception {
        // Every one of the 48 grey entries is 100, so the image's own colour can't produce the
        // expected pixel.
        byte[] grey = new byte[48];
        Arrays.fill(grey, (byte) 100);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 48, grey, grey, grey)), "png", png);
        // 768 bytes hold 256 RGB triples; only the first, 10, 200, 30, is set, and the image's one
        // pixel uses index 0.
        byte[] palette = new byte[768];
        palette[0] = 10;
        palette[1] = (byte) 200;
        palette[2] = 30;
        GameRenderer renderer = game.logic.renderer;
        // The loader reads the PNG bytes from imageBuffer, so the name passed is empty.
        renderer.imageBuffer = png.toByteArray();
        Method load = GameRenderer.class.getDeclaredMethod("loadPngImage", String.class, byte[].class, int.class);
        load.setAccessible(true);
        Image image = (Image) load.invoke(renderer, "", palette, 3);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // 0x0A, 0xC8 and 0x1E are 10, 200 and 30, so the pixel took the given palette; the mask
        // drops the alpha byte.
        assertEquals(0x0AC81E, pixel[0] & 0xFFFFFF);
    }
}
