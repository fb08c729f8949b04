/*
 * Tests two rules against the running game: InputHandler's multi-tap letter entry, and the ranking
 * that private insertScore gives a new score. Each test calls the rule directly, without going
 * through the screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the score screen rests on, checked on the running game while it shows the language screen
// (which reads none of the keys used here and no score)
public class RulesTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
    }

    /**
     * Marks the key as down, then one applyMultiTap call reads it and returns the edited text.
     */
    private String tap(InputHandler input, String text, int key) {
        input.setKeyState(key, true);
        return input.applyMultiTap(text);
    }

    @Test
    public void multiTapCyclesAKeysLettersAndStarDeletes() {
        InputHandler input = new InputHandler(game.canvas);
        // Key 7 gives P first; four more taps run through its other characters to the digit 7, and
        // one more wraps back to P.
        String text = tap(input, "", Canvas.KEY_NUM7);
        assertEquals("P", text);
        for (int i = 0; i < 4; i++) {
            text = tap(input, text, Canvas.KEY_NUM7);
        }
        assertEquals("7", text);
        text = tap(input, text, Canvas.KEY_NUM7);
        assertEquals("P", text);
        // A different key appends a new letter instead of changing P.
        text = tap(input, text, Canvas.KEY_NUM9);
        assertEquals("PW", text);
        // Ten calls with no key down let the pause between taps run out, so the next 9 appends a
        // second W instead of changing the first.
        for (int i = 0; i < 10; i++) {
            text = input.applyMultiTap(text); // the pause between taps runs out
        }
        text = tap(input, text, Canvas.KEY_NUM9);
        assertEquals("PWW", text);
        // Star deletes the last letter and ends the tap cycle, so the next 9 appends W instead of
        // changing the remaining one.
        text = tap(input, text, Canvas.KEY_STAR);
        assertEquals("PW", text);
        text = tap(input, text, Canvas.KEY_NUM9);
        assertEquals("PWW", text);
        // Star on a single letter leaves an empty string, and on an empty string leaves it empty.
        text = tap(input, "P", Canvas.KEY_STAR);
        assertEquals("", text);
        assertEquals("", tap(input, "", Canvas.KEY_STAR));
    }

    @Test
    public void aNewScoreTakesItsRankAndPushesTheRestDown() throws Exception {
        RaceGame logic = game.logic;
        Method insert = RaceGame.class.getDeclaredMethod("insertScore", int.class, String.class);
        insert.setAccessible(true);
        // the table at the start: 017500, 014000, 010500, 007000, 003500
        insert.invoke(logic, 30000, "TOP");
        assertEquals("TOP", logic.scoreNames[1]);
        assertEquals("030000", logic.scoreValues[1]);
        assertEquals("007000", logic.scoreValues[5]);
        // A tie goes below the equal score: 014000 stays at rank 3 after 030000 and 017500, TIE
        // takes rank 4, and 010500 drops to 5.
        insert.invoke(logic, 14000, "TIE");
        assertEquals("014000", logic.scoreValues[3]);
        assertEquals("TIE", logic.scoreNames[4]);
        assertEquals("010500", logic.scoreValues[5]);
        // 10500 equals rank 5 and so ranks below it, which leaves it outside the table; the entry
        // named CPU keeps rank 5.
        insert.invoke(logic, 10500, "LOW");
        assertEquals("010500", logic.scoreValues[5]);
        assertEquals("CPU", logic.scoreNames[5]);
    }
}
