/** Plays level 1's battle for the BattleScreen tests: reaching it, turns, the turn menu and the map cursor. */
public final class BattleDriver {
    /** Turn-menu rows (BattleScreen.actionLabels): move, attack, skill, stay, status, system. */
    public static final int MOVE = 0, ATTACK = 1, SKILL = 2, STAY = 3, STATUS = 4;

    private BattleDriver() {
    }

    public static BattleScreen stage() {
        return GameCanvas.stage;
    }

    /** New game from boot, through the level title and its script, to the first hero's turn. */
    public static BattleScreen toFirstHeroTurn() {
        Game.start();
        Game.toTitle(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the opening script", new Game.Check() {
            public boolean ok() {
                return GameCanvas.state == 5;
            }
        }, 40000);
        Game.skipDialogue();
        Game.waitForHeroTurn();
        return stage();
    }

    /**
     * Waits for the turn after the given unit's (its gauge, over 140 while its turn lasts, drops),
     * paging through any dialogue in between; for a hero, until its menu takes keys.
     */
    public static Player2 nextTurn(final Player2 previous) {
        final BattleScreen s = stage();
        Game.waitFor("the end of the turn", new Game.Check() {
            public boolean ok() {
                return s.activeUnit != previous || previous.velocity[0] <= 140;
            }
        }, 30000);
        long end = System.currentTimeMillis() + 60000;
        while (s.phase2 == 3 || s.activeUnit.velocity[0] <= 140) {
            if (GameCanvas.state == 5 && s.commandArg == 2) {
                Game.press(Game.FIRE);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no next turn");
            }
            Game.sleep(10);
        }
        if (s.activeUnit.mode == 1) {
            Game.waitForHeroTurn();
        }
        return s.activeUnit;
    }

    public static Player2 nextHeroTurn(Player2 previous) {
        Player2 next = nextTurn(previous);
        while (next.mode != 1) {
            next = nextTurn(next);
        }
        return next;
    }

    /** Moves the menu highlight to the given row with the arrows and confirms it. */
    public static void choose(int row) {
        while (stage().focusIndex != row) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /** Moves the map cursor to the cell with the arrows. */
    public static void cursorTo(int col, int row) {
        BattleScreen s = stage();
        while (s.cursorCol != col || s.cursorRow != row) {
            if (s.cursorCol != col) {
                Game.press(s.cursorCol < col ? Game.RIGHT : Game.LEFT);
            } else {
                Game.press(s.cursorRow < row ? Game.DOWN : Game.UP);
            }
        }
    }

    /** Waits until the turn menu is back after an action played. */
    public static void waitForMenu() {
        Game.waitFor("the turn menu", new Game.Check() {
            public boolean ok() {
                BattleScreen s = stage();
                return GameCanvas.state == 3 && s.phase2 == 1 && s.actionType == -1 && GameCanvas.inputEnabled;
            }
        }, 30000);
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
            for (int k = 0; k < 4 && bandit.mode == 0; k++) {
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
                    waitForMenu();
                    return bandit;
                }
            }
        }
        Game.press(Game.BACK);
        return null;
    }

    public static void stay() {
        choose(STAY);
        Game.press(Game.FIRE);
    }
}
