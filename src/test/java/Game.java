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
     * change, the title screen's cool-down, the battle's own hold-off after a key), then holds the
     * key until a whole frame has run with it, releases it and leaves a gap.
     */
    public static void press(final int code) {
        waitFor("input to be enabled", new Check() {
            public boolean ok() {
                BattleScreen s = GameCanvas.stage;
                int holdOff = s == null || (GameCanvas.state != 3 && GameCanvas.state != 5) ? 0
                        : code == FIRE ? s.confirmKeyDelay : code == BACK ? s.backKeyDelay : code < 0 ? s.directionKeyDelay : 0;
                return GameCanvas.inputEnabled && GameCanvas.pauseTicks == 0 && holdOff == 0
                        && (GameCanvas.state != 2 || GameMidlet.screen.inputCooldown == 0);
            }
        }, 10000);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        for (int frames = 0; frames < 2; frames++) { // the frame under way, then one more
            long start = GameMidlet.screen.frameStart;
            for (int waited = 0; GameMidlet.screen.frameStart == start && waited < 2000; waited += 5) {
                sleep(5);
            }
        }
        display.keyReleased(code);
        sleep(150);
    }

    public static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Types digits on the number keys (a cheat code during a battle). */
    public static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(48 + digits.charAt(i) - '0');
        }
    }

    /** From boot, answers the music prompt with the given key and waits for the title screen. */
    public static void toTitle(int answer) {
        waitFor("the music prompt", new Check() {
            public boolean ok() {
                return GameCanvas.inputEnabled && GameMidlet.screen.bootTimer == 40;
            }
        }, 20000);
        press(answer);
        waitFor("the title screen", new Check() {
            public boolean ok() {
                return GameCanvas.state == 2 && GameCanvas.inputEnabled;
            }
        }, 10000);
    }

    /** Boots the game, answers the music prompt with confirm and opens the title menu. */
    public static void toTitleMenu() {
        start();
        toTitle(FIRE);
        press(FIRE);
    }

    /** From boot: a new game from the title menu, through level 1's opening script, to the first hero's turn. */
    public static BattleScreen newGameToHeroTurn() {
        toTitleMenu();
        press(FIRE); // new game
        return toBattle();
    }

    /** From a level loading (new game, continue, a level won): waits for its title (state 8), then its opening script (state 5). */
    public static BattleScreen toScript() {
        waitState("the level title", 8, 40000);
        waitState("the opening script", 5, 10000);
        return GameCanvas.stage;
    }

    /** From a level loading (new game, continue, a level won): through its title and opening script to a hero's turn. */
    public static BattleScreen toBattle() {
        toScript();
        skipDialogue();
        waitForHeroTurn();
        return GameCanvas.stage;
    }

    /** Turns dialogue pages until the level script has finished. */
    public static void skipDialogue() {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.state != 3 || GameCanvas.stage.currentCommand != -1) {
            if (GameCanvas.stage != null && GameCanvas.stage.currentCommand == 2) {
                press(FIRE);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the script did not end");
            }
            sleep(50);
        }
    }

    /** Whether a hero's action menu is open, with no action under way, and taking keys. */
    public static boolean heroMenuOpen() {
        BattleScreen s = GameCanvas.stage;
        return heroTurnTakingKeys(s) && s.actionType == -1;
    }

    /** Whether it is a hero's turn and the battle takes keys (in its menu or in an action picked from it). */
    public static boolean heroTurnTakingKeys(BattleScreen s) {
        return GameCanvas.state == 3 && s != null && s.battleState == 1
                && s.activeUnit != null && s.activeUnit.team == 1 && GameCanvas.inputEnabled;
    }

    /** Waits for a hero's turn, or for its action menu to be back after an action played. */
    public static void waitForHeroTurn() {
        waitFor("a hero's turn menu", new Check() {
            public boolean ok() {
                return heroMenuOpen();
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
                throw new AssertionError("timed out waiting for " + what + ": " + describe());
            }
            sleep(20);
        }
    }

    /** Where the game stands, for a failure message: its state, the battle's phases and each unit's side, cell, HP and gauge. */
    public static String describe() {
        BattleScreen s = GameCanvas.stage;
        String text = "state " + GameCanvas.state + ", input " + GameCanvas.inputEnabled;
        if (s == null) {
            return text;
        }
        text += ", battleState " + s.battleState + ", actionType " + s.actionType
                + ", currentCommand " + s.currentCommand + ", menu row " + s.focusIndex;
        for (int i = 0; i < s.pieces.size(); i++) {
            Player2 p = (Player2) s.pieces.elementAt(i);
            text += ", [" + (p == s.activeUnit ? "active " : "") + "side " + p.team + " at " + p.gridX + ","
                    + p.gridY + " hp " + p.health + " gauge " + p.gauge[0] + "]";
        }
        return text;
    }

    public static void waitState(String what, final int state, long millis) {
        waitFor(what, new Check() {
            public boolean ok() {
                return GameCanvas.state == state;
            }
        }, millis);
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

    /** Whether the colour shows anywhere in a rectangle of the last painted frame. */
    public static boolean anyPixel(int x, int y, int w, int h, int rgb) {
        int[] area = new int[w * h];
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.getDisplayImage().getRGB(area, 0, w, x, y, w, h);
        for (int i = 0; i < area.length; i++) {
            if ((area[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the colour shows somewhere in a rectangle of the display (1 by 1: at a point). */
    public static void waitColour(String what, final int x, final int y, final int w, final int h,
            final int rgb, long millis) {
        waitFor(what, new Check() {
            public boolean ok() {
                return anyPixel(x, y, w, h, rgb);
            }
        }, millis);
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
