import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Victory: the last bandit struck down shows the win image, then level 2 loads and its script runs. */
public class VictoryTest {
    @Test
    public void winningLevelOneShowsTheWinImageThenLoadsLevelTwo() {
        Game.newGameToHeroTurn();
        for (int i = 0; i < 4; i++) {
            Game.type("1379"); // stronger heroes: a blow fells a bandit
        }
        // the bandits come up; each one next to a hero's turn is struck down
        CourseDriver.playTurns(true, new Game.Check() {
            public boolean ok() {
                return Game.pixel(88, 110) == 0x42F2BE;
            }
        }, 240000);
        assertEquals(2, GameCanvas.stage.pieces.size()); // the heroes alone
        assertEquals(6, GameCanvas.stage.battleState);
        Game.waitColour("the loading bar", 40, 126, 1, 1, 0xFA5C00, 20000);
        assertEquals(2, GameCanvas.level);
        assertTrue(CourseDriver.titleTextShown()); // 第2关
        Game.waitState("the opening script", 5, 10000);
        Game.skipDialogue();
        assertEquals(4, GameCanvas.stage.pieces.size());
        Game.waitForHeroTurn();
    }
}
