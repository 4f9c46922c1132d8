/*
 * Drives the title menu into the help screen with key presses and checks the page index held in
 * GameCanvas. Up on page zero and down on the last page leave the index unchanged, and back
 * returns the screen to substate 0 with the index reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help: pages turned with up and down, stopping at the first and last; back returns on page one. */
public class HelpScreenTest {
    @Test
    public void pagesTurnAndStopAtTheEnds() {
        Game.toTitleMenu();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(4, GameMidlet.screen.subState);
        int last = GameCanvas.pageCount - 1;
        // At least two pages are needed, or the down loop and the step back from the last page
        // would check nothing.
        assertTrue(last > 0);
        assertEquals(0, GameCanvas.pageIndex);
        Game.press(Game.UP);
        assertEquals(0, GameCanvas.pageIndex);
        for (int i = 1; i <= last; i++) {
            Game.press(Game.DOWN);
            assertEquals(i, GameCanvas.pageIndex);
        }
        Game.press(Game.DOWN);
        assertEquals(last, GameCanvas.pageIndex);
        Game.press(Game.UP);
        assertEquals(last - 1, GameCanvas.pageIndex);
        Game.press(Game.BACK);
        assertEquals(0, GameMidlet.screen.subState);
        assertEquals(0, GameCanvas.pageIndex);
    }
}
