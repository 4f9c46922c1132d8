/** Plays a battle for the BattleScreen tests: turns, the turn menu, the map cursor and the units. */
public final class BattleDriver {
    /** Turn-menu rows (BattleScreen.actionLabels): move, attack, skill, stay, status, system. */
    public static final int MOVE = 0, ATTACK = 1, SKILL = 2, STAY = 3, STATUS = 4, SYSTEM = 5;

    private BattleDriver() {
    }

    public static BattleScreen stage() {
        return GameCanvas.stage;
    }

    public static Player2 unit(int id) {
        return (Player2) stage().unitsById.get(String.valueOf(id));
    }

    public static int distance(Player2 a, Player2 b) {
        return Math.abs(a.gridX - b.gridX) + Math.abs(a.gridY - b.gridY);
    }

    /** The bandit nearest to the unit (fewest steps) on a cell marked in the grid (null: anywhere), or null. */
    public static Player2 nearestBandit(Player2 unit, boolean[][] marked) {
        Player2 best = null;
        for (int i = 0; i < stage().pieces.size(); i++) {
            Player2 p = (Player2) stage().pieces.elementAt(i);
            if (p.team == 0 && (marked == null || marked[p.gridX][p.gridY])
                    && (best == null || distance(p, unit) < distance(best, unit))) {
                best = p;
            }
        }
        return best;
    }

    /**
     * Waits for the turn after the given unit's (its gauge, over 140 while its turn lasts, drops),
     * paging through any dialogue in between; for a hero, until its menu takes keys.
     */
    public static Player2 nextTurn(final Player2 previous) {
        final BattleScreen s = stage();
        Game.waitFor("the end of the turn", new Game.Check() {
            public boolean ok() {
                return s.activeUnit != previous || previous.gauge[0] <= 140;
            }
        }, 30000);
        long end = System.currentTimeMillis() + 60000;
        while (s.battleState == 3 || s.activeUnit.gauge[0] <= 140) {
            if (GameCanvas.state == 5 && s.currentCommand == 2) {
                Game.press(Game.FIRE);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no next turn");
            }
            Game.sleep(10);
        }
        if (s.activeUnit.team == 1) {
            Game.waitForHeroTurn();
        }
        return s.activeUnit;
    }

    public static Player2 nextHeroTurn(Player2 previous) {
        Player2 next = nextTurn(previous);
        while (next.team != 1) {
            next = nextTurn(next);
        }
        return next;
    }

    /**
     * Moves the menu highlight down to the given row and confirms it (the highlight skips rows
     * not enabled, so after a round of six presses confirm takes whatever row it is on).
     */
    public static void choose(int row) {
        for (int i = 0; i < 6 && stage().focusIndex != row; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /** Moves the map cursor to the cell with the arrows, across first, then up or down. */
    public static void cursorTo(int col, int row) {
        BattleScreen s = stage();
        for (int i = 0; s.cursorCol != col || s.cursorRow != row; i++) {
            if (i == s.mapWidth + s.mapHeight) {
                throw new AssertionError("the cursor did not reach " + col + "," + row);
            }
            Game.press(s.cursorCol < col ? Game.RIGHT : s.cursorCol > col ? Game.LEFT
                    : s.cursorRow < row ? Game.DOWN : Game.UP);
        }
    }

    /** Ends the active hero's turn with stay, keeping its facing. */
    public static void stay() {
        choose(STAY);
        Game.press(Game.FIRE);
    }

    /**
     * On a hero's turn: walks next to a bandit, behind it where it can, and returns that bandit
     * with the menu open again; returns null, back at the menu, when none is in reach.
     */
    public static Player2 stepNextToBandit() {
        BattleScreen s = stage();
        Player2 hero = s.activeUnit;
        choose(MOVE);
        int[][] behind = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}}; // of a unit facing up, down, left, right
        for (int i = 0; i < s.pieces.size(); i++) {
            Player2 bandit = (Player2) s.pieces.elementAt(i);
            for (int k = 0; k < 4 && bandit.team == 0; k++) {
                int[] d = behind[(bandit.direction + k) % 4];
                int x = bandit.gridX + d[0], y = bandit.gridY + d[1];
                if (x == hero.gridX && y == hero.gridY) {
                    Game.press(Game.BACK);
                    return bandit;
                }
                if (x >= 0 && y >= 0 && x < s.mapWidth && y < s.mapHeight && s.reachable[x][y]
                        && s.boardLayout[x][y] == -1) {
                    cursorTo(x, y);
                    Game.press(Game.FIRE);
                    Game.waitForHeroTurn();
                    return bandit;
                }
            }
        }
        Game.press(Game.BACK);
        return null;
    }

    /**
     * On a hero's turn: moves it to the free cell in its range nearest to the nearest bandit (not
     * necessarily next to it), and waits for the menu again.
     */
    public static void moveTowardsBandit() {
        final BattleScreen s = stage();
        choose(MOVE);
        Game.waitFor("the move range", new Game.Check() {
            public boolean ok() {
                return s.reachable != null;
            }
        }, 5000);
        Player2 enemy = nearestBandit(s.activeUnit, null);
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
        Game.waitForHeroTurn();
    }

    /**
     * On a hero's turn: casts its first skill at the nearest bandit in the skill's range and
     * returns true with the menu open again; when none is in range or the mana is short, backs
     * out to the menu and returns false.
     */
    public static boolean castFirstSkill() {
        BattleScreen s = stage();
        choose(SKILL);
        Game.press(Game.FIRE);
        Player2 target = s.actionType == 2 ? nearestBandit(s.activeUnit, s.attackable) : null;
        if (target == null) {
            Game.press(Game.BACK, s.actionType == 2 ? 2 : 1);
            return false;
        }
        cursorTo(target.gridX, target.gridY);
        Game.press(Game.FIRE); // shows the area
        Game.press(Game.FIRE); // casts
        Game.waitForHeroTurn();
        return true;
    }

    /** Plays the active hero's turn: moves towards a bandit, casts a skill at one in range, then stays. */
    public static void playHeroTurn() {
        BattleScreen s = stage();
        if (s.activeUnit.flags[0]) {
            moveTowardsBandit();
        }
        if (s.activeUnit.flags[2]) {
            castFirstSkill();
        }
        stay();
    }
}
