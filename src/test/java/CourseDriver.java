import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper for the course of a game: levels won and lost, saves, credits (keys as a player). */
public final class CourseDriver {
    public static final int KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;

    private CourseDriver() {
    }

    /** Boots the game, answers the music prompt, opens the title menu and waits there. */
    public static void toTitleMenu() {
        Game.start();
        Game.toTitle(Game.FIRE);
        Game.press(Game.FIRE); // opens the menu
    }

    /** From the open title menu: new game, through the level-1 script, to the first hero turn. */
    public static void newGameToHeroTurn() {
        Game.press(Game.FIRE);
        toBattle();
    }

    /** From a level's loading or title: waits for its opening script, reads it through, then
     * waits for a hero's turn. */
    public static void toBattle() {
        waitState("the level title", 8, 30000);
        waitState("the opening script", 5, 10000);
        Game.skipDialogue();
        Game.waitForHeroTurn();
    }

    /** On a hero's turn: the action menu's last item opens the system menu; its last item asks
     * to return to the title, and confirm does. */
    public static void exitToTitle() {
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        waitState("the title screen", 2, 20000);
    }

    /**
     * Plays on until the check holds: reads dialogue on, and on each hero turn attacks a bandit
     * standing next to the hero (when attack is set) or else takes 待机 (the fourth action),
     * keeping the hero's facing.
     */
    public static void playTurns(boolean attack, Game.Check until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!until.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle did not come to that end");
            }
            BattleScreen s = GameCanvas.stage;
            if (s != null && GameCanvas.state == 5 && s.commandArg == 2) {
                Game.press(Game.FIRE);
            }
            if (s != null && GameCanvas.state == 3 && s.phase2 == 1 && s.actionType == -1
                    && s.activeUnit != null && s.activeUnit.mode == 1 && GameCanvas.inputEnabled) {
                Player2 hero = s.activeUnit;
                Player2 bandit = null;
                for (int i = 0; attack && hero.flags[1] && i < s.pieces.size(); i++) {
                    Player2 p = (Player2) s.pieces.elementAt(i);
                    if (p.mode == 0 && Math.abs(p.gridX - hero.gridX) + Math.abs(p.gridY - hero.gridY) == 1) {
                        bandit = p;
                    }
                }
                int action = bandit != null ? 1 : 3;
                while (s.focusIndex != action && System.currentTimeMillis() < end) {
                    Game.press(Game.DOWN);
                }
                Game.press(Game.FIRE);
                if (bandit != null) { // the cursor onto the bandit, confirm the target, then strike
                    Game.press(bandit.gridX > hero.gridX ? Game.RIGHT : bandit.gridX < hero.gridX ? Game.LEFT
                            : bandit.gridY > hero.gridY ? Game.DOWN : Game.UP);
                    Game.press(Game.FIRE);
                }
                Game.press(Game.FIRE);
            }
            Game.sleep(50);
        }
    }

    /** Types a cheat code on the digit keys, as a player does during a battle. */
    public static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            Game.press(48 + digits.charAt(i) - '0');
        }
    }

    public static void waitState(String what, final int state, long millis) {
        Game.waitFor(what, new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == state;
            }
        }, millis);
    }

    /** Waits until the given screen colour shows at a point of the emulator's display. */
    public static void waitColour(String what, final int x, final int y, final int rgb, long millis) {
        Game.waitFor(what, new Game.Check() {
            public boolean ok() {
                return pixel(x, y) == rgb;
            }
        }, millis);
    }

    /** Watches a level title from its start to its end: was any white text drawn where 第N关 goes? */
    public static boolean titleTextShown() {
        waitState("the level title", 8, 40000);
        boolean seen = false;
        while (GameCanvas.state == 8) {
            if (GameMidlet.screen.countdown > 0 && !seen) {
                seen = anyPixel(56, 108, 64, 18, 0xFFFFFF);
            }
            Game.sleep(10);
        }
        return seen;
    }

    /** Whether the given colour shows anywhere in a rectangle of the display. */
    public static boolean anyPixel(int x, int y, int w, int h, int rgb) {
        int[] area = new int[w * h];
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        ((J2SEMutableImage) display.getDisplayImage()).getRGB(area, 0, w, x, y, w, h);
        for (int i = 0; i < area.length; i++) {
            if ((area[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    public static void waitPixelIn(String what, final int x, final int y, final int w, final int h,
            final int rgb, long millis) {
        Game.waitFor(what, new Game.Check() {
            public boolean ok() {
                return anyPixel(x, y, w, h, rgb);
            }
        }, millis);
    }

    /** Reads a pixel of what the emulator's display shows (0xRRGGBB). */
    public static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] rgb = new int[1];
        ((J2SEMutableImage) display.getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The record store's last record as the game wrote it, or null. */
    public static byte[] savedRecord() throws Exception {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("RS_Angel", true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static Player2 unit(String id) {
        return (Player2) GameCanvas.stage.unitsById.get(id);
    }
}
