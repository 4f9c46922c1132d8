import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title menu: the first key opens it; the arrows step and wrap, skipping continue with no save. */
public class TitleMenuTest {
    private static void step(int key, int expected) {
        Game.press(key);
        assertEquals(expected, GameMidlet.screen.menuCursor);
    }

    @Test
    public void arrowsStepAndWrapOverTheItems() {
        Game.start();
        Game.toTitle(Game.FIRE);
        assertFalse(GameMidlet.screen.menuOpen);
        Game.press(Game.DOWN);
        assertTrue(GameMidlet.screen.menuOpen);
        assertEquals(0, GameMidlet.screen.menuCursor);
        step(Game.DOWN, 2);  // continue (1) is stepped over without a save
        step(Game.UP, 0);
        step(Game.UP, 4);    // wraps to exit
        step(Game.DOWN, 0);  // and back
        step(Game.RIGHT, 2);
        step(Game.RIGHT, 3);
        step(Game.LEFT, 2);
        step(Game.LEFT, 0);
        step(Game.LEFT, 4);
    }
}
