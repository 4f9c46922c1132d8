import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{

    public static final int ACTION_ATTACK = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_ITEM = 5;
    public static final int ACTION_SPECIAL = 6;
    public static final int NO_INDEX = -1;
    public static final int[] ACTION_IDS = {
        7, 8, 9, 10, 14, 15, 19, 21,
        22, 38, 39, 54, 55, 60, 61, 81
    };
    public static int ACTION_DESCRIPTIONS[][];
    public Image[] frames;
    public Hashtable imageTable;
    public int selectedIndex = NO_INDEX;
    public int[] pendingArgs;
    public int phase = 0;
    public int activeSlot = NO_INDEX;
    public Image cursorImage;
    public Image background;
    /**
     * Layout is {x, y, target x, target y, result[4]}. Entries stay -1 when nothing was chosen.
     */
    public int[] bestMove;
    public int actingSide = 0;
    public int menuCount = 0;
    public int mode = NO_INDEX;
    public int turnCount = 0;
    public boolean animating = false;
    public int phase2 = NO_INDEX;
    public int actionType = -2;
    public boolean hasAction = false;
    public int levelTimer = 0;
    public int cycle = 0;
    public int frameCounter = 0;
    public int animX;
    public int animY;
    public int animDir = NO_INDEX;
    public int cursorY = NO_INDEX;
    public int mapCols = 8;
    public int mapRows = 8;
    public int actionFlag = 0;
    public int menuCount2 = 0;
    public int half = 0;
    public int stripeCount = 0;
    public int actionCost = 0;
    public Player2 activeUnit = null;
    public Vector actionKinds = new Vector();
    public int cellW = NO_INDEX;
    public Vector actionParams = new Vector();
    public boolean[][] reachable = null;
    public boolean[][] attackable = null;
    public boolean bgmOn = false;
    public boolean actionMode = false;
    public boolean isWon = false;
    public Vector animations = new Vector();
    public Vector commands = new Vector();
    public Vector effects = new Vector();
    public Vector actionQueue = new Vector();
    /**
     * Frame countdown shared by the step handlers. NO_INDEX means the current step has not started
     * yet.
     */
    public int lastMenuPick = NO_INDEX;
    public Vector unitEntries = new Vector();
    public Vector moveTargets = new Vector();
    public Vector rangeTiles = new Vector();
    public Vector eventList;
    public Vector buffsList;
    public Hashtable indexByKey;
    public int[] commandStream;
    /**
     * Read position in commandStream. Every new stream resets it to 0.
     */
    public int maxHp;
    /**
     * Command now running. NO_INDEX lets advanceScript fetch the next one.
     */
    public int commandArg;
    /**
     * Argument of the current pair in phase 2 streams. When actionType is -2, the step handlers
     * use it as an index into their vectors.
     */
    public int maxMp;
    public int attack;
    public int defense;
    public int stepX;
    public int exp;
    public int level;
    public int maxExp;
    public int[] moveCosts;
    public int moveCostIndex;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int topRows;
    public int topRowHeight;
    public int[][] cellScreenX;
    public int[][] cellScreenY;
    public int offsetX;
    public int offsetY;
    public Hashtable unitsById;
    public Vector pieces;
    /**
     * -1 marks an empty cell. Any other value is a unit id whose string form keys unitsById.
     */
    public int[][] boardLayout;
    public int mapPixelW;
    public int mapPixelH;

/**
 * Returns {score, index used for computeDamage}. Returns null only when the second branch finds no
 * unlocked item. Only cells set in tiles are scored.
 */
private int[] scoreTargets(boolean[][] tiles, boolean isAlly, boolean includeActive, int x, int y) {
        int[] result = {
            NO_INDEX, NO_INDEX
        };
        int score = 0;
        int currentIndex;
        if (isAlly) {
            Player2 unit;
            currentIndex = activeUnit.findCurrentIndex();
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    if (!tiles[col][row]) {
                        continue;
                    }
                    unit = (Player2) unitsById.get(String.valueOf(boardLayout[col][row]));
                    if (unit == null || unit.mode != 1) {
                        continue;
                    }
                    int dmg = activeUnit.computeDamage(currentIndex, unit, new int[]{x, y});
                    score += dmg;
                    // A predicted kill adds a flat 50 on top of the damage. For example, dmg 30 on
                    // a unit with health 20 that is below 50 and has index 1 scores 30 + 50 + 30 +
                    // 30 = 140.
                    if (dmg >= unit.health) {
                        score += 50; // 预估伤害>=当前生命值，即将击杀
                    }
                    if (unit.isHealthBelow(50)) {
                        score += dmg;
                    }
                    if (unit.index == 1) {
                        score += dmg;
                    }
                }
            }
        } else {
            // Index 9 adds twice the damage and index 10 three times. For example, dmg 10 on an
            // index 10 unit scores 10 + 30 = 40.
            if ((currentIndex = activeUnit.findUnlockedItem()) == -1) {
                return null;
            }
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    if (!tiles[col][row]) {
                        continue;
                    }
                    Player2 unit = (Player2) unitsById.get(String.valueOf(boardLayout[col][row]));
                    // When includeActive is set, the cell (x, y) is scored as the active unit
                    // itself, whatever boardLayout holds there. Its damage then counts twice
                    // through the unit == activeUnit bonus.
                    if (includeActive && col == x && row == y) {
                        unit = activeUnit; // 目标格视为当前单位所在位置
                    }
                    if (unit != null && (unit.mode == 0 || includeActive && col == x && row == y)) {
                        int dmg = activeUnit.computeDamage(currentIndex, unit, new int[]{x, y});
                        score += dmg;
                        if (unit == activeUnit) {
                            score += dmg;
                        }
                        if (unit.isHealthBelow(20)) {
                            score += dmg;
                        }
                        if (unit.index == 9) {
                            score += dmg * 2;
                        }
                        if (unit.index == 10) {
                            score += dmg * 3;
                        }
                    }
                }
            }
        }
        result[0] = score;
        result[1] = currentIndex;
        return result;
    }

    // 各单位到(x, y)的曼哈顿距离之和，乘2后除以单位数
    private static int sumDistance(Vector vector, int x, int y) {
        Player2 unit;
        int total = 0;
        int size = vector.size();
        for (int idx = 0; idx < size; idx++) {
            total += Math.abs((unit = (Player2) vector.elementAt(idx)).gridX - x) + Math.abs(unit.gridY - y);
        }
        // The vector must not be empty, since its size is the divisor. Integer division: distances
        // 3 and 4 give 7 * 2 / 2 = 7.
        return total * 2 / size;
    }

    // 找出最优移动与动作
    private int[] findBestMove() {
        int[] result = {
            -1, -1, -1, -1, -1
        };
        int[][] scores = new int[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                scores[x][y] = 0;
            }
        }
        int[][][] paths = new int[mapWidth][mapHeight][5];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                for (int k = 0; k < 5; k++) {
                    paths[x][y][k] = 0;
                }
            }
        }
        int[] allyBest;
        int[] foeBest;
        Vector foes;
        Vector allies;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {

                // 被其他单位占据的格子得分为0
                if (!reachable[x][y]) {
                    continue;
                } else if (boardLayout[x][y] != -1 && boardLayout[x][y] != activeUnit.index) {
                    scores[x][y] = 0;
                    continue;
                }

                int dist = sumDistance(collectUnits(true), x, y);
                allies = reachableUnits(collectUnits(true), x, y, activeUnit.getPrevValue(), true);
                foes = reachableUnits(collectUnits(false), x, y, activeUnit.getNextValue(), false);
                foeBest = null;
                if (foes != null) {
                    foeBest = bestTarget(foes, false, x, y);
                }
                allyBest = null;
                if (allies != null) {
                    allyBest = bestTarget(allies, true, x, y);
                    scores[x][y] = dist;
                } else {
                    scores[x][y] = -dist;
                }
                if (allyBest != null && foeBest != null) {
                    // On equal target scores, the ally result is kept. bestTarget results must
                    // have at least four ints, because index 3 is read below.
                    paths[x][y] = foeBest[2] > allyBest[2] ? foeBest : allyBest;
                }
                if (allyBest == null && foeBest != null) {
                    paths[x][y] = foeBest;
                }
                if (allyBest != null && foeBest == null) {
                    paths[x][y] = allyBest;
                }
            }
        }
        int best = 0;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (best < scores[x][y]) {
                    best = scores[x][y];
                }
            }
        }
        // No cell scored above zero. best becomes the negative score closest to zero, negated. For
        // scores -2 and -8, best is 2.
        if (best == 0) {
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    if (scores[x][y] < 0 && (best == 0 || best < scores[x][y])) {
                        best = scores[x][y];
                    }
                }
            }
            best = -best;
        }
        // Negative scores are lifted by twice the best. With a best of 5, -2 becomes 8 and -8
        // becomes 2. With a best of 2 from the all-negative case, they become 2 and -4.
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (scores[x][y] < 0) {
                    scores[x][y] += 2 * best;
                }
            }
        }

        int bestValue = -1;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (!reachable[x][y]) {
                    continue;
                }
                // Only values of 0 or more can win, since bestValue starts at -1. The strict
                // compare keeps the first cell found, scanning column by column. result[2] and
                // result[3] stay -1 unless the winning cell has a nonzero target score.
                // advanceScript reads that -1 as "no target".
                if (bestValue < paths[x][y][2] + scores[x][y]) {
                    bestValue = paths[x][y][2] + scores[x][y];
                    result[0] = x;
                    result[1] = y;
                    if (paths[x][y][2] != 0) {
                        result[2] = paths[x][y][0];
                        result[3] = paths[x][y][1];
                    }
                    result[4] = paths[x][y][3];
                }
            }
        }
        return result;
    }


    /**
     * 根据当前状态装载要执行的命令流。
     */
    public final void beginPhase() {
        activeSlot = NO_INDEX;
        // Sources are tried in a fixed order and the first that applies wins. Streams from
        // buffsList are keyed "slot/index", and activeSlot records which slot ran. Each load
        // resets maxHp to 0 and sets state 5.
        if (takeFlag()) {
            int idx = ((int[]) indexByKey.get("0/0"))[0];
            commandStream = (int[]) buffsList.elementAt(idx);
            maxHp = 0;
            GameCanvas.state = 5;
            activeSlot = 0;
            phase = 2;
            return;
        }
        if (tryAdvanceA()) {
            actionType = -2;
            int[] entry = (int[]) indexByKey.get(new StringBuffer().append("2/").append(selectedIndex).toString());
            int idx = entry[0];
            commandStream = (int[]) buffsList.elementAt(idx);
            maxHp = 0;
            GameCanvas.state = 5;
            activeSlot = 2;
            phase = 2;
            return;
        }
        if (tryAdvanceB()) {
            int[] entry;
            actionType = -2;
            entry = (int[]) indexByKey.get(new StringBuffer().append("3/").append(selectedIndex).toString());
            int idx = entry[0];
            commandStream = (int[]) buffsList.elementAt(idx);
            int unused = 0;
            maxHp = 0;
            GameCanvas.state = 5;
            activeSlot = 3;
            phase = 2;
            return;
        }
        if (bgmOn) {
            // Each vector entry is a record of at least five ints. Records are packed back to
            // back, so phase 1 reads one command every 5 ints.
            commandStream = new int[animations.size() * 5];
            Object o = null;
            for (int idx = 0; idx < animations.size(); idx++) {
                int[] entry = (int[]) animations.elementAt(idx);
                System.arraycopy(entry, 0, commandStream, idx * 5, 5);
            }
            maxHp = 0;
            GameCanvas.state = 5;
            phase = 1;
            return;
        }
        // phase is left unchanged here and in the isWon branch, so the stride is whatever the last
        // stream used.
        if (actionMode) {
            commandStream = new int[commands.size() * 5];
            Object o = null;
            for (int idx = 0; idx < commands.size(); idx++) {
                int[] entry = (int[]) commands.elementAt(idx);
                System.arraycopy(entry, 0, commandStream, idx * 5, 5);
            }
            maxHp = 0;
            GameCanvas.state = 5;
            return;
        }
        if (isWon) {
            commandStream = new int[effects.size() * 5];
            Object o = null;
            for (int idx = 0; idx < effects.size(); idx++) {
                int[] entry = (int[]) effects.elementAt(idx);
                System.arraycopy(entry, 0, commandStream, idx * 5, 5);
            }
            maxHp = 0;
            GameCanvas.state = 5;
            return;
        }
        if (animating) {
            int[] entry;
            actionType = -2;
            entry = (int[]) indexByKey.get("1/0");
            // If "1/0" is missing, no stream is loaded. animating is still cleared, so this branch
            // does not repeat.
            if (entry != null) {
                int idx = entry[0];
                commandStream = (int[]) buffsList.elementAt(idx);
                maxHp = 0;
                GameCanvas.state = 5;
            }
            activeSlot = 1;
            animating = false;
            phase = 2;
            return;
        }
    }

    /**
     * 读取命令流中的下一条命令；命令流结束时按最后一个动作结束当前阶段。
     */
    public final void advanceScript() {
        int firstCmd;
        if (commandArg == NO_INDEX) {
            // Phase 1 streams hold 5-int records, of which only the command is read here. Phase 2
            // streams hold (command, argument) pairs, and the argument goes into maxMp.
            if (maxHp < commandStream.length) {
                if (phase == 1) {
                    commandArg = commandStream[maxHp];
                    maxHp += 5;
                } else {
                    commandArg = commandStream[maxHp];
                    maxMp = commandStream[maxHp + 1];
                    maxHp += 2;
                }
                return;
            } else {
                // A stream saved by startMoveSequence resumes before anything else ends the phase.
                if (pendingArgs != null) {
                    commandStream = pendingArgs;
                    maxHp = 0;
                    phase = 2;
                    return;
                }
                if (phase2 == 9) {
                    GameCanvas.state = 3;
                    return;
                }
                // The last queued action decides how the phase ends. -2 means the queue is empty.
                firstCmd = -2;
                if (actionQueue.size() > 0) {
                    firstCmd = ((int[]) actionQueue.elementAt(actionQueue.size() - 1))[0];
                }
                if (firstCmd == 1) {
                    switch (actionType) {
                        case ACTION_ATTACK :
                            GameCanvas.state = 3;
                            bgmOn = false;
                            actionType = NO_INDEX;
                            for (int idx = 0; idx < activeUnit.alive.length; idx++) {
                                if (activeUnit.alive[idx]) {
                                    cellW = idx;
                                    break;
                                }
                            }
                            break;
                        case ACTION_ITEM :
                            GameCanvas.state = 3;
                            actionMode = false;
                            phase2 = 0;
                            actionType = NO_INDEX;
                            activeUnit.setAllFlags();
                            actionFlag = 0;
                            activeUnit = null;
                            break;
                        case ACTION_SPECIAL :
                            GameCanvas.state = 3;
                            actionMode = false;
                            actionType = NO_INDEX;
                            for (int idx = 0; idx < activeUnit.alive.length; idx++) {
                                if (activeUnit.alive[idx]) {
                                    cellW = idx;
                                    break;
                                }
                            }
                            // The unit lists are pruned before rebuildGrid. Reachability and the
                            // plan are recomputed only after the grid is rebuilt.
                            mapCols = activeUnit.gridX;
                            mapRows = activeUnit.gridY;
                            reachable = null;
                            attackable = null;
                            actionKinds.removeAllElements();
                            actionParams.removeAllElements();
                            actionQueue.removeAllElements();
                            removeUnsetUnits();
                            removeDeadUnits();
                            rebuildGrid();
                            updateReachability(activeUnit);
                            updatePlan();
                            break;
                    }
                }
                if (firstCmd == 5) {
                    switch (actionType) {
                        case ACTION_ATTACK :
                            GameCanvas.state = 3;
                            bgmOn = false;
                            // bestMove[2] == -1 means findBestMove found no target, so this costs
                            // 20 instead. Otherwise the unit moves toward bestMove[2],
                            // bestMove[3].
                            if (bestMove[2] == -1) {
                                actionType = -2;
                                actionCost -= 20;
                            } else {
                                actionType = ACTION_MOVE;
                                mapCols = bestMove[2];
                                mapRows = bestMove[3];
                                actingSide = bestMove[4];
                            }
                            break;
                        case ACTION_ITEM :
                            GameCanvas.state = 3;
                            actionMode = false;
                            phase2 = 0;
                            actionType = NO_INDEX;
                            actionFlag = 0;
                            activeUnit = null;
                            break;
                        case ACTION_SPECIAL :
                            GameCanvas.state = 3;
                            actionType = ACTION_ITEM;
                            actionMode = false;
                            actionKinds.removeAllElements();
                            actionParams.removeAllElements();
                            actionQueue.removeAllElements();
                            removeUnsetUnits();
                            removeDeadUnits();
                            rebuildGrid();
                            updateReachability(activeUnit);
                            updatePlan();
                            break;
                    }
                }
                if (firstCmd == -2) {
                    switch (actionType) {
                        case -2 :
                            switch (activeSlot) {
                                case 0 :
                                    phase2 = 4;
                                    break;
                            }
                            GameCanvas.state = 3;
                            break;
                        case -1 :
                        case ACTION_ATTACK :
                            GameCanvas.state = 3;
                            effects.removeAllElements();
                            isWon = false;
                            break;
                    }
                }
                if (firstCmd == 0) {
                    GameCanvas.state = 3;
                    effects.removeAllElements();
                    isWon = false;
                }
            }
        }
    }

    private void advanceReplay() {
        // moveCosts is read in 4-int records. With length 12, index 8 is the last record, since 8
        // + 4 >= 12.
        if (moveCostIndex + 4 >= moveCosts.length) {
            commandArg = NO_INDEX;
            moveCosts = null;
            rebuildGrid();
        } else {
            moveCostIndex += 4;
        }
    }

    private void playPathStep() {
        int[] step = (int[]) moveTargets.elementAt(maxMp);
        clampCameraToTile(step[0], step[1]);
        commandArg = NO_INDEX;
    }

    private void animateMove() {
        if (lastMenuPick == -1) {
            Object o = null;
            int[] step;
            if (actionType != -2) {
                step = new int[4];
                // The command word was already consumed and maxHp moved 5 past it. So maxHp - 4 to
                // maxHp - 1 are its four arguments. For a record at 10..14, maxHp is 15 and ints
                // 11..14 are copied.
                System.arraycopy(commandStream, maxHp - 4, step, 0, 4);
            } else {
                step = (int[]) rangeTiles.elementAt(maxMp);
            }
            int baseY = 30 + tileHeight / 2 + topRows * topRowHeight;
            // Isometric projection of cell (col, row). x grows with col - row and y grows with col
            // + row, each by half a tile. The origin sits 30 + half a tile + the top rows below
            // the screen top.
            int baseX = 0 + mapHeight * tileWidth / 2 + (step[0] - step[1]) * tileWidth / 2;
            int screenY = baseY + 0 + (step[0] + step[1]) * tileHeight / 2;
            // The camera target centres a 176 by 220 view on the cell and is clamped to the map.
            // With mapPixelW 400, a baseX of 350 gives 350 + 88 > 400, so attack becomes 224. A
            // baseX of 50 gives 0.
            attack = baseX - 88 < 0 ? 0 : baseX + 88 > mapPixelW ? mapPixelW - 176 : baseX - 88;
            defense = screenY - 110 < 0 ? 0 : screenY + 110 > mapPixelH ? mapPixelH - 220 : screenY - 110;
            // Camera pans on both axes at once. The axis that needs more frames sets the count,
            // and each axis gets its own count: the ceiling of distance over speed. For example, a
            // distance of 50 at speed 8 gives 6 + 1 = 7 frames. step[2] and step[3] are the speeds
            // and must be nonzero.
            if (Math.abs(attack - offsetX) / step[2] > Math.abs(defense - offsetY) / step[3]) {
                lastMenuPick = (attack - offsetX) % step[2] == 0 ? Math.abs((attack - offsetX) / step[2])
                    : Math.abs((attack - offsetX) / step[2]) + 1;
                level = lastMenuPick;
                maxExp = (defense - offsetY) % step[3] == 0 ? Math.abs((defense - offsetY) / step[3])
                    : Math.abs((defense - offsetY) / step[3]) + 1;
            } else {
                lastMenuPick = (defense - offsetY) % step[3] == 0 ? Math.abs((defense - offsetY) / step[3])
                    : Math.abs((defense - offsetY) / step[3]) + 1;
                maxExp = lastMenuPick;
                level = (attack - offsetX) % step[2] == 0 ? Math.abs((attack - offsetX) / step[2])
                    : Math.abs((attack - offsetX) / step[2]) + 1;
            }
            stepX = attack - offsetX > 0 ? step[2] : -step[2];
            exp = defense - offsetY > 0 ? step[3] : -step[3];
            // On every frame but the last, each axis moves by one step. An axis whose count
            // reaches its final frame snaps to its target, so it never overshoots. A distance of
            // 50 at speed 8 moves 48 over six frames, then snaps to 50. A pan of one frame or less
            // snaps at once.
            if (lastMenuPick > 1) {
                --lastMenuPick;
                if (level > 0) {
                    offsetX = level > 1 ? offsetX + stepX : attack;
                    --level;
                }
                if (maxExp > 0) {
                    offsetY = maxExp > 1 ? offsetY + exp : defense;
                    --maxExp;
                }
            } else {
                lastMenuPick = -1;
                offsetX = attack;
                offsetY = defense;
                commandArg = NO_INDEX;
            }
        } else {
            --lastMenuPick;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = NO_INDEX;
                offsetX = attack;
                offsetY = defense;
            } else {
                if (level > 0) {
                    offsetX = level > 1 ? offsetX + stepX : attack;
                    --level;
                }
                if (maxExp > 0) {
                    offsetY = maxExp > 1 ? offsetY + exp : defense;
                    --maxExp;
                }
            }
        }
    }

    /**
     * Clears every piece and marks every cell empty with -1. It finishes on the same call.
     */
    private void resetBoard() {
        if (lastMenuPick == -1) {
            pieces.removeAllElements();
            unitsById.clear();
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    boardLayout[x][y] = -1;
                }
            }
            lastMenuPick = 1;
            if (lastMenuPick != 1) {
                --lastMenuPick;
                return;
            }
        } else {
            --lastMenuPick;
            if (lastMenuPick != 0) {
                return;
            }
        }
        lastMenuPick = -1;
        commandArg = NO_INDEX;
        turnCount = 0;
    }

    /**
     * info[0] is a unit id and must be present in unitsById. The id may appear on more than one
     * cell, so the whole grid is swept after its own cell is cleared.
     */
    private void removeUnit() {
        if (lastMenuPick == -1) {
            Object o = null;
            int[] info;
            if (actionType != -2) {
                info = new int[4];
                System.arraycopy(commandStream, maxHp - 4, info, 0, 4);
            } else {
                info = (int[]) unitEntries.elementAt(maxMp);
            }
            Player2 unit = (Player2) unitsById.get(String.valueOf(info[0]));
            pieces.removeElement(unit);
            unitsById.remove(String.valueOf(info[0]));
            boardLayout[unit.gridX][unit.gridY] = -1;
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    if (boardLayout[x][y] == info[0]) {
                        boardLayout[x][y] = -1;
                    }
                }
            }
            lastMenuPick = 1;
            if (lastMenuPick != 1) {
                --lastMenuPick;
                return;
            }
            lastMenuPick = -1;
            commandArg = NO_INDEX;
        } else {
            --lastMenuPick;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = NO_INDEX;
            }
        }
    }

    private void showAttackEffect() {
        if (lastMenuPick == -1) {
            int[] info = null;
            if (actionType != -2) {
                info = new int[4];
                System.arraycopy(commandStream, maxHp - 4, info, 0, 4);
            }
            animDir = info[1];
            Player2 unit = (Player2) unitsById.get(String.valueOf(info[0]));
            animX = cellScreenX[unit.gridX][unit.gridY] + 16;
            animY = cellScreenY[unit.gridX][unit.gridY] - 50;
            // The effect lasts 10 calls: this one plus nine countdown calls. It is anchored 16 px
            // right of and 50 px above the unit's cell.
            lastMenuPick = 10;
            if (lastMenuPick != 1) {
                --lastMenuPick;
                return;
            }
            lastMenuPick = -1;
            commandArg = NO_INDEX;
        } else {
            --lastMenuPick;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = NO_INDEX;
            }
        }
    }

    private void startMoveSequence() {
        if (lastMenuPick == -1) {
            int[] info = null;
            if (actionType == -2) {
                // eventList entries hold {unit id, target x, target y}.
                info = (int[]) eventList.elementAt(maxMp);
            }
            Player2 unit = (Player2) unitsById.get(String.valueOf(info[0]));
            animations.removeAllElements();
            // The rest of the current stream is saved to pendingArgs. advanceScript resumes it
            // once the generated path records have played.
            pendingArgs = new int[commandStream.length - maxHp];
            System.arraycopy(commandStream, maxHp, pendingArgs, 0, pendingArgs.length);
            updateReachability(unit);
            emitPathEvents(unit, info[1], info[2]);
            lastMenuPick = 1;
            int size = animations.size();
            commandStream = null;
            commandStream = new int[size * 5];
            Object o = null;
            for (int idx = 0; idx < size; idx++) {
                int[] entry = (int[]) animations.elementAt(idx);
                System.arraycopy(entry, 0, commandStream, idx * 5, 5);
            }
            maxHp = 0;
            if (lastMenuPick != 1) {
                --lastMenuPick;
                return;
            }
            lastMenuPick = -1;
            commandArg = NO_INDEX;
        } else {
            --lastMenuPick;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = NO_INDEX;
            }
        }
    }
}
