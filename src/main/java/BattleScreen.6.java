import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle map screen: bakes the isometric map into screen-sized buffers, places cells on screen,
 * and turns key codes into cursor, menu and undo steps. Key codes: 1 to 4 directions, 5 confirm, 7
 * back, 0 ignored.
 */
public final class BattleScreen {
    public static final int[] ACTION_IDS = new int[]{7, 8, 9, 10, 14, 15, 19, 21, 22, 38, 39, 54, 55, 60, 61, 81};
    public int tileWidth;
    public int tileHeight;
    public int layerHeight;
    public int layerCount;
    public int mapWidth;
    public int mapHeight;
    public Image background;
    public int arrowDirection;
    public Player2 activeUnit = null;
    public static Hashtable cachedIds;
    public int phase = 0;
    public int activeSlot = -1;
    public int[][][] mapCells;
    public int[][] heightMap;
    public int[][] cellScreenX;
    public int[][] cellScreenY;
    public Hashtable imageTable;
    public int[][][] frameRects;
    public int[] cellFlags;
    public static Hashtable imageCache = new Hashtable();
    public Hashtable imageFrames;
    public Vector drawList;
    public Hashtable imageCache2;
    public Image[] corners;
    public static boolean[][] occupiedGrid = null;
    public int[][] boardLayout;
    public Hashtable unitsById;
    public int mapPixelW;
    public int mapPixelH;
    public int phase2 = -1;
    public int actionType = -2;
    public static int[][] bonusTable;
    public int mapIndex = -1;
    public int flashTimer = 0;
    public int expTimer = 0;
    public int levelTimer = 0;
    public int cycle = 0;
    public int animX;
    public int animDir = -1;
    public int cursorCol = 8;
    public int cursorRow = 8;
    public int actionFlag = 0;
    /**
     * actionKinds, actionParams and actionQueue are the undo stacks. They hold saveState
     * snapshots, {cursorCol, cursorRow, actionFlag, focusIndex} and {phase2, actionType}. Undo
     * pops each stack only if it is non-empty, so entries line up only when they were pushed
     * together.
     */
    public Vector actionKinds = new Vector();
    public int focusIndex = -1;
    public int focusedMainIndex = -1;
    public Vector actionParams = new Vector();
    public boolean[][] reachable = null;
    public boolean[][] attackable = null;
    public boolean[][] blocked = null;
    public boolean bgmOn = false;
    public boolean dirty = false;
    public Vector animations = new Vector();
    public Vector actionQueue = new Vector();
    /**
     * The order fixes focusedMainIndex 0 to 3 in handlePauseMenuKey: resume, then submenus 1, 2
     * and 3.
     */
    public final String[] mainMenuItems = new String[]{"\u7ee7\u7eed", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"};
    public int actingSide = 0;
    public int menuScroll = 0;
    public int menuCount = 0;
    public boolean flagSet = false;
    public int selectionIndex = -1;
    public int stepCounter = 0;

    public final void loadTileImages() {
        for (int colIndex = 0; colIndex < this.mapWidth; ++colIndex) {
            for (int layerIdx = 0; layerIdx < this.layerCount; ++layerIdx) {
                for (int rowIdx = 0; rowIdx < this.mapHeight; ++rowIdx) {
                    int frameId = this.frameRects[layerIdx][colIndex][rowIdx];
                    if (frameId == 0 || !BattleScreen.hasCachedImage(frameId)) continue;
                    // isometric projection of the tile onto the map image
                    int baseX = -(this.tileWidth / 2);
                    // Example: tileWidth 32, tileHeight 16, layerHeight 8, layerCount 3, mapHeight
                    // 10, cell col 2, row 1, layer 0 gives screenX = -16 + 160 + 16 = 160 and
                    // screenY = 70 + 24 = 94. Each higher layerIdx lifts the tile by layerHeight.
                    int baseY = 30 + this.tileHeight + this.layerHeight * (this.layerCount - layerIdx);
                    int screenX = baseX + this.mapHeight * this.tileWidth / 2 + (colIndex - rowIdx) * this.tileWidth / 2;
                    int screenY = baseY + 0 + (colIndex + rowIdx) * this.tileHeight / 2;
                    int[] frameInfo = (int[])cachedIds.get(String.valueOf(frameId));
                    // frameInfo[0] is the frame count. Frame 0 is /<id>.png and later frames are
                    // /<id>_<n>.png. cachedIds needs an entry for every id hasCachedImage accepts.
                    Image[] images = new Image[frameInfo[0]];
                    images[0] = canvas.loadImage(new StringBuffer().append("/").append(frameId).append(".png").toString());
                    for (int idx = 1; idx < images.length; ++idx) {
                        images[idx] = canvas.loadImage(new StringBuffer().append("/").append(frameId).append("_").append(idx).append(".png").toString());
                    }
                    // An id used at several cells loads its frames each time and replaces the
                    // table entry, while drawList gets one entry per cell.
                    this.imageFrames.put(String.valueOf(frameId), images);
                    this.drawList.addElement(new int[]{frameId, screenX, screenY});
                }
            }
        }
    }

    public final void renderSceneBuffers() {
        int totalHeight;
        // Example: mapWidth 10, mapHeight 10, tileWidth 32, layerCount 3, layerHeight 8 gives
        // fullW 320 and fullH 160 + 24 + 60 = 244. The height is taken as half the width.
        int totalWidth = (this.mapWidth + this.mapHeight) * this.tileWidth / 2;
        int dy = this.layerCount * this.layerHeight + 60;
        int fullW = totalWidth;
        int fullH = totalHeight = fullW / 2 + dy;
        this.mapPixelW = fullW;
        this.mapPixelH = fullH;
        // the map is split into up to four screen-sized buffers
        this.corners = new Image[4];
        // corners[0] is always one 176x220 screen, even for smaller maps. corners[1] covers x >=
        // 176 at full height, corners[2] covers y >= 220 at full width, and corners[3] their
        // overlap. With fullH 244, corners[2] and corners[3] are 24 pixels tall.
        this.corners[0] = Image.createImage(176, 220);
        if (fullW > 176) {
            this.corners[1] = canvas.createImage(fullW - 176, fullH);
        }
        if (fullH > 220) {
            this.corners[2] = canvas.createImage(fullW, fullH - 220);
        }
        if (fullW > 176 && fullH > 220) {
            this.corners[3] = canvas.createImage(fullW - 176, fullH - 220);
        }
        // Static, so every instance shares it. It starts all true and is cleared for any cell
        // holding a set-B tile on any layer.
        BattleScreen.occupiedGrid = new boolean[this.mapWidth][this.mapHeight];
        for (int col = 0; col < this.mapWidth; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                BattleScreen.occupiedGrid[col][row] = true;
            }
        }
        Object unused = null;
        Graphics[] gs = new Graphics[4];
        int quad = 0;
        while (quad < gs.length) {
            if (this.corners[quad] != null) {
                gs[quad] = this.corners[quad].getGraphics();
                gs[quad].setClip(0, 0, this.corners[quad].getWidth(), this.corners[quad].getHeight());
                gs[quad].setColor(0);
                gs[quad].fillRect(0, 0, this.corners[quad].getWidth(), this.corners[quad].getHeight());
            }
            ++quad;
        }
        for (int colIndex = 0; colIndex < this.mapWidth; ++colIndex) {
            // refreshScreen runs once per map column while the buffers are drawn.
            canvas.refreshScreen();
            for (int rowIndex = 0; rowIndex < this.mapHeight; ++rowIndex) {
                for (int layerIdx = 0; layerIdx < this.layerCount; ++layerIdx) {
                    int terrainId = this.frameRects[layerIdx][colIndex][rowIndex];
                    if (terrainId == 0) continue;
                    if (BattleScreen.isInSetB(terrainId)) {
                        BattleScreen.occupiedGrid[colIndex][rowIndex] = false;
                    }
                    // Tiles with a cached image are not baked into the buffers; loadTileImages
                    // puts them on drawList instead.
                    if (BattleScreen.hasCachedImage(terrainId)) continue;
                    Image tileImage = (Image)this.imageCache2.get(String.valueOf(terrainId));
                    int bx = -(this.tileWidth / 2);
                    int by = 30 + this.tileHeight + this.layerHeight * (this.layerCount - layerIdx);
                    int px = bx + this.mapHeight * this.tileWidth / 2 + (colIndex - rowIndex) * this.tileWidth / 2;
                    int py = by + 0 + (colIndex + rowIndex) * this.tileHeight / 2;
                    // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so (px, py) is the bottom-left
                    // corner of the tile. Every buffer gets the same tile shifted by its own
                    // origin, and the col, row, layer loop order decides what overlaps what.
                    gs[0].drawImage(tileImage, px, py, 36);
                    drawWallSegment(gs[0], px, py, this.mapCells[layerIdx][colIndex][rowIndex]);
                    if (gs[1] != null) {
                        gs[1].drawImage(tileImage, px - 176, py, 36);
                        drawWallSegment(gs[1], px - 176, py, this.mapCells[layerIdx][colIndex][rowIndex]);
                    }
                    if (gs[2] != null) {
                        gs[2].drawImage(tileImage, px, py - 220, 36);
                        drawWallSegment(gs[2], px, py - 220, this.mapCells[layerIdx][colIndex][rowIndex]);
                    }
                    if (gs[3] == null) continue;
                    gs[3].drawImage(tileImage, px - 176, py - 220, 36);
                    drawWallSegment(gs[3], px - 176, py - 220, this.mapCells[layerIdx][colIndex][rowIndex]);
                }
            }
        }
    }

    public final void updateHeightOffsets() {
        for (int col = 0; col < this.mapWidth; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                for (int layerIdx = 0; layerIdx < this.layerCount; ++layerIdx) {
                    Image tile = (Image)this.imageCache2.get(String.valueOf(this.frameRects[layerIdx][col][row]));
                    if (tile == null || BattleScreen.isInSetJ(this.frameRects[layerIdx][col][row])) continue;
                    // Adds the part of each image taller than a flat tile, so a 40-pixel image
                    // with tileHeight 16 raises the cell by 24. Because of +=, a second call adds
                    // the offsets again.
                    this.heightMap[col][row] += tile.getHeight() - this.tileHeight;
                }
            }
        }
    }

    public final void computeScreenPositions() {
        this.cellScreenX = new int[this.mapWidth][this.mapHeight];
        this.cellScreenY = new int[this.mapWidth][this.mapHeight];
        int col = 0;
        while (col < this.mapWidth) {
            int row = 0;
            while (row < this.mapHeight) {
                int baseX = -(this.tileWidth / 2);
                // Uses the layer-0 baseline minus the accumulated height, so updateHeightOffsets
                // must run first for raised cells to land right.
                int baseY = 30 + this.tileHeight + this.layerCount * this.layerHeight - this.heightMap[col][row];
                this.cellScreenX[col][row] = baseX + this.mapHeight * this.tileWidth / 2 + (col - row) * this.tileWidth / 2;
                this.cellScreenY[col][row] = baseY + 0 + (col + row) * this.tileHeight / 2;
                ++row;
            }
            ++col;
        }
    }

    public final void updateTileEdges() {
        // Rebuilt from scratch on each call. Layers are walked from the top down, and only set-D
        // tiles get an edge code.
        this.mapCells = new int[this.layerCount][this.mapWidth][this.mapHeight];
        int layerIdx = this.layerCount - 1;
        while (layerIdx >= 0) {
            int col = 0;
            while (col < this.mapWidth) {
                int row = 0;
                while (row < this.mapHeight) {
                    int terrainId;
                    if ((terrainId = this.frameRects[layerIdx][col][row]) != 0 && isInSetD(terrainId)) {
                        boolean[] activeEdges = new boolean[]{false, false, false, false};
                        // which neighbours exist inside the map bounds
                        boolean[] edges = new boolean[]{true, true, true, true, true, true, true};
                        // Index meaning for edges: 0 is (col, row-1), 1 is (col, row+1), 2 is
                        // (col-1, row), 3 is (col-1, row+1), 4 is the layer above, 5 is (col+1,
                        // row), 6 is (col+1, row-1). Each Need is how many of three side
                        // neighbours must be non-C for that face to be marked, and it drops to 1
                        // on a border.
                        int edges2Need = 3;
                        int edges1Need = 3;
                        if (layerIdx == this.layerCount - 1) {
                            edges[4] = false;
                        }
                        if (col == 0) {
                            edges[2] = false;
                            edges[3] = false;
                            activeEdges[1] = true;
                            edges2Need = 1;
                        }
                        if (row == 0) {
                            edges[0] = false;
                            edges[6] = false;
                            activeEdges[2] = true;
                            edges1Need = 1;
                        }
                        if (col == this.mapWidth - 1) {
                            edges[5] = false;
                            edges[6] = false;
                            edges1Need = 1;
                        }
                        if (row == this.mapHeight - 1) {
                            edges[1] = false;
                            edges[3] = false;
                            edges2Need = 1;
                        }
                        if (!edges[0] && !edges[4]) {
                            activeEdges[2] = true;
                        }
                        if (!edges[2] && !edges[4]) {
                            activeEdges[1] = true;
                        }
                        // The edges[4] test short-circuits before frameRects[layerIdx + 1] is
                        // read, which would be out of range on the top layer. This block only adds
                        // faces 1 and 2 when the tile above is not in set A.
                        if (!edges[4] || edges[4] && !BattleScreen.isInSetA(this.frameRects[layerIdx + 1][col][row])) {
                            if (edges[0] && (this.frameRects[layerIdx][col][row - 1] == 0 || !BattleScreen.isInSetC(this.frameRects[layerIdx][col][row - 1]))) {
                                activeEdges[2] = true;
                            }
                            if (edges[2] && (this.frameRects[layerIdx][col - 1][row] == 0 || !BattleScreen.isInSetC(this.frameRects[layerIdx][col - 1][row]))) {
                                activeEdges[1] = true;
                            }
                        }
                        int edges2Active = 0;
                        if (edges[1] && !BattleScreen.isInSetC(this.frameRects[layerIdx][col][row + 1])) {
                            ++edges2Active;
                        }
                        if (edges[2] && !BattleScreen.isInSetC(this.frameRects[layerIdx][col - 1][row])) {
                            ++edges2Active;
                        }
                        if (edges[3] && !BattleScreen.isInSetC(this.frameRects[layerIdx][col - 1][row + 1])) {
                            ++edges2Active;
                        }
                        // At the corner col == 0, row == mapHeight - 1 all three neighbours are
                        // out of range, so the count stays 0 and never meets the need of 1.
                        // activeEdges[0] therefore stays false there.
                        if (edges2Active == edges2Need) {
                            activeEdges[0] = true;
                        }
                        int edges1Active = 0;
                        if (edges[0] && (this.frameRects[layerIdx][col][row - 1] == 0 || !BattleScreen.isInSetC(this.frameRects[layerIdx][col][row - 1]))) {
                            ++edges1Active;
                        }
                        if (edges[5] && (this.frameRects[layerIdx][col + 1][row] == 0 || !BattleScreen.isInSetC(this.frameRects[layerIdx][col + 1][row]))) {
                            ++edges1Active;
                        }
                        if (edges[6] && (this.frameRects[layerIdx][col + 1][row - 1] == 0 || !BattleScreen.isInSetC(this.frameRects[layerIdx][col + 1][row - 1]))) {
                            ++edges1Active;
                        }
                        // Likewise at row == 0, col == mapWidth - 1 the count stays 0, so
                        // activeEdges[3] stays false.
                        if (edges1Active == edges1Need) {
                            activeEdges[3] = true;
                        }
                        this.encodeTileEdges(layerIdx, col, row, activeEdges);
                    }
                    ++row;
                }
                ++col;
            }
            --layerIdx;
        }
    }

    private void ensureActiveUnit() {
        if (this.activeUnit == null) {
            // Falls back to the unit stored under key "11". activeUnit stays null if there is
            // none.
            this.activeUnit = (Player2)this.unitsById.get(String.valueOf(11));
        }
    }

    private void handleSelect(int keyCode) {
        switch (keyCode) {
            case 0: {
                break;
            }
            case 1: {
                this.moveCursor(1);
                this.scrollIntoView(1, 176, 220);
                break;
            }
            case 2: {
                this.moveCursor(2);
                this.scrollIntoView(2, 176, 220);
                break;
            }
            case 3: {
                this.moveCursor(3);
                this.scrollIntoView(3, 176, 220);
                break;
            }
            case 4: {
                this.moveCursor(4);
                this.scrollIntoView(4, 176, 220);
                break;
            }
            case 7: {
                this.removeUnsetUnits();
                // Requires activeUnit to be set, and recentres the camera on it.
                this.cursorCol = this.activeUnit.gridX;
                this.cursorRow = this.activeUnit.gridY;
                this.clampCameraToTile(this.cursorCol, this.cursorRow);
                break;
            }
            case 5: {
                Player2 occupant;
                boolean occupied = false;
                // boardLayout holds the unit key for each cell. Only the active unit in mode 1
                // opens its option menu; any other occupant makes confirm do nothing.
                if ((occupant = (Player2)this.unitsById.get(String.valueOf(this.boardLayout[this.cursorCol][this.cursorRow]))) != null) {
                    occupied = true;
                    if (occupant.mode == 1) {
                        if (this.activeUnit != occupant) {
                            break;
                        }
                        // focusIndex becomes the first enabled option, and keeps its old value if
                        // none is enabled.
                        int j = 0;
                        while (j < occupant.flags.length) {
                            if (occupant.flags[j]) {
                                this.focusIndex = j;
                                break;
                            }
                            ++j;
                        }
                        this.phase2 = 1;
                        this.actionType = -1;
                        // Only actionQueue gets an entry here; {0, -2} brings undo back to plain
                        // cursor mode.
                        this.actionQueue.addElement(new int[]{0, -2});
                    }
                }
                if (occupied) break;
                // An empty cell opens the pause menu. All three stacks are pushed so back can
                // restore the cursor and the unit.
                this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                this.phase2 = 2;
                this.mapIndex = -1;
                this.focusedMainIndex = 0;
                this.actionFlag = 0;
                this.actionKinds.addElement(this.activeUnit.saveState());
                this.actionQueue.addElement(new int[]{0, -2});
                break;
            }
        }
    }

    private void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case 1: {
                // step back to the previous enabled option, wrapping around
                int i = 0;
                // Precondition: focusIndex lies within flags. The loop takes at most flags.length
                // steps, so with no enabled option it ends on the index it started from.
                while (i < this.activeUnit.flags.length) {
                    this.focusIndex = this.focusIndex == 0 ? this.activeUnit.flags.length - 1 : this.focusIndex - 1;
                    if (this.activeUnit.flags[this.focusIndex]) break;
                    ++i;
                }
                break;
            }
            case 2: {
                int ii = 0;
                while (ii < this.activeUnit.flags.length) {
                    this.focusIndex = this.focusIndex == this.activeUnit.flags.length - 1 ? 0 : this.focusIndex + 1;
                    if (this.activeUnit.flags[this.focusIndex]) break;
                    ++ii;
                }
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                // Overlays are dropped before any choice. Each choice then pushes {1, -1} so undo
                // reopens this option menu.
                this.reachable = null;
                this.attackable = null;
                this.blocked = null;
                this.blocked = null;
                // focusIndex maps to actionType as 0 to 1, 1 to 2, 2 to 3, 3 to 5 and 4 to 4; 5
                // opens the pause menu instead.
                switch (this.focusIndex) {
                    case 0: {
                        // Params are saved before actionFlag becomes 2, so undo restores the
                        // earlier flag.
                        this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                        this.actionType = 1;
                        this.actionFlag = 2;
                        this.actionKinds.addElement(this.activeUnit.saveState());
                        this.actionQueue.addElement(new int[]{1, -1});
                        break;
                    }
                    case 1: {
                        this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                        this.actionType = 2;
                        this.actionFlag = 2;
                        this.actionKinds.addElement(this.activeUnit.saveState());
                        this.actionQueue.addElement(new int[]{1, -1});
                        // Options 1 and 2 open their list at the first row.
                        this.actingSide = 0;
                        this.menuScroll = 0;
                        break;
                    }
                    case 2: {
                        this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                        this.actionType = 3;
                        this.actionFlag = 2;
                        this.actionKinds.addElement(this.activeUnit.saveState());
                        this.actionQueue.addElement(new int[]{1, -1});
                        this.actingSide = 0;
                        this.menuScroll = 0;
                        break;
                    }
                    case 5: {
                        this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                        this.phase2 = 2;
                        this.mapIndex = -1;
                        this.focusedMainIndex = 0;
                        this.actionFlag = 0;
                        this.actionKinds.addElement(this.activeUnit.saveState());
                        this.actionQueue.addElement(new int[]{1, -1});
                        break;
                    }
                    case 4: {
                        this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                        this.actionType = 4;
                        this.actionKinds.addElement(this.activeUnit.saveState());
                        this.actionQueue.addElement(new int[]{1, -1});
                        break;
                    }
                    case 3: {
                        this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                        this.actionType = 5;
                        this.actionKinds.addElement(this.activeUnit.saveState());
                        this.actionQueue.addElement(new int[]{1, -1});
                    }
                }
                break;
            }
        }
    }

    private void dispatchKey(int keyCode) {
        switch (keyCode) {
            case 7: {
                // undo: pop the last entry from each history stack
                if (this.actionQueue.size() > 0) {
                    int[] prev = (int[])this.actionQueue.elementAt(this.actionQueue.size() - 1);
                    this.phase2 = prev[0];
                    this.actionType = prev[1];
                    this.actionQueue.removeElementAt(this.actionQueue.size() - 1);
                }
                if (this.actionParams.size() > 0) {
                    int[] pp = (int[])this.actionParams.elementAt(this.actionParams.size() - 1);
                    this.cursorCol = pp[0];
                    this.cursorRow = pp[1];
                    this.actionFlag = pp[2];
                    this.focusIndex = pp[3];
                    this.actionParams.removeElementAt(this.actionParams.size() - 1);
                }
                if (this.actionKinds.size() > 0) {
                    this.activeUnit.restore((int[])this.actionKinds.elementAt(this.actionKinds.size() - 1));
                    this.actionKinds.removeElementAt(this.actionKinds.size() - 1);
                }
                // Board, unit order and overlays are rebuilt from the restored state, and dirty is
                // cleared.
                this.clampCameraToTile(this.cursorCol, this.cursorRow);
                this.rebuildGrid();
                this.removeUnsetUnits();
                this.rebuildUnitOrder();
                this.attackable = null;
                this.reachable = null;
                this.blocked = null;
                this.dirty = false;
                // flagSet marks that the last confirm came from handleCursorKey, which pushed {1,
                // 3} and advanced actingSide. Stepping back into actionType 3 takes actingSide
                // back to the highlighted row.
                if (!this.flagSet) break;
                if (this.actionType == 3) {
                    --this.actingSide;
                    this.flagSet = false;
                }
                break;
            }
            default: {
                // Any other actionType, including the initial -2, ignores the key.
                switch (this.actionType) {
                    case 2: {
                        this.startAction(keyCode);
                        break;
                    }
                    case 1: {
                        this.handleMoveKey(keyCode);
                        break;
                    }
                    case 3: {
                        this.handleCursorKey(keyCode);
                        break;
                    }
                    case 4: {
                        break;
                    }
                    case -1: {
                        this.handleOptionKey(keyCode);
                        break;
                    }
                    case 5: {
                        this.resetTurn(keyCode);
                        break;
                    }
                    case 6: {
                        this.buildCommands(keyCode);
                    }
                }
            }
        }
    }

    private void handleExitKey(int keyCode) {
        switch (keyCode) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 7: {
                this.mapIndex = -1;
                canvas.pageIndex = 0;
                break;
            }
            case 5: {
                // Confirm leaves for screen 2 and clears the static imageCache that every instance
                // shares.
                GameMidlet.screen.changeScreen(2, canvas.state, 0);
                imageCache.clear();
            }
        }
    }

    private void handleListKey(int keyCode) {
        switch (keyCode) {
            case 0: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 1: {
                // pageIndex stays within 0 to pageCount - 1 without wrapping.
                if (canvas.pageIndex <= 0) break;
                canvas.pageIndex = canvas.pageIndex - 1;
                break;
            }
            case 2: {
                if (canvas.pageIndex >= canvas.pageCount - 1) break;
                canvas.pageIndex = canvas.pageIndex + 1;
                break;
            }
            case 7: {
                this.mapIndex = -1;
                canvas.pageIndex = 0;
            }
        }
    }

    private void handleVolumeKey(int keyCode) {
        switch (keyCode) {
            case 0: {
                break;
            }
            case 2: {
                break;
            }
            case 1: {
                break;
            }
            case 3: {
                if (canvas.volume <= 0) break;
                if (canvas.volume == 0) {
                    canvas.stopMusic();
                }
                // Volume moves in steps of 20 within 0 to 100, so a start on a multiple of 20
                // stays on 0, 20, ..., 100. Reaching 0 turns soundOn off.
                canvas.volume -= 20;
                canvas.soundManager.setVolume(canvas.volume);
                if (canvas.volume != 0) break;
                canvas.soundOn = false;
                break;
            }
            case 4: {
                if (canvas.volume >= 100) break;
                canvas.volume += 20;
                canvas.soundManager.setVolume(canvas.volume);
                canvas.soundOn = true;
                // Only the step from 0 to 20 starts playback; higher steps just change the level.
                if (canvas.volume != 20) break;
                canvas.playSoundWithVolume(1, canvas.volume, true);
                break;
            }
            case 7: {
                this.mapIndex = -1;
            }
        }
    }

    private void handlePauseMenuKey(int key) {
        switch (key) {
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 1: {
                // Up and down wrap over the four main menu items.
                if (this.focusedMainIndex != 0) {
                    this.focusedMainIndex = this.focusedMainIndex - 1;
                    break;
                }
                this.focusedMainIndex = this.mainMenuItems.length - 1;
                break;
            }
            case 2: {
                if (this.focusedMainIndex != this.mainMenuItems.length - 1) {
                    this.focusedMainIndex = this.focusedMainIndex + 1;
                    break;
                }
                this.focusedMainIndex = 0;
                break;
            }
            case 5: {
                switch (this.focusedMainIndex) {
                    case 0: {
                        // Resume restores the cursor state saved when the menu was opened.
                        if (this.actionQueue.size() > 0) {
                            int[] prev = (int[])this.actionQueue.elementAt(this.actionQueue.size() - 1);
                            this.phase2 = prev[0];
                            this.actionType = prev[1];
                            this.actionQueue.removeElementAt(this.actionQueue.size() - 1);
                        }
                        if (this.actionParams.size() <= 0) break;
                        int[] pp = (int[])this.actionParams.elementAt(this.actionParams.size() - 1);
                        this.cursorCol = pp[0];
                        this.cursorRow = pp[1];
                        this.actionFlag = pp[2];
                        this.focusIndex = pp[3];
                        this.actionParams.removeElementAt(this.actionParams.size() - 1);
                        break;
                    }
                    case 1: {
                        this.mapIndex = 1;
                        break;
                    }
                    case 2: {
                        this.mapIndex = 2;
                        break;
                    }
                    case 3: {
                        this.mapIndex = 3;
                        canvas.resetDialogState();
                    }
                }
                break;
            }
            // Back does the same as resume.
            case 7: {
                if (this.actionQueue.size() > 0) {
                    int[] prev2 = (int[])this.actionQueue.elementAt(this.actionQueue.size() - 1);
                    this.phase2 = prev2[0];
                    this.actionType = prev2[1];
                    this.actionQueue.removeElementAt(this.actionQueue.size() - 1);
                }
                if (this.actionParams.size() <= 0) break;
                int[] pp2 = (int[])this.actionParams.elementAt(this.actionParams.size() - 1);
                this.cursorCol = pp2[0];
                this.cursorRow = pp2[1];
                this.actionFlag = pp2[2];
                this.focusIndex = pp2[3];
                this.actionParams.removeElementAt(this.actionParams.size() - 1);
            }
        }
    }

    private void dispatchByMode(int keyCode) {
        // mapIndex -1 is the pause menu itself, and 1, 2 and 3 are its submenus. Other values
        // ignore the key.
        switch (this.mapIndex) {
            case -1: {
                this.handlePauseMenuKey(keyCode);
                break;
            }
            case 1: {
                this.handleVolumeKey(keyCode);
                break;
            }
            case 2: {
                this.handleListKey(keyCode);
                break;
            }
            case 3: {
                this.handleExitKey(keyCode);
                break;
            }
            case 0: {
                break;
            }
            default: {
                return;
            }
        }
    }

    private void handleMoveKey(int keyCode) {
        switch (keyCode) {
            case 0: {
                break;
            }
            case 1: {
                // While bgmOn is true the cursor and confirm keys are ignored. It is set once a
                // move is confirmed.
                if (this.bgmOn) break;
                this.moveCursor(1);
                this.scrollIntoView(1, 176, 220);
                break;
            }
            case 2: {
                if (this.bgmOn) break;
                this.moveCursor(2);
                this.scrollIntoView(2, 176, 220);
                break;
            }
            case 3: {
                if (this.bgmOn) break;
                this.moveCursor(3);
                this.scrollIntoView(3, 176, 220);
                break;
            }
            case 4: {
                if (this.bgmOn) break;
                this.moveCursor(4);
                this.scrollIntoView(4, 176, 220);
                break;
            }
            case 5: {
                // Only attackable and blocked are cleared here; reachable stays.
                this.attackable = null;
                this.blocked = null;
                if (this.bgmOn) break;
                if (!this.isCursorFree()) break;
                this.rebuildUnitOrder();
                // In phase2 5 only {5, 1} is pushed. Otherwise the unit snapshot is taken before
                // flags[0] is cleared, so undo restores that flag.
                if (this.phase2 == 5) {
                    this.actionQueue.addElement(new int[]{5, 1});
                } else {
                    this.actionKinds.addElement(this.activeUnit.saveState());
                    this.activeUnit.flags[0] = false;
                    this.actionQueue.addElement(new int[]{1, 1});
                    this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                }
                this.animations.removeAllElements();
                this.emitPathEvents(this.activeUnit, this.cursorCol, this.cursorRow);
                // The path events come first, then the arrival entry at the target cell.
                this.animations.addElement(new int[]{4, this.cursorCol, this.cursorRow, 8, 4});
                this.bgmOn = true;
                this.phase = 1;
            }
        }
    }

    private void handleCursorKey(int keyCode) {
        switch (keyCode) {
            case 0: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 1: {
                if (this.actingSide > 0) {
                    --this.actingSide;
                }
                // Three rows are visible, and menuScroll keeps actingSide within menuScroll to
                // menuScroll + 2. Moving down to row 5 with menuScroll 2 sets it to 3.
                if (this.actingSide >= this.menuScroll) break;
                --this.menuScroll;
                break;
            }
            case 2: {
                if (this.actingSide < this.menuCount - 1) {
                    ++this.actingSide;
                }
                if (this.actingSide <= this.menuScroll + 2) break;
                ++this.menuScroll;
                break;
            }
            case 5: {
                // Costs are looked up with actingSide + 1. Without enough mana, confirm does
                // nothing.
                if (this.activeUnit.mana < this.activeUnit.getCost(this.actingSide + 1)) break;
                this.actionKinds.addElement(this.activeUnit.saveState());
                // {1, 3} lets undo return to this list. actingSide then equals the value passed to
                // getCost, and undo reverses this through flagSet.
                this.actionQueue.addElement(new int[]{1, 3});
                this.actionParams.addElement(new int[]{this.cursorCol, this.cursorRow, this.actionFlag, this.focusIndex});
                this.actionType = 2;
                ++this.actingSide;
                this.flagSet = true;
            }
        }
    }
}
