import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Boot: answering the music prompt with back shows the title screen in silence. */
public class BootMusicOffTest {
    @Test
    public void backAtThePromptTurnsSoundOff() {
        Game.start();
        Game.toTitle(Game.BACK);
        assertFalse(GameCanvas.soundOn);
        assertEquals(0, GameCanvas.volume);
        assertFalse(Game.musicOn());
    }
}
