import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue: with a save the title menu offers it; the saved level loads with the saved heroes. */
public class ContinueTest {
    @Test
    public void continueLoadsTheSavedLevelAndHeroes() throws Exception {
        Game.newGameToHeroTurn();
        Game.type("1739"); // a level and 100 experience each, and level 1 won
        Game.toBattle();   // level 2, saved while it loaded
        assertEquals(2, GameCanvas.level);
        int level0 = BattleDriver.unit(0).getLevelNumber();
        int level1 = BattleDriver.unit(1).getLevelNumber();
        CourseDriver.exitToTitle();

        Game.press(Game.FIRE); // opens the menu
        assertTrue(GameMidlet.screen.hasSave);
        Game.press(Game.DOWN);
        assertEquals(1, GameMidlet.screen.menuCursor); // 继续, not skipped
        Game.press(Game.FIRE);
        Game.toBattle();
        assertEquals(2, GameCanvas.level);
        assertEquals(level0, BattleDriver.unit(0).getLevelNumber());
        assertEquals(level1, BattleDriver.unit(1).getLevelNumber());
        assertEquals(100, BattleDriver.unit(0).getXp());
        assertEquals(100, BattleDriver.unit(1).getXp());
    }
}
