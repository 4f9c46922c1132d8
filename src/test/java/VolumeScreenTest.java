/*
 * Enters the volume screen from the title menu and steps the volume with the left and right keys.
 * After each press the step helper checks both GameCanvas.volume and soundOn.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Volume: right raises by 20 to 100, left lowers to 0 and turns sound off; 0 to 20 restarts music. */
public class VolumeScreenTest {
    private static void step(int key, int volume, boolean soundOn) {
        Game.press(key);
        assertEquals(volume, GameCanvas.volume);
        assertEquals(soundOn, GameCanvas.soundOn);
    }

    @Test
    public void arrowsChangeTheVolumeAndSound() {
        Game.toTitleMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(5, GameMidlet.screen.subState);
        // The first right press gives 60, so the screen opens at 40. The volume stops at 100 and
        // at 0, where a further press changes nothing.
        step(Game.RIGHT, 60, true);
        step(Game.RIGHT, 80, true);
        step(Game.RIGHT, 100, true);
        step(Game.RIGHT, 100, true);
        for (int v = 80; v > 0; v -= 20) {
            step(Game.LEFT, v, true);
        }
        step(Game.LEFT, 0, false);
        step(Game.LEFT, 0, false);
        // The current player is kept so the test can wait for a different one, because raising the
        // volume from 0 to 20 starts a new title track.
        javax.microedition.media.Player before = Game.musicPlayer();
        step(Game.RIGHT, 20, true);
        Game.waitForNewTrack(before); // the title track started again
        Game.press(Game.BACK);
        assertEquals(0, GameMidlet.screen.subState);
    }
}
