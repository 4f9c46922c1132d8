/*
 * Presses new game on the title menu and follows the shared Game helpers through loading, the
 * level-1 title and the opening script into battle. It then waits for battle state 3 with four
 * pieces on the board, and for the first hero turn, which must belong to a team-1 unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: music prompt, title menu, loading, the level-1 title, its script, then the battle. */
public class StartToBattleTest {
    @Test
    public void newGameLeadsThroughLoadingAndTitleIntoTheBattle() {
        Game.toTitleMenu();
        Game.press(Game.FIRE); // new game
        // Either state is accepted, because loading may already be over when the first poll runs.
        Game.waitFor("the loading screen or the level title", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 4 || GameCanvas.state == 8;
            }
        }, 10000);
        assertEquals(1, GameCanvas.level);
        Game.toScript();
        Game.skipDialogue();
        Game.waitFor("the turn gauges", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 3 && GameCanvas.stage.battleState == 3;
            }
        }, 20000);
        assertEquals(4, GameCanvas.stage.pieces.size());
        Game.waitForHeroTurn();
        assertTrue(GameCanvas.stage.activeUnit.team == 1);
    }
}
