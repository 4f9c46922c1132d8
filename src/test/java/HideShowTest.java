/*
 * Puts a plain Canvas in front of the game through the MIDP Display and checks that the game
 * screen stops: running clears, the music player drops from STARTED to PREFETCHED and frameStart
 * stops changing. Making the game screen current again must restart the music and the frames, and
 * the title menu must answer a key once more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;

/** Hide and show: another screen over the game stops its music and frames; back again resumes them. */
public class HideShowTest {
    @Test
    public void hidingStopsMusicAndFramesShowingResumesThem() throws Exception {
        Game.toTitleMenu();
        assertTrue(GameCanvas.musicPlaying);
        assertEquals(Player.STARTED, Game.musicPlayer().getState());
        final GameCanvas screen = GameMidlet.screen;
        Display display = Display.getDisplay(GameMidlet.instance);

        display.setCurrent(new Canvas() { // e.g. an incoming call's screen
            protected void paint(Graphics g) {
            }
        });
        // Hiding happens after setCurrent returns, so both isShown and running are polled with a
        // ten-second limit instead of asserted at once.
        Game.waitFor("the game to be hidden", new Game.Check() {
            public boolean ok() {
                return !screen.isShown() && !screen.running;
            }
        }, 10000);
        assertFalse(GameCanvas.musicPlaying);
        assertEquals(Player.PREFETCHED, Game.musicPlayer().getState());
        // The timestamp is taken here and read again after half a second; any frame run in between
        // would have replaced it.
        long frame = screen.frameStart;
        Game.sleep(500);
        assertEquals(frame, screen.frameStart); // no frame ran

        display.setCurrent(screen);
        Game.waitFor("frames again", new Game.Check() {
            public boolean ok() {
                return screen.isShown() && screen.frameStart != frame;
            }
        }, 10000);
        assertTrue(GameCanvas.musicPlaying);
        assertEquals(Player.STARTED, Game.musicPlayer().getState());
        // Down from cursor 0 lands on 2 because, as in TitleMenuTest, continue at 1 is stepped
        // over when there is no save.
        Game.press(Game.DOWN); // the title menu answers keys again
        assertEquals(2, screen.menuCursor);
    }
}
