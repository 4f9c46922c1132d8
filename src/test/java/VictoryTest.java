import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Victory: the last bandit down shows the win image, then level 2 loads and its script runs. */
public class VictoryTest {
    @Test
    public void winningLevelOneShowsTheWinImageThenLoadsLevelTwo() {
        CourseDriver.toTitleMenu();
        CourseDriver.newGameToHeroTurn();
        CourseDriver.type("9731");
        CourseDriver.waitColour("the win image", 88, 110, 0x42F2BE, 20000);
        assertEquals(6, GameCanvas.stage.phase2);
        Game.waitFor("the loading screen or the level title", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 4 || GameCanvas.state == 8;
            }
        }, 20000);
        assertEquals(2, GameCanvas.level);
        CourseDriver.waitState("the level-2 title", 8, 30000);
        assertEquals(2, GameCanvas.levelNumbers[GameCanvas.level - 1]);
        CourseDriver.waitState("the opening script", 5, 10000);
        Game.skipDialogue();
        assertEquals(4, GameCanvas.stage.pieces.size());
        Game.waitForHeroTurn();
    }
}
