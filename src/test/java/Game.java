import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: starts GameMidlet under MicroEmulator's headless front end in this JVM (one game a
 * JVM: GameCanvas keeps its state in statics) and presses keys as a player does.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    private Game() {
    }

    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
        waitFor("the game canvas", new Check() {
            public boolean ok() {
                return GameMidlet.screen != null && GameMidlet.screen.isShown();
            }
        }, 20000);
    }

    /**
     * Waits while the game drops keys (a dialog or panel still opening, a pause after a screen
     * change, the title screen's cool-down), then holds the key for
     * two frames, releases it and leaves a gap.
     */
    public static void press(int code) {
        waitFor("input to be enabled", new Check() {
            public boolean ok() {
                return GameCanvas.inputEnabled && GameCanvas.pauseTicks == 0
                        && (GameCanvas.state != 2 || GameMidlet.screen.inputCooldown == 0);
            }
        }, 10000);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        sleep(120);
        display.keyReleased(code);
        sleep(150);
    }

    public static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** From boot, answers the music prompt with the given key and waits for the title screen. */
    public static void toTitle(int answer) {
        waitFor("the music prompt", new Check() {
            public boolean ok() {
                return GameCanvas.inputEnabled && GameMidlet.screen.titleTimer == 40;
            }
        }, 20000);
        press(answer);
        waitFor("the title screen", new Check() {
            public boolean ok() {
                return GameCanvas.state == 2 && GameCanvas.inputEnabled;
            }
        }, 10000);
    }

    /** Turns dialogue pages until the level script has finished. */
    public static void skipDialogue() {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.state != 3 || GameCanvas.stage.commandArg != -1) {
            if (GameCanvas.stage != null && GameCanvas.stage.commandArg == 2) {
                press(FIRE);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the script did not end");
            }
            sleep(50);
        }
    }

    /** Waits for a hero's turn with the action menu open and taking keys. */
    public static void waitForHeroTurn() {
        waitFor("a hero's turn menu", new Check() {
            public boolean ok() {
                BattleScreen s = GameCanvas.stage;
                return GameCanvas.state == 3 && s.phase2 == 1 && s.activeUnit != null
                        && s.activeUnit.mode == 1 && GameCanvas.inputEnabled;
            }
        }, 30000);
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour (0xRRGGBB) of one pixel of the last painted frame. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The MIDI player GameCanvas's MidiPlayer holds now, or null. */
    public static javax.microedition.media.Player musicPlayer() {
        try {
            java.lang.reflect.Field field = MidiPlayer.class.getDeclaredField("player");
            field.setAccessible(true);
            return (javax.microedition.media.Player) field.get(GameCanvas.soundManager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a music track is started. */
    public static boolean musicOn() {
        javax.microedition.media.Player player = musicPlayer();
        return player != null && player.getState() == javax.microedition.media.Player.STARTED;
    }

    /** Waits for a track other than the given player to be started. */
    public static void waitForNewTrack(final javax.microedition.media.Player before) {
        waitFor("a new music track", new Check() {
            public boolean ok() {
                return musicOn() && musicPlayer() != before;
            }
        }, 5000);
    }
}
