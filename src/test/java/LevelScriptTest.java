/*
 * Follows level 1's opening script through the public BattleScreen fields currentCommand, offsetX,
 * speakerId and the speech paging fields. It then plays hero turns through BattleDriver until a
 * second script stops play with a new line. Because the test reads those fields and command
 * numbers directly, renaming them or renumbering the commands breaks it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: level 1's camera pan and opening line, then the trigger's line after a bandit falls. */
public class LevelScriptTest {
    @Test
    public void openingPanAndDialogueThenTheTriggerLineAfterTheFirstBanditFalls() {
        Game.toTitleMenu();
        Game.press(Game.FIRE); // new game
        final BattleScreen s = Game.toScript();
        Game.waitFor("the camera pan", new Game.Check() {
            public boolean ok() {
                return s.currentCommand == 4;
            }
        }, 20000);
        // Taken when command 4 begins, so the later check can show that the camera offset really
        // changed.
        int startX = s.offsetX;
        Game.waitFor("the opening line", new Game.Check() {
            public boolean ok() {
                return s.currentCommand == 2 && s.speechPage == 0 && GameCanvas.inputEnabled;
            }
        }, 10000);
        assertEquals("panned to cell (5,5)", 72, s.offsetX);
        assertTrue(startX != s.offsetX);
        assertEquals("unit 0 speaks", 0, s.speakerId);
        assertEquals("山贼就在前面，准备迎战！", s.speechText);
        // Rounds up to whole pages: 4 lines give (4+2)/3 = 2 pages, 3 lines give 1.
        assertEquals("pages of three lines", (s.speechLines.size() + 2) / 3, s.speechPageCount);
        Game.press(Game.LEFT); // any key turns the page; the last page ends the script
        Game.waitFor("the battle", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 3 && s.currentCommand == -1;
            }
        }, 10000);
        assertEquals(1, s.speechPage);

        // The loop ends only when state 5 is back at command 2 on page zero, that is when a new
        // line has begun. Hero turns are played in the meantime, with three minutes as the limit.
        long end = System.currentTimeMillis() + 180000;
        while (GameCanvas.state != 5 || s.currentCommand != 2 || s.speechPage != 0) {
            assertTrue("a bandit should fall", System.currentTimeMillis() < end);
            if (Game.heroMenuOpen()) {
                BattleDriver.playHeroTurn();
            }
            Game.sleep(20);
        }
        assertEquals("the trigger script", 2, s.activeSlot);
        assertEquals("倒下一个了，再加把劲！", s.speechText);
        // The four pieces on level 1's board, less the fallen bandit, leave three.
        assertEquals(3, s.pieces.size());
        Game.press(Game.FIRE);
        Game.waitFor("the battle again", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 3 && s.currentCommand == -1;
            }
        }, 10000);
    }
}
