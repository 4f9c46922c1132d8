import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Exit: the dialog opens; back returns to the menu with music; confirm ends the game. */
public class ExitGameTest {
    @Test
    public void backReturnsAndConfirmEndsTheGame() {
        Game.toTitleMenu();
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(6, GameMidlet.screen.subState);
        javax.microedition.media.Player before = Game.musicPlayer();
        Game.press(Game.BACK);
        assertEquals(0, GameMidlet.screen.subState);
        Game.waitForNewTrack(before); // the title music again

        Game.press(Game.FIRE); // the menu opens again on exit
        Game.press(Game.FIRE);
        assertEquals(6, GameMidlet.screen.subState);
        Game.press(Game.FIRE);
        Game.waitFor("the MIDlet to be destroyed", new Game.Check() {
            public boolean ok() {
                return !GameCanvas.gameRunning && MIDletBridge.getCurrentMIDlet() != GameMidlet.instance;
            }
        }, 10000);
        assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
