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
