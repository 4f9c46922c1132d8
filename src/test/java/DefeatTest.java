import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Defeat: heroes who only hold their ground fall to the bandits; game over, the title, save kept. */
public class DefeatTest {
    @Test
    public void bothHeroesDownShowsGameOverThenTheTitleAndKeepsTheSave() throws Exception {
        Game.newGameToHeroTurn();
        Game.type("9731");
        Game.toBattle(); // level 2, saved while it loaded
        byte[] saved = CourseDriver.savedRecord();
        assertEquals(2, saved[saved.length - 1]);

        // the heroes only hold their ground (待机) until the game-over image shows
        CourseDriver.playTurns(false, new Game.Check() {
            public boolean ok() {
                return Game.pixel(88, 110) == 0xA54E10;
            }
        }, 300000);
        assertEquals(7, GameCanvas.stage.battleState);
        Game.waitState("the title screen", 2, 20000);
        Game.press(Game.FIRE); // opens the menu
        assertTrue(GameMidlet.screen.hasSave);
        assertArrayEquals(saved, CourseDriver.savedRecord());
    }
}
