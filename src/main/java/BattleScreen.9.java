import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class BattleScreen {
    public static final int[] ACTION_IDS =
            {0x07, 0x08, 0x09, 0x0A, 0x0E, 0x0F, 0x13, 0x15, 0x16, 0x26, 0x27, 0x36, 0x37, 0x3C, 0x3D, 0x51};
    public static int[][] bonusTable;
    public int chosenIndex = -1;
    public int[] pendingArgs;
    public int phase = 0;
    public int activeSlot = -1;
    public int[] cellFlags;
    public static Player2 activeCell = null;
    public int mode = -1;
    //******************************************
    //********** so luot
    //******************************************
    public int turnCount = 0;
    public Vector aiPlans = new Vector();
    public static Hashtable imageCache = new Hashtable();
    public int phase2 = -1;
    public int actionType = -2;
    public int animX;
    public int animY;
    public int cursorY = -1;
    public int cursorCol = 8;
    public int cursorRow = 8;
    public int actionFlag = 0;
    public int menuCount2 = 0;
    public int delayA = 0;
    public int delayB = 0;
    public int delayC = 0;
    public int cooldown = 0;
    public int actionCost = 0;
    public Vector enemyList = null;
    public int hoverIndex = -1;
    public int lineCount = -1;
    public int animFrame = 0;
    public int currentKey = -1;
    public int lineStep = 0;
    public String statusText = null;
    /**
     * MIDP system face, bold style, small size.
     */
    public static final Font menuFont = Font.getFont(0, 1, 8);
    public int focusIndex = -1;
    public int focusedMainIndex = -1;

    public boolean[][] reachable = null;
    public int lastMenuPick = -1;
    public Vector spawnQueue = new Vector();
    public Vector attackers = new Vector();
    public Vector defenders = new Vector();
    public Vector blockedTiles = new Vector();
    public Vector actionQueue2 = new Vector();
    public Vector moveQueue;
    public int[] commandStream;
    public int maxHp;
    public int commandArg;
    public int maxMp;
    public int[] moveCosts;
    public int maxSp;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int layerHeight;
    public int layerCount;
    public Hashtable animCache;
    /**
     * Static, so every BattleScreen shares it.
     */
    public static boolean[][] occupiedGrid = null;
    public static boolean[][] blockMap = null;
    public int[][] heightMap;
    public int[][] cellScreenX;
    public int[][] cellScreenY;
    public int offsetX;
    public int offsetY;
    public Hashtable unitsById;
    public int[][] boardLayout;
    public int mapPixelW;
    public int mapPixelH;

    private void stepSetTile() {
        if (lastMenuPick == -1) {
            int[] nbs = null;
            if (actionType == -2) {
                nbs = (int[]) moveQueue.elementAt(maxMp);
            }
            ((int[]) aiPlans.elementAt(nbs[0]))[1 + ((int[]) aiPlans.elementAt(nbs[0]))[0] + nbs[1] * ((int[]) aiPlans.elementAt(nbs[0]))[0]] = nbs[2];
            lastMenuPick = 1;
            {
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                } else {
                    lastMenuPick = -1;
                    commandArg = -1;
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = -1;
            }
        }

    }

    private void stepFocusOnUnit() {
        if (lastMenuPick == -1) {
            int[] nbs = null;
            if (actionType != -2) {
                nbs = new int[4];
                // Takes the four ints just before index maxHp in commandStream, with [0] as the
                // unit id.
                System.arraycopy(commandStream, maxHp - 4, nbs, 0, 4);
            }
            Player2 mb = (Player2) unitsById.get(String.valueOf(nbs[0]));
            // Anchors the animation 16 px right of and 50 px above the unit's cell.
            animX = cellScreenX[mb.gridX][mb.gridY] + 16;
            animY = cellScreenY[mb.gridX][mb.gridY] - 50;
            lastMenuPick = 20;
            {
                // lastMenuPick is a frame countdown, and -1 means the step has not started. The
                // first call does the work and sets the count. A count of 20 is lowered here to
                // 19, so the step ends on the 20th call. A count of 1 ends the step in the same
                // call.
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                } else {
                    lastMenuPick = -1;
                    commandArg = -1;
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = -1;
            }
        }

    }

    private void stepFocusAndSetTarget() {
        if (lastMenuPick == -1) {
            int[] nbs = null;
            if (actionType != -2) {
                nbs = new int[4];
                System.arraycopy(commandStream, maxHp - 4, nbs, 0, 4);
            }
            cursorY = nbs[1];
            Player2 mb = (Player2) unitsById.get(String.valueOf(nbs[0]));
            animX = cellScreenX[mb.gridX][mb.gridY] + 16;
            animY = cellScreenY[mb.gridX][mb.gridY] - 50;
            lastMenuPick = 20;
            {
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                } else {
                    lastMenuPick = -1;
                    commandArg = -1;
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = -1;
            }
        }

    }

    private void stepTurnAdvance() {
        if (lastMenuPick == -1) {
            // Level 8 is the last one. It switches to state 3 instead of loading and saving the
            // next level.
            if ((int) GameCanvas.level == (int) 8) {
                phase2 = 8;
                GameCanvas.state = 3;
            } else {
                GameCanvas.stopMusic();

                GameCanvas.level++;
                GameCanvas.state = 4;
                GameCanvas.loadProgress = 0;
                GameCanvas.saveRequested = true;
            }
            // A count of 1 ends the step on this call, which falls through to the reset below.
            lastMenuPick = 1;
            {
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
            } else {
                return;
            }
        }
        lastMenuPick = -1;
        commandArg = -1;

    }

    private void stepSetMode() {
        if (lastMenuPick == -1) {
            int[] nbs = (int[]) actionQueue2.elementAt(maxMp);
            // Mode 2 ends on this call, mode 3 holds for 5 frames, and any other mode holds for
            // 16.
            lastMenuPick = (nbs[0] == 2) ? 1 : ((nbs[0] == 3) ? 5 : 16);
            mode = nbs[0];
            {
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                } else {
                    lastMenuPick = -1;
                    commandArg = -1;
                    // turnCount restarts whenever a mode change finishes.
                    this.turnCount = 0;
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = -1;
                this.turnCount = 0;
            }
        }

    }

    // Searches outward ring by ring for the closest tile that is empty and walkable.
    private int[] findNearestFreeTile(int x, int y) {
        if ((boardLayout[x][y] == -1) && occupiedGrid[x][y]) {
            return new int[]{x, y};
        }
        int dem = 0;
        // The only exits are the returns below. At least one tile with boardLayout -1 and
        // occupiedGrid true must sit at one of the offsets (±k, ±(dem-k)) tried here, or this
        // never returns. x and y must also lie inside the map, because the first check indexes
        // them without a bounds test.
        while (true) {
            dem++;
            for (int k = 0; k < dem; k++) {
                if ((x + k >= 0) && (x + k < mapWidth) && (y + dem - k >= 0)
                        && (y + dem - k < mapHeight)
                        && (boardLayout[x + k][y + dem - k] == -1) && occupiedGrid[x + k][y + dem - k]) {
                    return new int[]{x + k, y + dem - k};
                }
                if ((x + k >= 0) && (x + k < mapWidth) && (y - (dem - k) >= 0)
                        && (y - (dem - k) < mapHeight)
                        && (boardLayout[x + k][y - (dem - k)] == -1) && occupiedGrid[x + k][y - (dem - k)]) {
                    return new int[]{x + k, y - (dem - k)};
                }
                if ((x - k >= 0) && (x - k < mapWidth) && (y + dem - k >= 0)
                        && (y + dem - k < mapHeight)
                        && (boardLayout[x - k][y + dem - k] == -1) && occupiedGrid[x - k][y + dem - k]) {
                    return new int[]{x - k, y + dem - k};
                }
                if ((x - k >= 0) && (x - k < mapWidth) && (y - (dem - k) >= 0)
                        && (y - (dem - k) < mapHeight)
                        && (boardLayout[x - k][y - (dem - k)] == -1) && occupiedGrid[x - k][y - (dem - k)]) {
                    return new int[]{x - k, y - (dem - k)};
                }
            }
        }
    }

    private void stepSpawnUnit() {
        if (lastMenuPick == -1) {
            // Created on the first spawn, with every cell set to -1, which means empty.
            if (boardLayout == null) {
                boardLayout = new int[mapWidth][mapHeight];
                for (int i = 0; i < mapWidth; i++) {
                    for (int j = 0; j < mapHeight; j++) {
                        boardLayout[i][j] = -1;
                    }
                }
            }
            // Entry layout: [0] unit id, also the unitsById key; [1] sprite and skill key; [2],[3]
            // requested tile; [4],[5] moveInDirection arguments; [6] start index.
            int[] data = (int[]) attackers.elementAt(maxMp);
            Player2 mb = new Player2((SpriteData) animCache.get(String.valueOf(data[1])));
            int[] e = findNearestFreeTile(data[2], data[3]);
            mb.gridX = e[0];
            mb.gridY = e[1];
            // The tile is claimed before the next spawn so findNearestFreeTile cannot place a
            // second unit on it. boardLayout holds the unit id, or -1 for an empty tile.
            boardLayout[e[0]][e[1]] = data[0];
            mb.posX = cellScreenX[e[0]][e[1]] + 16;
            mb.posY = cellScreenY[e[0]][e[1]] - 6;
            SkillData skill;
            // SkillData is cached in the static imageCache under data[1], so every BattleScreen
            // shares one instance per key. stepSpawnMoveUnit builds a new one each time instead.
            if (imageCache.containsKey(String.valueOf(data[1]))) {
                skill = (SkillData) imageCache.get(String.valueOf(data[1]));
            } else {
                skill = new SkillData(data[1], 0, 0);
                imageCache.put(String.valueOf(data[1]), skill);
            }
            mb.loadLevel(skill, data[0], 1);
            mb.repeat = true;
            mb.active = true;
            mb.moveInDirection(data[4], data[5], 1);
            mb.setStartIndex(data[6]);
            // The step lasts as many frames as the unit's path.
            lastMenuPick = mb.getPathLength();
            unitsById.put(String.valueOf(data[0]), mb);
            registerUnit(mb);
            {
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                } else {
                    lastMenuPick = -1;
                    commandArg = -1;
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = -1;
            }
        }

    }

    private void stepSpawnMoveUnit() {
        if (lastMenuPick == -1) {
            if (boardLayout == null) {
                boardLayout = new int[mapWidth][mapHeight];
                for (int i = 0; i < mapWidth; i++) {
                    for (int j = 0; j < mapHeight; j++) {
                        boardLayout[i][j] = -1;
                    }
                }
            }
            int[] data = (int[]) spawnQueue.elementAt(maxMp);
            Player2 mb = new Player2((SpriteData) animCache.get(String.valueOf(data[1])));
            int[] e = findNearestFreeTile(data[2], data[3]);
            mb.gridX = e[0];
            mb.gridY = e[1];
            boardLayout[e[0]][e[1]] = data[0];
            mb.posX = cellScreenX[e[0]][e[1]] + 16;
            mb.posY = cellScreenY[e[0]][e[1]] - 6;
            // data[7] is used only here. loadLevel gets 0 as its last argument, where
            // stepSpawnUnit passes 1.
            mb.loadLevel(new SkillData(data[1], data[7]), data[0], 0);
            mb.repeat = true;
            mb.active = true;
            mb.moveInDirection(data[4], data[5], 1);
            mb.setStartIndex(data[6]);
            lastMenuPick = mb.getPathLength();
            unitsById.put(String.valueOf(data[0]), mb);
            registerUnit(mb);
            {
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                } else {
                    lastMenuPick = -1;
                    commandArg = -1;
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = -1;
            }
        }

    }

    private void stepResolveAction() {
        if (lastMenuPick == -1) {
            int[] nbs = new int[4];
            System.arraycopy(commandStream, maxHp - 4, nbs, 0, 4);
            // nbs[0] selects the target. -1 moves activeCell to pixel position nbs[2],nbs[3]. -2
            // hides it for one frame. Any other value is a unit id in unitsById.
            if (nbs[0] == -1) {
                activeCell.visible = true;
                activeCell.startMove(nbs[1], 1);
                activeCell.posX = nbs[2];
                activeCell.posY = nbs[3];
                lastMenuPick = activeCell.getPathLength();
            } else if (nbs[0] == -2) {
                activeCell.visible = false;
                lastMenuPick = 1;
            } else {
                Player2 mb = (Player2) unitsById.get(String.valueOf(nbs[0]));
                mb.moveInDirection(nbs[1], nbs[2], nbs[3]);
                lastMenuPick = mb.getPathLength();
            }
            {
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                } else {
                    lastMenuPick = -1;
                    commandArg = -1;
                    // The grid is rebuilt only when the step finishes, after the movement has
                    // played.
                    rebuildGrid();
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                commandArg = -1;
                rebuildGrid();
            }
        }

    }

    private void stepRunSequence() {
        if (moveCosts == null) {
            // Loaded once per sequence. While moveCosts is non-null, maxSp is the read offset into
            // it, with four ints per move: the unit id, then three moveInDirection arguments.
            moveCosts = (int[]) blockedTiles.elementAt(maxMp);
            maxSp = 0;
        }

        if (lastMenuPick == -1) {
            Player2 mb = (Player2) unitsById.get(String.valueOf(moveCosts[maxSp]));
            mb.active = true;
            mb.repeat = true;
            mb.moveInDirection(moveCosts[maxSp + 1], moveCosts[maxSp + 2], moveCosts[maxSp + 3]);
            lastMenuPick = mb.getPathLength();
            {
                if (lastMenuPick != 1) {
                    lastMenuPick--;
                    return;
                } else {
                    lastMenuPick = -1;
                    // Unlike the other steps, this one leaves commandArg alone and hands control
                    // to advanceReplay.
                    advanceReplay();
                }
            }
        } else {
            lastMenuPick--;
            if (lastMenuPick == 0) {
                lastMenuPick = -1;
                advanceReplay();
            }
        }

    }

    private void stepShowText() {
        if (lastMenuPick == -1) {
            String[] a = (String[]) defenders.elementAt(maxMp);
            statusText = a[1];
            // Setting 0 rather than a countdown keeps the text from being reloaded on later calls.
            // commandArg is not cleared, so the step stays current until something else moves on.
            lastMenuPick = 0;
            enemyList = GameCanvas.wrapText(statusText, menuFont, 110, "");
            currentKey = Integer.parseInt(a[0]);
            hoverIndex = 0;
            // Pages of three lines, rounded up: 7 lines give 3 pages, 6 give 2, and none give 0.
            lineCount = ((enemyList.size() % 3 == 0) ? (enemyList.size() / 3)
                    : (enemyList.size() / 3 + 1));
        }
    }

    public final void runCurrentStep() {
        switch (commandArg) {
            case -1:
            default:
                return;
            case 0:
                stepSpawnUnit();
                break;
            case 1:
                stepSpawnMoveUnit();
                break;
            case 2:
                stepShowText();
                break;
            case 3:
                playPathStep();
                break;
            case 4:
                animateMove();
                break;
            case 5:
                stepRunSequence();
                break;
            case 6:
                stepSetMode();
                break;
            case 7:
                resetBoard();
                break;
            case 8:
                stepTurnAdvance();
                return;
            case 9:
                removeUnit();
                break;
            case 11:
                stepSetTile();
                break;
            case 110:
                stepResolveAction();
                return;
            case 114:
                stepFocusOnUnit();
                return;
            case 111:
                showAttackEffect();
                return;
            case 113:
                stepFocusAndSetTarget();
                return;
            case 10:
                startMoveSequence();
                phase = 1;
                return;
        }

        // Only the cases that break clear pendingArgs. The cases that return, and the idle -1
        // case, keep it.
        pendingArgs = null;
    }

    private void markConnectedTiles(boolean[][] tiles, int col, int row, int depth) {
        if (!tiles[col][row]) {
            tiles[col][row] = true;
        }
        if (depth == 0) {
            return;
        }
        boolean[] dirOpen = {false, false, false, false};
        // A neighbour is joined when occupiedGrid is true and its height differs by at most
        // layerHeight. Depth 0 marks only the start tile.
        if (col > 0 && occupiedGrid[col - 1][row]
                && Math.abs(heightMap[col - 1][row] - heightMap[col][row]) <= layerHeight) {
            tiles[col - 1][row] = true;
            dirOpen[0] = true;
        }
        if (col < mapWidth - 1 && occupiedGrid[col + 1][row]
                && Math.abs(heightMap[col + 1][row] - heightMap[col][row]) <= layerHeight) {
            tiles[col + 1][row] = true;
            dirOpen[1] = true;
        }
        if (row > 0 && occupiedGrid[col][row - 1]
                && Math.abs(heightMap[col][row - 1] - heightMap[col][row]) <= layerHeight) {
            tiles[col][row - 1] = true;
            dirOpen[2] = true;
        }
        if (row < mapHeight - 1 && occupiedGrid[col][row + 1]
                && Math.abs(heightMap[col][row + 1] - heightMap[col][row]) <= layerHeight) {
            tiles[col][row + 1] = true;
            dirOpen[3] = true;
        }
        if (depth == 1) {
            return;
        }
        if (depth > 1) {
            if (dirOpen[0]) {
                markConnectedTiles(tiles, col - 1, row, depth - 1);
            }
            if (dirOpen[1]) {
                markConnectedTiles(tiles, col + 1, row, depth - 1);
            }
            if (dirOpen[2]) {
                markConnectedTiles(tiles, col, row - 1, depth - 1);
            }
            if (dirOpen[3]) {
                markConnectedTiles(tiles, col, row + 1, depth - 1);
            }
        }
    }

    /**
     * Spreads the same way as markConnectedTiles, but tests blockMap and writes into reachable.
     * There is no depth 0 check, so depth 0 and depth 1 both mark the start tile and its open
     * neighbours.
     */
    private void markReachableTiles(int col, int row, int depth) {
        if (!reachable[col][row]) {
            reachable[col][row] = true;
        }
        boolean[] dirOpen = {false, false, false, false};
        if (col > 0 && blockMap[col - 1][row]
                && Math.abs(heightMap[col - 1][row] - heightMap[col][row]) <= layerHeight) {
            reachable[col - 1][row] = true;
            dirOpen[0] = true;
        }
        if (col < mapWidth - 1 && blockMap[col + 1][row]
                && Math.abs(heightMap[col + 1][row] - heightMap[col][row]) <= layerHeight) {
            reachable[col + 1][row] = true;
            dirOpen[1] = true;
        }
        if (row > 0 && blockMap[col][row - 1]
                && Math.abs(heightMap[col][row - 1] - heightMap[col][row]) <= layerHeight) {
            reachable[col][row - 1] = true;
            dirOpen[2] = true;
        }
        if (row < mapHeight - 1 && blockMap[col][row + 1]
                && Math.abs(heightMap[col][row + 1] - heightMap[col][row]) <= layerHeight) {
            reachable[col][row + 1] = true;
            dirOpen[3] = true;
        }
        if (depth == 1) {
            return;
        }
        if (depth > 1) {
            if (dirOpen[0]) {
                markReachableTiles(col - 1, row, depth - 1);
            }
            if (dirOpen[1]) {
                markReachableTiles(col + 1, row, depth - 1);
            }
            if (dirOpen[2]) {
                markReachableTiles(col, row - 1, depth - 1);
            }
            if (dirOpen[3]) {
                markReachableTiles(col, row + 1, depth - 1);
            }
        }
    }

    /**
     * Rectangles are {x, y, w, h}. The comparisons are strict, so rectangles that only touch do
     * not overlap: {0,0,10,10} and {10,0,5,5} give false.
     */
    private static boolean rectsOverlap(int[] a, int[] b) {
        if ((a[0] + a[2]) > b[0]
                && (a[1] + a[3]) > b[1]
                && (b[0] + b[2]) > a[0]
                && (b[1] + b[3]) > a[1]) {
            return true;
        } else {
            return false;
        }
    }

    // Centers the view on the given tile, clamped to the map's pixel bounds.
    private void clampCameraToTile(int center, int col) {
        // Isometric projection of the tile. With tileWidth 32 and mapHeight 10, tile (3,5) gives
        // tx = 160 + (-2)*16 = 128.
        int startY = 30 + tileHeight / 2 + layerHeight * layerCount;
        int tx = 0 + mapHeight * tileWidth / 2 + (center - col) * tileWidth / 2;
        int ty = startY + 0 + (center + col) * tileHeight / 2;
        // The view is 176 by 220, so the tile is centred at half those sizes. A tx of 128 gives
        // offsetX 40 when mapPixelW is at least 216.
        offsetX = (tx - 88 < 0) ? 0 : ((tx + 88 > mapPixelW) ? (mapPixelW - 176) : (tx - 88));
        offsetY = (ty - 110 < 0) ? 0 : ((ty + 110 > mapPixelH) ? (mapPixelH - 220) : (ty - 110));
    }

}
