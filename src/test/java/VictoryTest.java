import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Victory: the last bandit struck down shows the win image, then level 2 loads and its script runs. */
public class VictoryTest {
    @Test
    public void winningLevelOneShowsTheWinImageThenLoadsLevelTwo() {
        CourseDriver.toTitleMenu();
        CourseDriver.newGameToHeroTurn();
        for (int i = 0; i < 4; i++) {
            CourseDriver.type("1379"); // stronger heroes: a blow fells a bandit
        }
        // the bandits come up; each one next to a hero's turn is struck down
        CourseDriver.playTurns(true, new Game.Check() {
            public boolean ok() {
                return CourseDriver.pixel(88, 110) == 0x42F2BE;
            }
        }, 240000);
        assertEquals(2, GameCanvas.stage.pieces.size()); // the heroes alone
        assertEquals(6, GameCanvas.stage.phase2);
        CourseDriver.waitColour("the loading bar", 40, 126, 0xFA5C00, 20000);
        assertEquals(2, GameCanvas.level);
        assertTrue(CourseDriver.titleTextShown()); // 第2关
        CourseDriver.waitState("the opening script", 5, 10000);
        Game.skipDialogue();
        assertEquals(4, GameCanvas.stage.pieces.size());
        Game.waitForHeroTurn();
    }
}
