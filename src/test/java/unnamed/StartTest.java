/*
 * Shares one running game between two tests. The first checks the single language offered and what
 * picking it loads. The second reads the language file line by line through a stream that hands
 * back less than was asked for, and compares each line with the texts already loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
    }

    @Test
    public void startShowsLanguageScreenAndFirePicksIt() throws Exception {
        // One language is offered, English at index 1; fire picks it, loading the texts, with
        // "Start game" at 1, and setting languageChosen and version 1.0.
        assertEquals(1, game.logic.renderer.languageCount);
        assertEquals("English", game.logic.langNames[1]);
        game.fire();
        game.waitForState(GameCanvas.STATE_SPLASH);
        assertEquals("Start game", game.logic.texts[1]);
        assertTrue(game.midlet.languageChosen);
        assertEquals("1.0", game.midlet.version);
    }

    // A resource stream may hand over less than the 1024-byte buffer on a refill before the end of the file
    @Test
    public void theTextsReadTheSameFromAStreamThatFillsLessThanTheBuffer() throws Exception {
        GameRenderer renderer = game.logic.renderer;
        // openTextFile sets inputStream, which is then wrapped so every bulk read asks for at most
        // 700 bytes.
        renderer.openTextFile("/lang01.txt");
        final InputStream file = renderer.inputStream;
        renderer.inputStream = new InputStream() {
            public int read() throws IOException {
                return file.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // Capping len at 700 makes each refill of the 1024-byte buffer come back short
                // while more of the file remains.
                return file.read(b, off, Math.min(len, 700));
            }
        };
        Method readLine = GameRenderer.class.getDeclaredMethod("readLine");
        readLine.setAccessible(true);
        // readLine is private, hence reflection; the first 138 lines must match texts at indexes 0
        // to 137.
        for (int i = 0; i < 138; i++) {
            assertEquals(game.logic.texts[i], readLine.invoke(renderer));
        }
        renderer.closeTextFile();
    }
}
