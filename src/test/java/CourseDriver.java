/** Test helper for the course of a game: levels won and lost, saves, credits (keys as a player). */
public final class CourseDriver {
    private CourseDriver() {
    }

    /** On a hero's turn: the action menu's last item opens the system menu; its last item asks
     * to return to the title, and confirm does. */
    public static void exitToTitle() {
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitState("the title screen", 2, 20000);
    }

    /**
     * Plays on until the check holds: reads dialogue on, and on each hero turn attacks a bandit
     * standing next to the hero (when attack is set) or else takes 待机 (stay), keeping the
     * hero's facing.
     */
    public static void playTurns(boolean attack, Game.Check until, long millis) {
        long end = System.currentTimeMillis() + millis;
        long offMenuSince = 0;
        while (!until.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle did not come to that end: " + Game.describe());
            }
            BattleScreen s = GameCanvas.stage;
            if (s != null && GameCanvas.state == 5 && s.currentCommand == 2) {
                Game.press(Game.FIRE);
            }
            if (Game.heroMenuOpen()) {
                Player2 hero = s.activeUnit;
                Player2 bandit = null;
                for (int i = 0; attack && hero.flags[1] && i < s.pieces.size(); i++) {
                    Player2 p = (Player2) s.pieces.elementAt(i);
                    if (p.team == 0 && BattleDriver.distance(p, hero) == 1) {
                        bandit = p;
                    }
                }
                if (bandit == null) {
                    BattleDriver.stay();
                } else { // the cursor onto the bandit, confirm the target, then strike
                    BattleDriver.choose(BattleDriver.ATTACK);
                    BattleDriver.cursorTo(bandit.gridX, bandit.gridY);
                    Game.press(Game.FIRE);
                    Game.press(Game.FIRE);
                }
            }
            // a hero's turn left in an action that a key went astray into: back to the menu
            boolean offMenu = Game.heroTurnTakingKeys(s) && s.actionType != -1;
            if (!offMenu) {
                offMenuSince = 0;
            } else if (offMenuSince == 0) {
                offMenuSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - offMenuSince > 5000) {
                Game.press(Game.BACK);
                offMenuSince = 0;
            }
            Game.sleep(50);
        }
    }

    /** Watches a level title from its start to its end: was any white text drawn where 第N关 goes? */
    public static boolean titleTextShown() {
        Game.waitState("the level title", 8, 40000);
        boolean seen = false;
        while (GameCanvas.state == 8) {
            if (GameMidlet.screen.countdown > 0 && !seen) {
                seen = Game.anyPixel(56, 108, 64, 18, 0xFFFFFF);
            }
            Game.sleep(10);
        }
        return seen;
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
}
