/** Test helper for the level-1 battle tests: reaches the battle and reads who is on the board. */
public final class ScriptDriver {
    private ScriptDriver() {
    }

    /** From boot, starts a new game and waits for the level-1 opening script (state 5). */
    public static BattleScreen newGameToScript() {
        Game.start();
        Game.toTitle(Game.FIRE);
        Game.press(Game.FIRE); // opens the menu
        Game.press(Game.FIRE); // new game
        Game.waitFor("the opening script", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 5 && GameCanvas.stage != null;
            }
        }, 40000);
        return GameCanvas.stage;
    }

    /** From boot, plays the opening script and waits for the first hero turn. */
    public static BattleScreen newGameToHeroTurn() {
        BattleScreen s = newGameToScript();
        Game.skipDialogue();
        Game.waitForHeroTurn();
        return s;
    }

    /** In the hero's action menu, steps down to the option (0 move .. 5 system) and confirms. */
    public static void choose(int option) {
        BattleScreen s = GameCanvas.stage;
        for (int i = 0; i < 6 && s.focusIndex != option; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /** Moves the map cursor with the arrow keys. */
    public static void cursorTo(int col, int row) {
        BattleScreen s = GameCanvas.stage;
        for (int i = 0; i < 20 && (s.cursorCol != col || s.cursorRow != row); i++) {
            Game.press(s.cursorCol < col ? Game.RIGHT : s.cursorCol > col ? Game.LEFT
                    : s.cursorRow < row ? Game.DOWN : Game.UP);
        }
    }

    /** The bandit nearest to the unit (fewest steps), or null when none is left. */
    public static Player2 nearestEnemy(Player2 unit) {
        Player2 best = null;
        for (int i = 0; i < GameCanvas.stage.pieces.size(); i++) {
            Player2 p = (Player2) GameCanvas.stage.pieces.elementAt(i);
            if (p.mode == 0 && (best == null || distance(p, unit) < distance(best, unit))) {
                best = p;
            }
        }
        return best;
    }

    public static int distance(Player2 a, Player2 b) {
        return Math.abs(a.gridX - b.gridX) + Math.abs(a.gridY - b.gridY);
    }

    /** Moves the active hero (menu open) to the free cell in its range nearest to a bandit. */
    public static void moveTowardsEnemy() {
        final BattleScreen s = GameCanvas.stage;
        choose(0);
        Game.waitFor("the move range", new Game.Check() {
            public boolean ok() {
                return s.reachable != null;
            }
        }, 5000);
        Player2 enemy = nearestEnemy(s.activeUnit);
        int col = s.activeUnit.gridX, row = s.activeUnit.gridY;
        for (int c = 0; c < s.mapWidth; c++) {
            for (int r = 0; r < s.mapHeight; r++) {
                int d = Math.abs(enemy.gridX - c) + Math.abs(enemy.gridY - r);
                if (s.reachable[c][r] && s.boardLayout[c][r] == -1 && d > 0
                        && d < Math.abs(enemy.gridX - col) + Math.abs(enemy.gridY - row)) {
                    col = c;
                    row = r;
                }
            }
        }
        cursorTo(col, row);
        Game.press(Game.FIRE);
        Game.waitFor("the menu after the move", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 3 && s.actionType == -1 && GameCanvas.inputEnabled;
            }
        }, 15000);
    }

    /** Waits until the active hero's action menu is back and taking keys. */
    public static void waitForMenu() {
        Game.waitFor("the hero's action menu", new Game.Check() {
            public boolean ok() {
                BattleScreen s = GameCanvas.stage;
                return GameCanvas.state == 3 && s.phase2 == 1 && s.actionType == -1 && GameCanvas.inputEnabled;
            }
        }, 15000);
    }

    /**
     * With the skill list open at its first skill, casts it at the nearest bandit; when the
     * bandit is out of range or the mana is short, backs out to the action menu instead.
     */
    public static void castFirstSkill() {
        BattleScreen s = GameCanvas.stage;
        Player2 target = nearestEnemy(s.activeUnit);
        Game.press(Game.FIRE);
        if (s.actionType != 2 || !s.attackable[target.gridX][target.gridY]) {
            Game.press(Game.BACK, s.actionType == 2 ? 2 : 1);
            return;
        }
        cursorTo(target.gridX, target.gridY);
        Game.press(Game.FIRE); // shows the area
        Game.press(Game.FIRE); // casts
        waitForMenu();
    }

    /** Plays the active hero's turn: moves towards a bandit, casts a skill at it, then stays. */
    public static void playHeroTurn() {
        BattleScreen s = GameCanvas.stage;
        if (s.activeUnit.flags[0]) {
            moveTowardsEnemy();
        }
        if (s.activeUnit.flags[2]) {
            choose(2);
            castFirstSkill();
        }
        stay();
    }

    /** Ends the active hero's turn with stay, keeping its facing. */
    public static void stay() {
        choose(3);
        Game.press(Game.FIRE);
    }

    public static Player2 unit(int id) {
        return (Player2) GameCanvas.stage.unitsById.get(String.valueOf(id));
    }
}
