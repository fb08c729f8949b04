package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Every scenery and mission type, race after race: each loads, builds its road and mission and runs;
// a won race goes on to the next, and the fifteenth to the result
public class TourTest {
    // the background each scenery loads (RaceGame.loadScenery)
    private static final int[] BACKGROUND = {0, 1, 2, 3, 4, 1, 5, 5, 5, 3, 2, 4, 3, 5, 1, 2};

    @Test
    public void wonRacesRunThroughAllFifteenSceneriesToTheResult() throws Exception {
        final Game game = Game.start();
        game.toMenu();
        game.logic.renderer.random.setSeed(1); // the first race draws scenery 1
        game.fire();
        // Every pass waits for raceNumber to reach that race, so a race is never checked on the
        // screen of the one before it.
        for (int race = 1; race <= 15; race++) {
            final int number = race;
            game.waitFor(new Game.Condition() {
                public boolean holds() {
                    return game.logic.raceNumber == number;
                }
            });
            game.waitForState(GameCanvas.STATE_RACE);
            // BACKGROUND is indexed by race number; entry 0 is never read.
            assertEquals(BACKGROUND[race], game.logic.backType);
            if (race > 1) {
                // The first race's mission is left unchecked. After it, the type is race % 4,
                // except race 15, which is 0.
                assertEquals(race == 15 ? 0 : race % 4, game.logic.missionType);
            }
            game.press(Game.SOFT_RIGHT);
            assertTrue(game.logic.raceStarted);
            // The race runs some frames before the forced win.
            Thread.sleep(500);
            // the mission's own win: what updateMission sets when the goal is reached
            game.logic.raceStarted = false;
            game.logic.waitingToStart = true;
            game.logic.playerWon = true;
            game.logic.finishState = 1;
            game.logic.raceFinished = true;
        }
        // After the fifteenth won race comes the result, on page 1.
        game.waitForState(GameCanvas.STATE_SCORES);
        assertEquals(1, game.logic.scoreState);
        assertEquals("", game.errors());
    }
}
