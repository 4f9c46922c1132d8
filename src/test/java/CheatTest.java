import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cheat codes typed during a battle: 1379 gives 100 experience, 1739 200 and the win. */
public class CheatTest {
    @Test
    public void cheatCodesGiveExperienceAndWinTheLevel() {
        Game.newGameToHeroTurn();
        final Player2 zhang = BattleDriver.unit(0);
        final Player2 second = BattleDriver.unit(1);
        final int level0 = zhang.getLevelNumber();
        final int level1 = second.getLevelNumber();
        final int xp = zhang.getXp();

        // 100 experience is one level, the rest kept
        Game.type("1379");
        Game.waitFor("the first level-up", new Game.Check() {
            public boolean ok() {
                return zhang.getLevelNumber() == level0 + 1 && second.getLevelNumber() == level1 + 1;
            }
        }, 10000);
        assertEquals(xp, zhang.getXp());
        assertEquals(1, GameCanvas.stage.battleState); // the battle goes on

        // 200 experience (a level gained, 100 kept) and the level won
        Game.type("1739");
        Game.waitFor("the second level-up", new Game.Check() {
            public boolean ok() {
                return zhang.getLevelNumber() == level0 + 2 && second.getLevelNumber() == level1 + 2;
            }
        }, 10000);
        assertEquals(xp + 100, zhang.getXp());
        assertEquals(xp + 100, second.getXp());
        Game.waitColour("the win image", 88, 110, 1, 1, 0x42F2BE, 20000);
    }
}
