/*
 * Boots the game and reads the pixel at 88,110 during two bootTimer windows. The test requires the
 * two samples to differ, the first to be non-white and the state to be 1. It then confirms the
 * music prompt and waits for a started track at volume 40.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Boot: two logos, then the music prompt; confirming turns sound on and starts the title track. */
public class BootMusicOnTest {
    @Test
    public void twoLogosThenConfirmTurnsMusicOn() {
        Game.start();
        Game.waitFor("the first logo", new Game.Check() {
            public boolean ok() {
                // The two windows, 5 to 15 ticks and 25 to 35, are sampled separately, so each
                // read falls inside one logo's span.
                return GameMidlet.screen.bootTimer > 5 && GameMidlet.screen.bootTimer < 15;
            }
        }, 10000);
        int first = Game.pixel(88, 110);
        Game.waitFor("the second logo", new Game.Check() {
            public boolean ok() {
                return GameMidlet.screen.bootTimer > 25 && GameMidlet.screen.bootTimer < 35;
            }
        }, 10000);
        int second = Game.pixel(88, 110);
        assertNotEquals(0xFFFFFF, first);
        assertNotEquals(first, second);
        assertEquals(1, GameCanvas.state);

        Game.toTitle(Game.FIRE);
        assertTrue(GameCanvas.soundOn);
        // A null previous player means any started track counts.
        Game.waitForNewTrack(null);
        assertEquals(40, GameCanvas.volume);
    }
}
