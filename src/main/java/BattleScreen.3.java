import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    public static final int[] ACTION_IDS = {7, 8, 9, 10, 14, 15, 19, 21, 22, 38, 39, 54, 55, 60, 61, 81};
    public Image imgBG;
    public int actingSide = 0;
    public int turnCount = 0;
    public int cycle = 0;
    public boolean animating = false;
    public Vector aiPlans = new Vector<>();
    public static Hashtable imageCache = new Hashtable<>();
    public int phase2 = -1;
    public int actionType = -2;
    public int expTimer = 0;
    public int levelTimer = 0;
    public int moveStep = 0;
    public int animX;
    public int animY;
    public int animDir = -1;
    public int cursorY = -1;
    public int menuScroll = 0;
    public static final Font menuFont = Font.getFont(0, 1, 8);
    public int focusIndex = -1;
    public int focusedMainIndex = -1;
    public final String[] actionLabels = {"移动", "攻击", "绝招", "停留", "状态", "系统"};
    public static int remainingFrames = -1;
    public Vector animations = new Vector<>();
    public final String[] mainMenuItems = {"继续", "设置", "帮助", "退出"};
    public Vector pathSteps = new Vector<>();
    public Vector pathSources = new Vector<>();
    public int mapWidth;
    public int mapHeight;
    public int layerHeight;
    public static boolean[][] baseBlockMap = (boolean[][]) null;
    public static boolean[][] blockMap = (boolean[][]) null;
    public int[][] heightMap;
    public int clipX;
    public int clipY;
    public Image introImage;
    public Image endingImage;
    public static Image borderImage;
    public Hashtable unitsById;
    public Vector pieces;
    public int[][] boardLayout;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelRows;
    public Vector[] wrappedText;

    // Draws a framed panel that grows one step per call until remainingFrames reaches -1.
    public static void showPanel(Graphics graphics, int x, int y, int width, int height, int unit, int orientation) {
        // panelWidth and panelHeight are shared outputs. drawMenuList clips to them so that items
        // appear as the panel grows.
        panelWidth = width;
        panelHeight = height;
        if (orientation == 2) {
            panelRows = (width - 2 * borderImage.getHeight()) / unit;
            if ((width - 2 * borderImage.getHeight() * 2) % unit != 0) {
                panelRows++;
            }
        }
        if (orientation == 1) {
            panelRows = (height - 2 * borderImage.getHeight()) / unit;
            if ((height - 2 * borderImage.getHeight() * 2) % unit != 0) {
                panelRows++;
            }
        }
        // Setting remainingFrames to -2 starts the opening animation. -1 means the panel is fully
        // open and input is re-enabled.
        if (remainingFrames == -2) {
            remainingFrames = panelRows;
        }
        if (remainingFrames == -1) {
            GameCanvas.inputEnabled = true;
        } else {
            if (orientation == 2) {
                // Each call widens the clamp by one unit. With a border height of 8 and a unit of
                // 5, three steps in the clamp is 16 + 15 = 31. The first animated call shows only
                // the two borders.
                int value = borderImage.getHeight() * 2 + unit * (panelRows - remainingFrames);
                if (panelWidth > value) {
                    panelWidth = value;
                }
            }
            if (orientation == 1) {
                int value = borderImage.getHeight() * 2 + unit * (panelRows - remainingFrames);
                if (panelHeight > value) {
                    panelHeight = value;
                }
            }
            remainingFrames--;
        }
        drawFrameBorder(graphics, x, y, panelWidth, panelHeight, orientation);
    }

    private void drawMenuList(Graphics graphics, Font font, boolean[] enabledMask) {
        Font oldFont = graphics.getFont();
        int oldColor = graphics.getColor();
        graphics.setFont(font);
        int fontHeight = font.getHeight();
        // The panel width follows the first label. enabledMask must be no longer than
        // actionLabels.
        int width = font.stringWidth(actionLabels[0]) + 30;
        showPanel(graphics, 0, 0, width, borderImage.getHeight() * 2 + fontHeight * enabledMask.length, 5, 1);
        int itemY = 0 + borderImage.getHeight() + 1;
        int centerX = 0 + width / 2;
        // The clip is left set on return; only font and colour are restored.
        graphics.setClip(0 + borderImage.getWidth(), 0 + borderImage.getHeight(), panelWidth, panelHeight - 2 * borderImage.getHeight());
        for (int i = 0; i < enabledMask.length; i++) {
            if (enabledMask[i]) {
                graphics.setColor(0);
            } else {
                graphics.setColor(102, 102, 102);
            }
            if (i == focusIndex) {
                GameCanvas.drawOutlinedString(graphics, actionLabels[i], 255, 255, 255, 0, 0, 255, centerX + 1, itemY + fontHeight * i, 17);
            } else {
                graphics.drawString(actionLabels[i], centerX, itemY + fontHeight * i, 17);
            }
        }
        graphics.setColor(oldColor);
        graphics.setFont(oldFont);
    }

    private void drawMainMenu(Graphics graphics) {
        Font font = graphics.getFont();
        int totalHeight = font.getHeight() * 4 + 20;
        // 220 and 176 are the screen height and width used throughout for centring.
        int y = (220 - totalHeight) / 2;
        drawFrameBorder(graphics, 43, y, 90, totalHeight, 1);
        graphics.setClip(43, y, 90, totalHeight);
        graphics.setColor(0, 0, 0);
        int innerX = (176 - font.stringWidth(mainMenuItems[0])) / 2 - 15;
        int width = GameCanvas.selectLeftImage.getWidth();
        // The selection image holds four frames stacked vertically. menuScroll picks which one
        // shows through the one-frame clip.
        int height2 = GameCanvas.selectLeftImage.getHeight() / 4;
        for (int i = 0; i < mainMenuItems.length; i++) {
            font.stringWidth(mainMenuItems[0]);
            if (i == focusedMainIndex) {
                graphics.setClip(innerX, y + 12 + menuFont.getHeight() * i, width, height2);
                graphics.drawImage(GameCanvas.selectRightImage, innerX, y + 12 + font.getHeight() * i - menuScroll * height2, 0);
                graphics.setClip(176 - innerX - width, y + 12 + font.getHeight() * i, width, height2);
                graphics.drawImage(GameCanvas.selectLeftImage, 176 - innerX - width, y + 12 + font.getHeight() * i - menuScroll * height2, 0);
            }
            graphics.setClip(43, y, 90, totalHeight);
            graphics.drawString(mainMenuItems[i], 88, y + 10 + font.getHeight() * i, 17);
        }
    }

    private Vector collectUnitsBySide(boolean enemies) {
        Vector vector = new Vector<>();
        for (int i = 0; i < this.pieces.size(); i++) {
            Player player = (Player) this.pieces.elementAt(i);
            if (enemies ? player.mode == 1 : player.mode == 0) {
                vector.addElement(player);
            }
        }
        // null is returned instead of an empty vector, so callers must test for null. Mode 1 is
        // collected for enemies and mode 0 otherwise.
        if (vector.size() == 0) {
            return null;
        }
        return vector;
    }

    private void removeUnsetUnits() {
        Enumeration values = this.unitsById.elements();
        while (values.hasMoreElements()) {
            Player player = (Player) values.nextElement();
            if (player.health == 0) {
                // Units are keyed by the decimal string of their index.
                String key = String.valueOf(player.index);
                this.unitsById.remove(key);
            }
        }
    }

    private void removeDeadUnits() {
        for (int i = 0; i < this.pieces.size(); i++) {
            Player player = (Player) this.pieces.elementAt(i);
            if (player.health == 0) {
                this.pieces.removeElementAt(i);
                // Stepping back re-checks the element that shifted into slot i.
                i--;
            }
        }
    }

    private void rebuildUnitOrder() {
        this.pieces.removeAllElements();
        // Scanning x-major then y gives the same order insertSorted keeps. Every non-empty cell
        // must have a matching key in unitsById.
        for (int i = 0; i < this.boardLayout.length; i++) {
            for (int i2 = 0; i2 < this.boardLayout[0].length; i2++) {
                if (this.boardLayout[i][i2] != -1) {
                    this.pieces.addElement((Player) this.unitsById.get(String.valueOf(this.boardLayout[i][i2])));
                }
            }
        }
    }

    // Moves queued units backwards or forwards in the draw order so that the list stays sorted by grid position.
    private void insertSorted(Player unit) {
        int[] direction = {unit.getDirectionSign()};
        this.pathSteps.addElement(direction);
        this.pathSources.addElement(unit);
        // Every queued unit is re-placed on each call. Entries are only appended here.
        for (int i = 0; i < this.pathSteps.size(); i++) {
            int[] step = (int[]) this.pathSteps.elementAt(i);
            Player player = (Player) this.pathSources.elementAt(i);
            int index = this.pieces.indexOf(player);
            if (step[0] == -1) {
                if (index == 0) {
                    continue;
                }
                boolean placed = false;
                // The unit moves to just after the nearest earlier unit that has a smaller gridX,
                // or an equal gridX and a smaller gridY. If there is none, it goes to the front.
                // If it is already in place, nothing moves.
                for (int i3 = index - 1; i3 >= 0; i3--) {
                    Player player2 = (Player) this.pieces.elementAt(i3);
                    if (player.gridX > player2.gridX) {
                        if (i3 != index - 1) {
                            this.pieces.removeElement(player);
                            this.pieces.insertElementAt(player, i3 + 1);
                        }
                        placed = true;
                        break;
                    }
                    if (player.gridX == player2.gridX && player.gridY > player2.gridY) {
                        if (i3 != index - 1) {
                            this.pieces.removeElement(player);
                            this.pieces.insertElementAt(player, i3 + 1);
                        }
                        placed = true;
                        break;
                    }
                }
                if (!placed) {
                    this.pieces.removeElement(player);
                    this.pieces.insertElementAt(player, 0);
                }
            }
            if (step[0] == 1 && index != this.pieces.size()) {
                boolean placed = false;
                // This mirrors the backward pass. The unit lands just before the first later unit
                // that sorts after it, or at the end.
                for (int i4 = index + 1; i4 < this.pieces.size(); i4++) {
                    Player player3 = (Player) this.pieces.elementAt(i4);
                    if (player.gridX < player3.gridX) {
                        if (i4 != index + 1) {
                            this.pieces.removeElement(player);
                            this.pieces.insertElementAt(player, i4 - 1);
                        }
                        placed = true;
                        break;
                    }
                    if (player.gridX == player3.gridX && player.gridY < player3.gridY) {
                        if (i4 != index + 1) {
                            this.pieces.removeElement(player);
                            this.pieces.insertElementAt(player, i4 - 1);
                        }
                        placed = true;
                        break;
                    }
                }
                if (!placed) {
                    this.pieces.removeElement(player);
                    this.pieces.addElement(player);
                }
            }
        }
    }

    private void rebuildGrid() {
        for (int i = 0; i < this.boardLayout.length; i++) {
            for (int i2 = 0; i2 < this.boardLayout[0].length; i2++) {
                this.boardLayout[i][i2] = -1;
            }
        }
        Enumeration values = this.unitsById.elements();
        while (values.hasMoreElements()) {
            Player player = (Player) values.nextElement();
            this.boardLayout[player.gridX][player.gridY] = player.index;
        }
    }

    // Copies the terrain passability and blocks every tile held by a unit of the other side.
    private void updateReachability(Player unit) {
        // A fresh array is made so that baseBlockMap stays as loaded. true means passable. With a
        // null unit only the terrain applies.
        blockMap = new boolean[this.mapWidth][this.mapHeight];
        for (int i = 0; i < this.mapWidth; i++) {
            for (int i2 = 0; i2 < this.mapHeight; i2++) {
                blockMap[i][i2] = baseBlockMap[i][i2];
            }
        }
        for (int i3 = 0; i3 < this.pieces.size(); i3++) {
            Player player = (Player) this.pieces.elementAt(i3);
            if (unit != null && unit.mode != player.mode) {
                blockMap[player.gridX][player.gridY] = false;
            }
        }
    }

    private int emitPathEvents(Player unit, int targetX, int targetY) {
        int startX = unit.gridX;
        int startY = unit.gridY;
        Vector pathEvents = computePath(startX, startY, targetX, targetY);
        int prevX = startX;
        int prevY = startY;
        for (int i = 0; i < pathEvents.size(); i++) {
            int[] step = (int[]) pathEvents.elementAt(i);
            // The animation code depends on the height change into the tile: 4 for level ground,
            // 24 for a lower tile and 20 for a higher one. step[2] carries the direction.
            if (this.heightMap[step[0]][step[1]] == this.heightMap[prevX][prevY]) {
                this.animations.addElement(new int[]{110, unit.index, 4, step[2], 1});
            }
            if (this.heightMap[step[0]][step[1]] < this.heightMap[prevX][prevY]) {
                this.animations.addElement(new int[]{110, unit.index, 24, step[2], 1});
            }
            if (this.heightMap[step[0]][step[1]] > this.heightMap[prevX][prevY]) {
                this.animations.addElement(new int[]{110, unit.index, 20, step[2], 1});
            }
            prevX = step[0];
            prevY = step[1];
        }
        return 0;
    }

    // Walks the distance grid down to zero, adding one {x, y, direction} entry per step.
    private void collectPathSteps(Vector path, int[][] pathGrid, int distance, int[] current, boolean firstRow, int[] start) {
        // The first entry is the step from the unit onto the tile found by findPath. Directions
        // are 3 for +x, 2 for −x, 1 for +y and 0 for −y.
        if (firstRow && distance != 0) {
            int dx = start[0] - current[0];
            int dy = start[1] - current[1];
            if (dx > 0) {
                path.addElement(new int[]{start[0], start[1], 3});
            }
            if (dx < 0) {
                path.addElement(new int[]{start[0], start[1], 2});
            }
            if (dy > 0) {
                path.addElement(new int[]{start[0], start[1], 1});
            }
            if (dy < 0) {
                path.addElement(new int[]{start[0], start[1], 0});
            }
            current[0] = start[0];
            current[1] = start[1];
            distance--;
        }
        // When several neighbours share the wanted distance, the first in row-major scan order
        // wins. Recursion depth equals the path length.
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                if (pathGrid[col][row] == distance) {
                    int dx = col - current[0];
                    int dy = row - current[1];
                    if (Math.abs(dx) + Math.abs(dy) == 1) {
                        if (dx > 0) {
                            path.addElement(new int[]{col, row, 3});
                        }
                        if (dx < 0) {
                            path.addElement(new int[]{col, row, 2});
                        }
                        if (dy > 0) {
                            path.addElement(new int[]{col, row, 1});
                        }
                        if (dy < 0) {
                            path.addElement(new int[]{col, row, 0});
                        }
                        if (distance != 0) {
                            current[0] = col;
                            current[1] = row;
                            collectPathSteps(path, pathGrid, distance - 1, current, false, null);
                        }
                        return;
                    }
                }
            }
        }
    }

    // Breadth-first flood from the start tile; returns {distance, x, y} of the tile next to the target.
    private int[] findPath(int[][] pathGrid, int startX, int startY, int targetX, int targetY) {
        // If start and target are the same, null is returned and computePath gives an empty
        // vector, so no movement is emitted.
        if (startX == targetX && startY == targetY) {
            return null;
        }
        pathGrid[startX][startY] = 0;
        int level = 0;
        while (true) {
            for (int col = 0; col < this.mapWidth; col++) {
                for (int row = 0; row < this.mapHeight; row++) {
                    if (pathGrid[col][row] == level) {
                        // A neighbour is entered only if it is passable, within layerHeight of the
                        // current tile, and not already marked at this level or lower. Tiles still
                        // at 100 count as unvisited, so paths cannot use distances of 99 or more.
                        if (col > 0 && blockMap[col - 1][row] && Math.abs(this.heightMap[col - 1][row] - this.heightMap[col][row]) <= this.layerHeight && pathGrid[col - 1][row] > level + 1) {
                            int dx = targetX - (col - 1);
                            int dy = targetY - row;
                            // This is reached only when the current tile already touches the
                            // target, for example the start tile at level 0. In that case the
                            // current tile is reported at its own distance.
                            if (Math.abs(dx) + Math.abs(dy) == 0) {
                                return new int[]{level, col, row};
                            }
                            pathGrid[col - 1][row] = level + 1;
                            // The target tile's own blockMap entry is never checked here, only its
                            // height against the neighbour. This lets the unit's own tile end the
                            // search.
                            if (Math.abs(dx) + Math.abs(dy) == 1 && Math.abs(this.heightMap[col - 1][row] - this.heightMap[targetX][targetY]) <= this.layerHeight) {
                                return new int[]{level + 1, col - 1, row};
                            }
                        }
                        if (col < this.mapWidth - 1 && blockMap[col + 1][row] && Math.abs(this.heightMap[col + 1][row] - this.heightMap[col][row]) <= this.layerHeight && pathGrid[col + 1][row] > level + 1) {
                            int dx2 = targetX - (col + 1);
                            int dy2 = targetY - row;
                            if (Math.abs(dx2) + Math.abs(dy2) == 0) {
                                return new int[]{level, col, row};
                            }
                            pathGrid[col + 1][row] = level + 1;
                            if (Math.abs(dx2) + Math.abs(dy2) == 1 && Math.abs(this.heightMap[col + 1][row] - this.heightMap[targetX][targetY]) <= this.layerHeight) {
                                return new int[]{level + 1, col + 1, row};
                            }
                        }
                        if (row > 0 && blockMap[col][row - 1] && Math.abs(this.heightMap[col][row - 1] - this.heightMap[col][row]) <= this.layerHeight && pathGrid[col][row - 1] > level + 1) {
                            int dx3 = targetX - col;
                            int dy3 = targetY - (row - 1);
                            if (Math.abs(dx3) + Math.abs(dy3) == 0) {
                                return new int[]{level, col, row};
                            }
                            pathGrid[col][row - 1] = level + 1;
                            if (Math.abs(dx3) + Math.abs(dy3) == 1 && Math.abs(this.heightMap[col][row - 1] - this.heightMap[targetX][targetY]) <= this.layerHeight) {
                                return new int[]{level + 1, col, row - 1};
                            }
                        }
                        if (row < this.mapHeight - 1 && blockMap[col][row + 1] && Math.abs(this.heightMap[col][row + 1] - this.heightMap[col][row]) <= this.layerHeight && pathGrid[col][row + 1] > level + 1) {
                            int dx4 = targetX - col;
                            int dy4 = targetY - (row + 1);
                            if (Math.abs(dx4) + Math.abs(dy4) == 0) {
                                return new int[]{level, col, row};
                            }
                            pathGrid[col][row + 1] = level + 1;
                            if (Math.abs(dx4) + Math.abs(dy4) == 1 && Math.abs(this.heightMap[col][row + 1] - this.heightMap[targetX][targetY]) <= this.layerHeight) {
                                return new int[]{level + 1, col, row + 1};
                            }
                        }
                    }
                }
            }
            level++;
        }
    }

    private Vector computePath(int fromX, int fromY, int toX, int toY) {
        Vector vector = new Vector<>();
        int[] current = new int[2];
        int[][] pathGrid = new int[this.mapWidth][this.mapHeight];
        for (int i = 0; i < this.mapWidth; i++) {
            for (int i2 = 0; i2 < this.mapHeight; i2++) {
                pathGrid[i][i2] = 100;
            }
        }
        // The flood starts at the destination and stops beside the unit, so walking from the unit
        // down through falling distances ends at the destination. For a unit at (0,0), destination
        // (2,0) and flat open ground this yields {1,0,3} then {2,0,3}.
        int[] found = findPath(pathGrid, toX, toY, fromX, fromY);
        if (found == null) {
            return vector;
        }
        int distance = found[0];
        current[0] = fromX;
        current[1] = fromY;
        collectPathSteps(vector, pathGrid, distance, current, true, new int[]{found[1], found[2]});
        for (int i = 0; i < vector.size(); i++) {
            vector.elementAt(i);
        }
        return vector;
    }

    private void drawCredits(Graphics g) {
        // clipX doubles as the start flag and must be 0 on entry. Because page 0 is always read,
        // at least one credits string is needed.
        if (this.clipX == 0) {
            this.clipX = 120 * GameCanvas.createEquipItem.length;
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 220);
        g.setFont(menuFont);
        // Each page is wrapped once to 140 pixels and reused on later frames.
        if (this.wrappedText == null) {
            this.wrappedText = new Vector[GameCanvas.createEquipItem.length];
            for (int i = 0; i < GameCanvas.createEquipItem.length; i++) {
                this.wrappedText[i] = GameCanvas.wrapText(GameCanvas.createEquipItem[i], GameCanvas.font, 140, "\n");
            }
        }
        // clipX counts down 120 frames per page. With 3 pages it starts at 360; at clipX 250 the
        // page is (360-250)/120 = 0 and the remainder is 10. The last frame, clipX 1, gives page
        // n-1, so the index stays in range.
        int page = (120 * GameCanvas.createEquipItem.length - this.clipX) / 120;
        int top = (220 - this.wrappedText[page].size() * menuFont.getHeight()) / 2;
        int remainder = this.clipX % 120;
        for (int i3 = 0; i3 < this.wrappedText[page].size(); i3++) {
            // Each page fades in over 30 frames and fades out over the last 30
            if (remainder <= 30) {
                // The fade ramps top out at 150 (30*5) before the jump to full white.
                g.setColor(remainder * 5, remainder * 5, remainder * 5);
            } else if (remainder >= 90) {
                g.setColor((120 - remainder) * 5, (120 - remainder) * 5, (120 - remainder) * 5);
            } else {
                g.setColor(255, 255, 255);
            }
            g.drawString((String) this.wrappedText[page].elementAt(i3), 88, top + menuFont.getHeight() * i3, 17);
        }
        this.clipX--;
        if (this.clipX == 0) {
            handleExitKey(5);
        }
    }

    private void advanceStage() {
        if (GameCanvas.level != 8) {
            GameCanvas.level++;
            // The old state is passed before GameCanvas.state is overwritten. Level 8 is the last
            // stage, after which phase2 switches to 8 instead.
            GameMidlet.screen.changeScreen(4, GameCanvas.state, GameCanvas.level);
            GameCanvas.state = 4;
            GameCanvas.loadProgress = 0;
            GameCanvas.saveRequested = true;
        } else {
            this.phase2 = 8;
        }
    }

    private void drawIntro(Graphics g) {
        if (this.clipX == 0) {
            // clipX must be 0 on entry. The sound starts once on the first of 60 frames.
            this.clipX = 60;
            GameCanvas.playSound(3, false);
        }
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.introImage, 88, 110, 3);
        this.clipX--;
        if (this.clipX == 0) {
            this.animating = true;
            this.phase2 = 9;
        }
    }

    private void drawEnding(Graphics g) {
        if (this.clipY == 0) {
            this.clipY = 60;
        }
        // Music is stopped on every one of the 60 frames. Clearing the static imageCache after the
        // switch makes later screens load images again.
        GameCanvas.stopMusic();
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.endingImage, 88, 110, 3);
        this.clipY--;
        if (this.clipY == 0) {
            GameMidlet.screen.changeScreen(2, GameCanvas.state, 0);
            imageCache.clear();
        }
    }
}
