import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    public static final int[] CODE_TABLE = {7, 8, 9, 10, 14, 15, 19, 21, 22, 38, 39, 54, 55, 60, 61, 81};
    public boolean active = false;
    public static int[][] tileTable;
    public static int[][] frameTable;
    public Image[] images;
    public Hashtable resources;
    public int chosenIndex = -1;
    public int phase = 0;
    public int selectedIndex = -1;
    public Image background;
    public Image overlay;
    public int tick;
    public int actingSide = 0;
    public int focusedItem = -1;
    public int offset = 0;
    public Vector entries = new Vector<>();
    public Vector aiPlans = new Vector<>();
    public static Hashtable cache = new Hashtable<>();
    public int phase2 = -1;
    public int actionType = -2;
    public int viewX = 0;
    public int viewY = 0;
    public int lastX = 0;
    public int lastY = 0;
    public Player2 currentUnit = null;
    public int turnCount;
    public Vector damageList = new Vector<>();
    public int selectedId = -1;
    public int cursorCol = 8;
    public int cursorRow = 8;
    public int actionFlag = 0;
    public int delayA = 0;
    public int delayB = 0;
    public int delayC = 0;
    public Image cursorImage = null;
    public int hoverIndex = -1;
    public int lineCount = -1;
    public Player2 activeUnit = null;
    public Vector actionKinds = new Vector<>();
    public int focusIndex = -1;
    public Vector actionParams = new Vector<>();
    public boolean[][] reachable = null;
    public boolean[][] attackable = null;
    public boolean[][] blocked = null;
    public boolean actionMode = false;
    public boolean dirty = false;
    public Vector commands = new Vector<>();
    public Vector actionQueue = new Vector<>();
    public int lastMenuPick = -1;
    public static Vector enemyTemplates = new Vector<>();
    public static Vector allyTemplates = new Vector<>();
    public Hashtable indexByKey;
    public int commandArg;
    public int mapWidth;
    public int mapHeight;
    public int planCount;
    public Vector cellResults;
    public Hashtable unitsById;
    public Vector pieces;
    public int[][] boardLayout;

    private void startAction(int kind) {
        int[] action;
        Vector queue;
        switch (kind) {
            case 0:
                return;
            case 1:
                if (actionMode) return;
                moveCursor(1);
                scrollIntoView(1, 176, 220);
                return;
            case 2:
                if (actionMode) return;
                moveCursor(2);
                scrollIntoView(2, 176, 220);
                return;
            case 3:
                if (actionMode) return;
                moveCursor(3);
                scrollIntoView(3, 176, 220);
                return;
            case 4:
                if (actionMode) return;
                moveCursor(4);
                scrollIntoView(4, 176, 220);
                return;
            case 5:
                // Confirm is accepted only on a cell that isEnemyTarget approves. Outside phase2
                // 5, the unit's saved state is queued together with the cursor position,
                // actionFlag and focusIndex.
                if (actionMode || !isEnemyTarget()) return;
                if (phase2 == 5) {
                    queue = actionQueue;
                    action = new int[2];
                    action[0] = 5;
                    action[1] = 2;
                    queue.addElement(action);
                } else {
                    actionKinds.addElement(activeUnit.saveState());
                    actionQueue.addElement(new int[]{1, 2});
                    queue = actionParams;
                    action = new int[4];
                    action[0] = cursorCol;
                    action[1] = cursorRow;
                    action[2] = actionFlag;
                    action[3] = focusIndex;
                    queue.addElement(action);
                }
                actionType = 6;
                // Unit ids are looked up by their decimal string, and an empty cell gives null.
                currentUnit = (Player2) unitsById.get(String.valueOf(boardLayout[cursorCol][cursorRow]));
                dirty = true;
                return;
            default:
                return;
        }
    }

    private void countStep(int step) {
        switch (step) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                hoverIndex++;
                // Once hoverIndex reaches lineCount, commandArg becomes -1, so handleEvent stops
                // routing events here.
                if (hoverIndex == lineCount) {
                    lastMenuPick = -1;
                    commandArg = -1;
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Points for one damage entry, scaled by the level gap between the two units.
     */
    private static int computeScore(Player2 attacker, Player2 target, boolean allowSelf, int base) {
        int attackerLevel = attacker.getLevelNumber();
        int delta = target.getLevelNumber() - attackerLevel;
        int i;
        if (allowSelf) {
            i = 0;
            if (target.health == 0) {
                i = 1;
            }
            if (delta < 0) {
                if (i != 0) {
                    i = 30;
                } else {
                    i = 10;
                }
            } else if (delta <= 2) {
                if (i != 0) {
                    i = ((delta * 5) + 12) * 3;
                } else {
                    i = (delta * 5) + 12;
                }
            } else if (delta <= 4) {
                if (i != 0) {
                    i = ((delta * 5) + 10) * 3;
                } else {
                    i = (delta * 5) + 10;
                }
            } else if (i != 0) {
                i = 90;
            } else {
                i = 30;
            }
        } else if (delta <= 0) {
            if (base != 0) {
                i = 10;
            } else {
                i = 0;
            }
        } else if (delta <= 2) {
            i = ((base * delta) / 5) < 10 ? 10 : (base * delta) / 5;
        } else if (delta <= 4) {
            i = ((base * delta) / 4) < 10 ? 10 : (base * delta) / 4;
        } else {
            i = base;
        }
        return i;
    }

    private void buildCommands(int op) {
        switch (op) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                blocked = null;
                if (phase2 == 5) {
                    actionQueue.addElement(new int[]{5, 6});
                }
                boolean computeAvoid = true;
                int primary = activeUnit.getTypeId(actingSide);
                int targetReaction = activeUnit.getSlotStat(primary);
                // Type ids of 11 or above score through the base-scaled branch of computeScore
                // instead of the level-gap table.
                if (primary >= 11) {
                    computeAvoid = false;
                }
                activeUnit.addMana(-activeUnit.getCost(actingSide));
                activeUnit.flags[1] = false;
                activeUnit.flags[2] = false;
                commands.removeAllElements();
                int dx = cursorCol - activeUnit.gridX;
                int dy = cursorRow - activeUnit.gridY;
                int dir = -1;
                boolean rowMatch = true;

                // Horizontal wins only when |dx| is strictly greater than |dy|, and ties go to the
                // vertical. Example: dx=-3, dy=1 gives left; dx=-1, dy=-1 gives up.
                if (dx <= 0) {
                    rowMatch = false;
                    if (-dx > Math.abs(dy)) {
                        dir = 2; // left
                    } else if (dy > 0) {
                        dir = 1; // down
                    } else {
                        dir = 0; // up
                    }
                }

                if (dx > 0) {
                    rowMatch = false;
                    if (dx > Math.abs(dy)) {
                        dir = 3; // right
                    } else if (dy > 0) {
                        dir = 1; // down
                    } else {
                        dir = 0; // up
                    }
                }

                if (dy <= 0 && rowMatch) dir = 0;
                if (dy > 0 && rowMatch) dir = 1;

                // Acting on the unit's own cell overrides the direction chosen above. It emits the
                // animation in the unit's current direction, and dir -1 then skips the block
                // below.
                if (dx == 0 && dy == 0) {
                    dir = -1;
                    commands.addElement(new int[]{110, activeUnit.index, 28, activeUnit.direction, 1});
                    // currentUnit here is still the target picked in startAction. The damage loop
                    // below reassigns it, so these reaction commands must be built first.
                    commands.addElement(new int[]{110, -1, targetReaction, currentUnit.posX, currentUnit.posY});
                    commands.addElement(new int[]{110, -2, 1, 0, 1});
                }
                if (dir != -1) {
                    if (primary < 2) {
                        commands.addElement(new int[]{110, activeUnit.index, 8, dir, 1});
                    } else {
                        commands.addElement(new int[]{110, activeUnit.index, 28, dir, 1});
                        commands.addElement(new int[]{110, -1, targetReaction, currentUnit.posX, currentUnit.posY});
                        commands.addElement(new int[]{110, -2, 1, 0, 1});
                    }
                }

                for (int i = 0; i < damageList.size(); i++) {
                    int facing;
                    int knockedOut = 0;
                    int[] entry = (int[]) damageList.elementAt(i);
                    currentUnit = (Player2) unitsById.get(String.valueOf(entry[0]));
                    // Health is changed before knockedOut is read, so the check sees the post-hit
                    // value.
                    currentUnit.addHealth(entry[1]);
                    commands.addElement(new int[]{111, currentUnit.index, entry[1], 0, 0, 0});
                    if (currentUnit.health == 0) knockedOut = 1;
                    // Only negative entries get a hit or knockout animation. The facing is the
                    // opposite of dir, and 0 when dir is -1.
                    if (entry[1] < 0) {
                        // the hit unit faces back towards the attacker
                        switch (dir) {
                            case 0:
                                facing = 1;
                                break;
                            case 1:
                                facing = 0;
                                break;
                            case 2:
                                facing = 3;
                                break;
                            case 3:
                                facing = 2;
                                break;
                            default:
                                facing = 0;
                                break;
                        }
                        if (knockedOut != 0) {
                            commands.addElement(new int[]{110, currentUnit.index, 16, facing, 1});
                            commands.addElement(new int[]{9, currentUnit.index, 0, 0, 0});
                        } else {
                            commands.addElement(new int[]{110, currentUnit.index, 12, facing, 1});
                        }
                    }
                }
                int score = 0;
                int size = damageList.size();
                // This runs after every health change has been applied, so computeScore sees a
                // health of 0 on units knocked out by this action.
                for (int i = 0; i < size; i++) {
                    int[] entry = (int[]) damageList.elementAt(i);
                    Player2 target = (Player2) unitsById.get(String.valueOf(entry[0]));
                    score += computeScore(activeUnit, target, computeAvoid, entry[1]);
                }
                // A nonzero total is clamped to 5..50, and a total of 0 stays 0. Example: 3
                // becomes 5 and 66 becomes 50.
                if (score != 0 && score < 5) {
                    score = 5;
                }
                if (score > 50) {
                    score = 50;
                }
                // Only mode 1 units receive score as experience. A second command follows only
                // when addXp returns true.
                if (activeUnit.mode == 1) {
                    commands.addElement(new int[]{113, activeUnit.index, score, 0, 0});
                    if (activeUnit.addXp(score)) {
                        commands.addElement(new int[]{114, activeUnit.index, 0, 0, 0});
                    }
                }
                // actionMode set here makes startAction ignore cursor moves and further confirms.
                dirty = false;
                attackable = null;
                actionMode = true;
                phase = 1;
                return;
            default:
                return;
        }
    }

    private void resetTurn(int step) {
        switch (step) {
            case 1:
                activeUnit.moveToStartAt(0);
                return;
            case 2:
                activeUnit.moveToStartAt(1);
                return;
            case 3:
                activeUnit.moveToStartAt(2);
                return;
            case 4:
                activeUnit.moveToStartAt(3);
                return;
            case 5:
                reachable = null;
                attackable = null;
                blocked = null;
                actionKinds.removeAllElements();
                actionParams.removeAllElements();
                actionQueue.removeAllElements();
                actionFlag = 0;
                // All six per-turn flags are set back to true at turn reset. buildCommands later
                // clears flags 1 and 2.
                activeUnit.flags = new boolean[]{true, true, true, true, true, true};
                // updatePlan may set phase2 itself. Only when it returns 0 does play move on to
                // phase2 3 with a velocity drop of 140.
                if (updatePlan() == 0) {
                    phase2 = 3;
                    actionType = -2;
                    activeUnit.decreaseVelocity(140);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void handleEvent(int event) {
        int value;
        BattleScreen screen;
        switch (event) {
            // Directional events 1-4 share one counter, event 5 and event 7 have their own, and
            // event 0 clears all three. While a counter is nonzero its events are dropped here,
            // before any routing. Event 6 is never held back.
            case 0:
                delayA = 0;
                delayB = 0;
                screen = this;
                value = 0;
                screen.delayC = value;
                break;
            case 1:
                if (delayA != 0) return;
                delayA = 4;
                break;
            case 2:
                if (delayA != 0) return;
                delayA = 4;
                break;
            case 3:
                if (delayA != 0) return;
                delayA = 4;
                break;
            case 4:
                if (delayA != 0) return;
                delayA = 4;
                break;
            case 5:
                if (delayB != 0) return;
                delayB = 4;
                break;
            case 7:
                if (delayC != 0) return;
                screen = this;
                value = 4;
                screen.delayC = value;
                break;
            default:
                break;
        }
        // Events reach the handlers only in GameCanvas.state 3, routed by phase2, or in state 5
        // while commandArg is 2.
        switch (GameCanvas.state) {
            case 3:
                switch (phase2) {
                    case 0:
                        handleSelect(event);
                        return;
                    case 1:
                        dispatchKey(event);
                        return;
                    case 2:
                        dispatchByMode(event);
                        return;
                    case 5:
                        ensureActiveUnit();
                        return;
                    default:
                        return;
                }
            case 5:
                switch (commandArg) {
                    case 2:
                        countStep(event);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void addPiece(Player2 piece) {
        Random random = new Random();
        if (piece.velocity != null) {
            piece.velocity[0] = Math.abs(random.nextInt()) % 140;
        }
        Player2 other = null;
        int size;
        if ((size = pieces.size()) != 0) {
            boolean inserted = false;
            // Pieces stay ordered by gridX, then gridY. A piece on the same cell as existing ones
            // is placed after them.
            for (int i = 0; i < size; i++) {
                other = (Player2) pieces.elementAt(i);
                if (other.gridX > piece.gridX) {
                    pieces.insertElementAt(piece, i);
                    inserted = true;
                    break;
                }
                if (other.gridX == piece.gridX && other.gridY > piece.gridY) {
                    pieces.insertElementAt(piece, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                pieces.addElement(piece);
            }
        } else {
            pieces.addElement(piece);
        }

        int max = 0;
        for (int i = 0; i < pieces.size(); i++) {
            other = (Player2) pieces.elementAt(i);
            if (other.getSpawnY() > max) {
                max = other.getSpawnY();
            }
        }
        // The value is split into tens and ones digits and given to every piece, because a new
        // piece can change the maximum. Example: a max spawn Y of 20 gives 100/50 = 2, which
        // becomes {0, 2}. Any max above 70 gives {0, 0}.
        int half = 100 / (max + 30);
        int[] elevations = new int[]{half / 10, half % 10};
        for (int i = 0; i < pieces.size(); i++) {
            other = (Player2) pieces.elementAt(i);
            other.setCollisionBox(elevations, 30);
        }
    }

    private void insertPlan(int[] plan) {
        int size;
        if ((size = cellResults.size()) != 0) {
            boolean inserted = false;
            // cellResults stays ascending by element 2, and equal keys keep their insertion order.
            for (int i = 0; i < size; i++) {
                int[] element = (int[]) cellResults.elementAt(i);
                if (element[2] > plan[2]) {
                    cellResults.insertElementAt(plan, i);
                    inserted = true;
                    break;
                }
            }
            if (inserted) return;
        }
        cellResults.addElement(plan);
    }

    private boolean tryAdvanceA() {
        int[] data;
        if (actionType != -2) return false;
        // aiPlans element 2 is laid out as a stride, then a stride-sized header, then records of
        // stride ints. Example: stride 2 and length 9 give (9-3)/2 = 3 records. A record fires
        // when its first field is nonzero, a "2/i" entry exists in indexByKey, and fewer mode 0
        // pieces remain than its second field.
        if (2 >= aiPlans.size()) return false;
        data = (int[]) aiPlans.elementAt(2);
        int stride = data[0];
        int count = (data.length - (1 + stride)) / stride;
        for (int i = 0; i < count; i++) {
            if (data[1 + stride + (stride * i)] != 0) {
                int[] map = (int[]) indexByKey.get(new StringBuffer().append("2/").append(i).toString());
                if (map != null) {
                    int limit = data[1 + stride + 1 + (stride * i)];
                    int alive = 0;
                    for (int j = 0; j < pieces.size(); j++) {
                        Player2 other = (Player2) pieces.elementAt(j);
                        if (other.mode == 0) alive++;
                    }
                    if (alive < limit) {
                        chosenIndex = i;
                        // Clearing the first field makes each record fire at most once.
                        data[1 + stride + (stride * i)] = 0;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean tryAdvanceB() {
        int[] data;
        if (actionType != -2) return false;
        if (3 >= aiPlans.size()) return false;
        data = (int[]) aiPlans.elementAt(3);
        int stride = data[0];
        int count = (data.length - (1 + stride)) / stride;
        for (int i = 0; i < count; i++) {
            if (data[1 + stride + (3 * i)] != 0) {
                int[] map = (int[]) indexByKey.get(new StringBuffer().append("3/").append(i).toString());
                if (map != null) {
                    int unitId = data[1 + stride + 1 + (3 * i)];
                    // The threshold is a percentage read from entries element 8. Example: health
                    // 30 of max 120 gives 25 in integer math, which fires against a threshold of
                    // 30.
                    int threshold = ((int[]) entries.elementAt(8))[data[1 + stride + 2 + (3 * i)]];
                    Player2 unit = (Player2) unitsById.get(String.valueOf(unitId));
                    if (unit != null && (unit.health * 100) / unit.getMaxHealth() < threshold) {
                        chosenIndex = i;
                        data[1 + stride + (stride * i)] = 0;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads and clears the shared flag in one step, so only the first caller after it is set gets
     * true.
     */
    private static boolean takeFlag() {
        if (GameCanvas.levelCleared) {
            GameCanvas.levelCleared = false;
            return true;
        }
        return false;
    }

    /**
     * Returns -1 and sets phase2 to 7, or returns 1 and sets phase2 to 6, or returns 0 when
     * neither set of conditions holds. The second template and the level 11 check run last, so a 1
     * overrides an earlier -1. planCount must be at least 1, because the templates are read at
     * planCount-1.
     */
    private int updatePlan() {
        int i = 0;
        int list = planCount - 1;
        int enemyAlive = 0;
        int allyAlive = 0;
        Player2 unit = null;
        for (int scanned = 0; scanned < pieces.size(); scanned++) {
            unit = (Player2) pieces.elementAt(scanned);
            if (unit.mode == 0) {
                allyAlive++;
            }
            if (unit.mode == 1) {
                enemyAlive++;
            }
        }
        int[] defeatPlan = (int[]) allyTemplates.elementAt(list);
        switch (defeatPlan[0]) {
            case 0:
                if (enemyAlive == 0) {
                    phase2 = 7;
                    i = -1;
                    break;
                }
                break;
            case 1:
                boolean missing = false;
                // Entries in this template are read in groups of three starting at index 1. Only
                // the first of each group, a unit id, is checked, and any id missing from
                // unitsById gives -1.
                for (int i2 = 1; i2 < defeatPlan.length; i2 += 3) {
                    if (((Player2) unitsById.get(String.valueOf(defeatPlan[i2]))) == null) {
                        missing = true;
                        break;
                    }
                }
                if (missing) {
                    phase2 = 7;
                    i = -1;
                    break;
                }
                break;
        }
        int[] victoryPlan = (int[]) enemyTemplates.elementAt(list);
        switch (victoryPlan[0]) {
            case 0:
                if (allyAlive == 0) {
                    phase2 = 6;
                    i = 1;
                    break;
                }
                break;
            case 1:
                unit = (Player2) unitsById.get(String.valueOf(victoryPlan[1]));
                // Returns 1 only when the given unit exists and stands exactly on the given column
                // and row.
                if (unit == null || unit.gridX != victoryPlan[2] || unit.gridY != victoryPlan[3]) {
                    break;
                } else {
                    phase2 = 6;
                    i = 1;
                    break;
                }
        }
        if (GameCanvas.level == 11 && (unit = (Player2) unitsById.get("10")) == null) {
            phase2 = 6;
            i = 1;
        }
        return i;
    }

    /**
     * The cell must be marked in reachable, so reachable must be non-null. It must hold no piece,
     * or only the active unit itself.
     */
    private boolean isCursorFree() {
        Player2 unit;
        if (!reachable[cursorCol][cursorRow]) {
            return false;
        }
        int size = pieces.size();
        int i = 0;
        unit = null;
        while (i < size) {
            unit = (Player2) pieces.elementAt(i);
            if (unit.gridX == cursorCol && unit.gridY == cursorRow) {
                if (unit == activeUnit) {
                    return true;
                }
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * While the unit isLocked for actingSide, only units of a different mode qualify. Otherwise
     * only units of the same mode do.
     */
    private boolean isEnemyTarget() {
        if (!attackable[cursorCol][cursorRow]) {
            return false;
        }
        Player2 unit = (Player2) unitsById.get(String.valueOf(boardLayout[cursorCol][cursorRow]));
        if (unit != null) {
            if (activeUnit.isLocked(actingSide)) {
                if (unit.mode != activeUnit.mode) {
                    return true;
                }
            } else if (unit.mode == activeUnit.mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * A range of -1 and an empty result both return null rather than an empty Vector. The active
     * unit is never matched by the scan, and is appended when includeSelf is false.
     */
    private Vector reachableUnits(Vector units, int startCol, int startRow, int range, boolean includeSelf) {
        int x;
        int i;
        if (range == -1) {
            return null;
        }
        boolean[][] reach = new boolean[mapWidth][mapHeight];
        for (x = 0; x < mapWidth; ++x) {
            for (i = 0; i < mapHeight; ++i) {
                reach[x][i] = false;
            }
        }
        markConnectedTiles(reach, startCol, startRow, range);
        Vector result = new Vector();
        for (i = 0; i < units.size(); ++i) {
            Player2 unit = (Player2) units.elementAt(i);
            if (unit == this.activeUnit || !reach[unit.gridX][unit.gridY]) continue;
            result.addElement(unit);
        }
        if (!includeSelf) {
            result.addElement(this.activeUnit);
        }
        if (result.size() == 0) {
            return null;
        }
        return result;
    }

    /**
     * Returns {col, row, score, path[1]} for the first unit with the strictly highest positive
     * score, or all -1 when none scores above 0. The column and row are the forced cell when that
     * cell lies within the unit's reach, or when the unit is the active one and excludeSelf is
     * false.
     */
    private int[] bestTarget(Vector units, boolean excludeSelf, int forcedCol, int forcedRow) {
        int j;
        int k;
        int[] result = new int[]{-1, -1, -1, -1};
        int curr_score = 0;
        int i = units.size();
        for (int u = 0; u < i; ++u) {
            Player2 unit = (Player2) units.elementAt(u);
            boolean[][] reach = new boolean[mapWidth][mapHeight];
            for (j = 0; j < mapWidth; ++j) {
                for (k = 0; k < mapHeight; ++k) {
                    reach[j][k] = false;
                }
            }
            boolean stand = false;
            if (unit == this.activeUnit && !excludeSelf) {
                stand = true;
                // For the active unit the area is grown from the forced cell rather than its
                // current cell. Every unit uses the active unit's costs.
                this.markConnectedTiles(reach, forcedCol, forcedRow, this.activeUnit.getCostsFrom(this.activeUnit.findCurrentIndex()));
            } else {
                this.markConnectedTiles(reach, unit.gridX, unit.gridY, this.activeUnit.getCostsFrom(this.activeUnit.findCurrentIndex()));
                if (reach[forcedCol][forcedRow]) {
                    stand = true;
                }
            }
            int[] path = this.scoreTargets(reach, excludeSelf, stand, forcedCol, forcedRow);
            if (path == null || curr_score >= path[0]) continue;
            curr_score = path[0];
            if (stand) {
                result[0] = forcedCol;
                result[1] = forcedRow;
            } else {
                result[0] = unit.gridX;
                result[1] = unit.gridY;
            }
            result[2] = path[0];
            result[3] = path[1];
        }
        return result;
    }
}
