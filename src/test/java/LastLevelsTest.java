/*
 * Plays from level 1 to the end by typing the key sequence 9731 on a hero turn and letting
 * Game.toBattle bring up the next level's battle. Level 6 is recognised by its missing title text
 * and its single piece, and one FIRE must lead into level 7. After level 8 the test waits for the
 * credits state, then a white screen region, then the title state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels won in turn: the untitled level-6 interlude leads into level 7; winning 8 plays the credits. */
public class LastLevelsTest {
    @Test
    public void interludeThenLastLevelsThenCreditsThenTitle() {
        Game.newGameToHeroTurn();
        // Four rounds take the level counter from 1 to 5.
        for (int level = 1; level <= 4; level++) {
            Game.type("9731");
            Game.toBattle();
        }
        assertEquals(5, GameCanvas.level);

        // level 6: no title, hero 0 alone says a line, then level 7 loads
        Game.type("9731");
        waitForLevel(6, 40000);
        assertFalse(CourseDriver.titleTextShown());
        Game.waitFor("the interlude's dialogue", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 5 && GameCanvas.stage.currentCommand == 2;
            }
        }, 20000);
        // Only one piece stands on the interlude's board, the hero who speaks.
        assertEquals(1, GameCanvas.stage.pieces.size());
        Game.press(Game.FIRE);
        waitForLevel(7, 20000);
        assertTrue(CourseDriver.titleTextShown());
        Game.waitState("the opening script", 5, 10000);
        Game.skipDialogue();
        Game.waitForHeroTurn();

        Game.type("9731");
        Game.toBattle();
        assertEquals(8, GameCanvas.level);

        // winning level 8: the credits' text, then the title screen
        Game.type("9731");
        Game.waitFor("the credits", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 3 && GameCanvas.stage.battleState == 8;
            }
        }, 30000);
        // Polls the 176 by 140 region starting at (0,40) until it reads white, then checks the
        // credits' battle state has not moved on yet.
        Game.waitColour("the ending text in full white", 0, 40, 176, 140, 0xFFFFFF, 10000);
        assertEquals(8, GameCanvas.stage.battleState);
        Game.waitState("the title screen", 2, 30000);
    }

    /**
     * The level is captured by the anonymous Check, so it must be final.
     */
    private static void waitForLevel(final int level, long millis) {
        Game.waitFor("level " + level, new Game.Check() {
            public boolean ok() {
                return GameCanvas.level == level;
            }
        }, millis);
    }
}
