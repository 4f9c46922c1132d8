import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the isometric battle board, the unit info panel, cell highlights, screen transitions and
 * framed panels for a 176 x 220 screen.
 */
public final class BattleScreen {
    public static final int[] ACTION_IDS = {7, 8, 9, 10, 14, 15, 19, 21, 22, 38, 39, 54, 55, 60, 61, 81};
    public static int[][] bonusTable;
    public Image arrowLeftImage;
    public Image arrowRightImage;
    public Image cursorImage;
    public Image background;
    public int arrowDirection;
    public int[] cellFlags;
    public static Player2 activeCell = null;
    public int actingSide = 0;
    public int menuCount = 0;
    public int mode = -1;
    public int turnCount = 0;
    public int actionType = -2;
    public int levelTimer = 0;
    public int cursorCol = 8;
    public int cursorRow = 8;
    public int actionFlag = 0;
    public int menuCount2 = 0;
    public Image talkImage = null;
    public int lineStep = 0;
    public Image checkImage = null;
    public Image barImage = null;
    public boolean[][] reachable = (boolean[][]) null;
    public boolean[][] attackable = (boolean[][]) null;
    public boolean[][] blocked = (boolean[][]) null;
    public boolean bgmOn = false;
    public boolean actionMode = false;
    public boolean dirty = false;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int layerHeight;
    public int animTick;
    public Hashtable imageFrames;
    public int[][] cellScreenX;
    public int[][] cellScreenY;
    public Vector[][] cellLists;
    public Hashtable imageCache2;
    public int offsetX;
    public int offsetY;
    public Image cursorImage2;
    public static Image panelImage;
    public Hashtable unitsById;
    public Vector pieces;
    /**
     * Holds a unit id per [col][row] cell, or -1 for an empty cell. Ids are looked up in unitsById
     * as decimal strings.
     */
    public int[][] boardLayout;

    /**
     * Draws stats for the unit under the cursor. y is measured up from the bottom of the 220-pixel
     * screen, so the panel top is 220 - y - h. Does nothing when no board is loaded or the cursor
     * cell is empty.
     */
    private void drawInfoPanel(Graphics g, Font f, int x, int y, int w, int h, boolean bgOpaque, boolean showFace) {
        if (boardLayout == null) {
            return;
        }
        int unitId;
        if ((unitId = boardLayout[cursorCol][cursorRow]) == -1) {
            return;
        }
        Player2 unit = (Player2) unitsById.get(String.valueOf(unitId));
        drawTileFrame(g, x, 220 - y - h, w, h, unit, false);
        Font oldFont = g.getFont();
        g.setFont(f);
        int[] barOffsets = {22, 36};
        g.setClip(x, 220 - y - h, w, h);
        g.setClip(0, 0, 176, 220);
        int barX = x + 50;
        int[] barY = new int[]{220 - y - h + barOffsets[0], 220 - y - h + barOffsets[1]};
        // barImage is a sheet of 4-pixel rows. The row at -8 is the empty bar, drawn full width;
        // the filled row is then clipped to the fraction left.
        g.setClip(barX, barY[0], barImage.getWidth(), 4);
        g.drawImage(barImage, barX, -8 + barY[0], 0);
        // Filled width scales by health over max with integer division, e.g. a 60-pixel bar at 30
        // of 120 health gives 15 pixels.
        g.setClip(barX, barY[0], barImage.getWidth() * unit.health / unit.getMaxHealth(), 4);
        g.drawImage(barImage, barX, -4 + barY[0], 0);
        g.setClip(barX, barY[1], barImage.getWidth(), 4);
        g.drawImage(barImage, barX, -8 + barY[1], 0);
        g.setClip(barX, barY[1], barImage.getWidth() * unit.mana / unit.getMaxMana(), 4);
        g.drawImage(barImage, barX, barY[1], 0);
        g.setClip(x, 220 - y - h, w, h);
        // Anchor 40 is BOTTOM | RIGHT, so these two images end just left of the bars.
        g.drawImage(cursorImage, barX - 2, barY[0] + 4, 40);
        g.drawImage(background, barX - 2, barY[1] + 4, 40);
        int centerX = barX + barImage.getWidth() / 2;
        int[] textY = new int[]{barY[0] - 7, barY[1] - 7};
        // Anchor 33 is BOTTOM | HCENTER, centring this image on each bar.
        g.drawImage(checkImage, centerX, barY[0], 33);
        g.drawImage(checkImage, centerX, barY[1], 33);
        // The current value is right-aligned against centerX - 4 by shifting 5 pixels left per
        // digit. Values of 1000 or more still get the 3-digit shift.
        if (unit.health < 10) {
            GameCanvas.drawNumber(g, unit.health, 0, centerX - 4 - 5, textY[0], 0);
        }
        if (unit.health >= 10 && unit.health < 100) {
            GameCanvas.drawNumber(g, unit.health, 0, centerX - 4 - 10, textY[0], 0);
        }
        if (unit.health >= 100) {
            GameCanvas.drawNumber(g, unit.health, 0, centerX - 4 - 15, textY[0], 0);
        }
        if (unit.mana < 10) {
            GameCanvas.drawNumber(g, unit.mana, 0, centerX - 4 - 5, textY[1], 0);
        }
        if (unit.mana >= 10 && unit.mana < 100) {
            GameCanvas.drawNumber(g, unit.mana, 0, centerX - 4 - 10, textY[1], 0);
        }
        if (unit.mana >= 100) {
            GameCanvas.drawNumber(g, unit.mana, 0, centerX - 4 - 15, textY[1], 0);
        }
        // The maximum is drawn left-aligned from centerX + 4, to the right of the current value.
        GameCanvas.drawNumber(g, unit.getMaxHealth(), 0, centerX + 4, textY[0], 0);
        GameCanvas.drawNumber(g, unit.getMaxMana(), 0, centerX + 4, textY[1], 0);
        if (showFace) {
            g.setClip(x, 220 - y - h, w, h);
            g.setColor(189, 172, 169);
            g.fillRect(x + 94, 220 - y - h + 16, 24, 24);
            g.setColor(115, 42, 0);
            g.drawLine(x + 94, 220 - y - h + 16, (x + 94) + 24, 220 - y - h + 16);
            g.drawLine((x + 94) + 24, 220 - y - h + 16, (x + 94) + 24, (220 - y - h + 16) + 24);
            int[] arrowPos = new int[]{106, 18};
            int[] numberPos = new int[]{106, 32};
            int value;
            int style;
            // Negative directions show the left arrow and the absolute value in the second number style
            if (arrowDirection < 0) {
                g.drawImage(arrowLeftImage, x + arrowPos[0], (220 - y - h) + arrowPos[1], 17);
                value = -arrowDirection;
                style = 2;
            } else {
                g.drawImage(arrowRightImage, x + arrowPos[0], (220 - y - h) + arrowPos[1], 17);
                value = arrowDirection;
                style = 1;
            }
            GameCanvas.drawNumber(g, value, style, x + numberPos[0], (220 - y - h) + numberPos[1], 2);
        }
        g.setFont(oldFont);
    }

    // Draws the black outline edges of a wall tile; shape selects which edges are drawn
    private void drawWallSegment(Graphics g, int screenX, int screenY, int shape) {
        g.setColor(0, 0, 0);
        int rise = layerHeight;
        int half = tileWidth / 2;
        switch (shape) {
            case 1: {
                g.drawLine(screenX, screenY - rise, screenX, (screenY - rise * 2) - 1);
                break;
            }
            case 2: {
                g.drawLine(screenX, (screenY - rise * 2) - 1, screenX + half - 1, screenY + rise * (-3));
                break;
            }
            case 3: {
                g.drawLine(screenX + half * 2 - 1, (screenY - rise * 2) - 1, screenX + half, screenY + rise * (-3));
                break;
            }
            case 4: {
                g.drawLine(screenX, screenY - rise, screenX, (screenY - rise * 2) - 1);
                g.drawLine(screenX, (screenY - rise * 2) - 1, screenX + half - 1, screenY + rise * (-3));
                break;
            }
            case 5: {
                g.drawLine(screenX, screenY - rise, screenX, (screenY - rise * 2) - 1);
                g.drawLine(screenX, (screenY - rise * 2) - 1, screenX + half - 1, screenY + rise * (-3));
                g.drawLine(screenX + half * 2 - 1, (screenY - rise * 2) - 1, screenX + half, screenY + rise * (-3));
                break;
            }
            case 6: {
                g.drawLine(screenX, (screenY - rise * 2) - 1, screenX + half - 1, screenY + rise * (-3));
                g.drawLine(screenX + half * 2 - 1, (screenY - rise * 2) - 1, screenX + half, screenY + rise * (-3));
                break;
            }
            case 7: {
                g.drawLine(screenX + half * 2 - 1, screenY + -rise, screenX + half * 2 - 1, (screenY - rise * 2) - 1);
                break;
            }
            case 8: {
                g.drawLine(screenX + half * 2 - 1, screenY + -rise, screenX + half * 2 - 1, (screenY - rise * 2) - 1);
                g.drawLine(screenX + half * 2 - 1, (screenY - rise * 2) - 1, screenX + half, screenY + rise * (-3));
                break;
            }
            case 9: {
                g.drawLine(screenX + half * 2 - 1, screenY + -rise, screenX + half * 2 - 1, (screenY - rise * 2) - 1);
                g.drawLine(screenX + half * 2 - 1, (screenY - rise * 2) - 1, screenX + half, screenY + rise * (-3));
                g.drawLine(screenX, (screenY - rise * 2) - 1, screenX + half - 1, screenY + rise * (-3));
                break;
            }
            case 10: {
                g.drawLine(screenX + half * 2 - 1, screenY + -rise, screenX + half * 2 - 1, (screenY - rise * 2) - 1);
                g.drawLine(screenX + half * 2 - 1, (screenY - rise * 2) - 1, screenX + half, screenY + rise * (-3));
                g.drawLine(screenX, (screenY - rise * 2) - 1, screenX + half - 1, screenY + rise * (-3));
                g.drawLine(screenX, screenY - rise, screenX, (screenY - rise * 2) - 1);
                break;
            }
            case 11: {
                g.drawLine(screenX + half * 2 - 1, screenY + -rise, screenX + half * 2 - 1, (screenY - rise * 2) - 1);
                g.drawLine(screenX, screenY - rise, screenX, (screenY - rise * 2) - 1);
                break;
            }
        }
    }

    /**
     * Overlays the animated cell cursor on a scenery marker so the highlight stays visible over
     * objects drawn above it. Attack cells need actionType 3 and move cells need actionType 1,
     * both only in GameCanvas.state 3.
     */
    private void drawCellHighlight(Graphics g, Marker cell) {
        if (attackable != null && GameCanvas.state == 3 && actionType == 3 && !actionMode && attackable[cell.row][cell.col]) {
            int cellX = cellScreenX[cell.row][cell.col] + 0;
            int cellY = cellScreenY[cell.row][cell.col] + -16;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // cursorImage2 is a sheet of 28 x 13 frames: the column is menuCount2 % 3 and the row
            // is the highlight level.
            g.setClip(cellX, cellY, 28, 13);
            g.drawImage(cursorImage2, cellX - menuCount2 % 3 * 28, cellY - actionFlag * 13, 0);
            // The caller's clip is put back so later drawing is not confined to this cell.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (reachable != null && GameCanvas.state == 3 && actionType == 1 && !bgmOn && reachable[cell.row][cell.col]) {
            int cellX = cellScreenX[cell.row][cell.col] + 0;
            int cellY = cellScreenY[cell.row][cell.col] + -16;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(cellX, cellY, 28, 13);
            g.drawImage(cursorImage2, cellX - menuCount2 % 3 * 28, cellY - actionFlag * 13, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Repaints the scenery markers of the actor's previous and current cells on top of the actor,
     * so objects in front keep covering it while it moves between cells.
     */
    private void drawCellObjects(Graphics g, Player2 actor) {
        Marker marker;
        if (actor.prevGridX != -1 && actor.prevGridY != -1 && cellLists[actor.prevGridX][actor.prevGridY] != null) {
            int index;
            for (index = 0; index < (cellLists[actor.prevGridX][actor.prevGridY]).size(); ++index) {
                if (hasCachedImage((marker = (Marker) cellLists[actor.prevGridX][actor.prevGridY].elementAt(index)).typeId)) {
                    Image[] frames = (Image[]) imageFrames.get(String.valueOf(marker.typeId));
                    // Animated markers pick their frame from animTick, wrapping at the frame
                    // count.
                    g.drawImage(frames[animTick % frames.length], marker.screenX, marker.screenY, 36);
                } else if (marker.row != actor.gridX || marker.col != actor.gridY) {
                    g.drawImage((Image) imageCache2.get(String.valueOf(marker.typeId)), marker.screenX, marker.screenY, 36);
                    drawWallSegment(g, marker.screenX, marker.screenY, marker.shape);
                }
            }
        }
        if (cellLists[actor.gridX][actor.gridY] == null) {
            return;
        }
        int index;
        for (index = 0; index < (cellLists[actor.gridX][actor.gridY]).size(); ++index) {
            if (hasCachedImage((marker = (Marker) cellLists[actor.gridX][actor.gridY].elementAt(index)).typeId)) {
                Image[] frames = (Image[]) imageFrames.get(String.valueOf(marker.typeId));
                g.drawImage(frames[animTick % frames.length], marker.screenX, marker.screenY, 36);
                continue;
            }
            g.drawImage((Image) imageCache2.get(String.valueOf(marker.typeId)), marker.screenX, marker.screenY, 36);
            drawWallSegment(g, marker.screenX, marker.screenY, marker.shape);
            drawCellHighlight(g, marker);
        }
    }

    /**
     * Walks columns in the outer loop and rows in the inner loop, so later cells paint over
     * earlier ones. Each unit is drawn in its own cell's turn, and then the scenery around it is
     * redrawn.
     */
    private void drawBoard(Graphics g) {
        int col;
        boolean skip;
        Player2 unit = null;
        boolean done = false;
        boolean moveRange = false;
        boolean attackRange = false;
        // Move range shows for actionType 1 unless bgmOn is set; attack range shows for actionType
        // 2 unless actionMode is set.
        switch (actionType) {
            case 1: {
                if (!bgmOn) {
                    moveRange = true;
                }
                break;
            }
            case 2: {
                if (!actionMode) {
                    attackRange = true;
                }
                break;
            }
        }
        for (col = 0; col < mapWidth; ++col) {
            for (int row = 0; row < mapHeight; ++row) {
                skip = false;
                if (boardLayout[col][row] != -1) {
                    unit = (Player2) unitsById.get(String.valueOf(boardLayout[col][row]));
                    // A unit is only drawn when its frame bounds overlap the 176 x 220 viewport at
                    // the camera offset. The clip set here stays in force for the unit and its
                    // scenery.
                    if (rectsOverlap(new int[]{offsetX, offsetY, 176, 220}, unit.getFrameBounds())) {
                        int[] bounds = unit.getFrameBounds();
                        g.setClip(bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3]);
                        g.setColor(0, 0, 255);
                        skip = true;
                    }
                }
                if (moveRange && reachable[col][row]) {
                    // Markers use board coordinates, so the graphics are shifted by the camera
                    // offset and then shifted back, leaving the next cell with the same origin.
                    g.translate(-offsetX, -offsetY);
                    drawCellMarker(g, col, row, 0);
                    g.translate(offsetX, offsetY);
                }
                if (attackRange && attackable[col][row]) {
                    g.translate(-offsetX, -offsetY);
                    drawCellMarker(g, col, row, 1);
                    g.translate(offsetX, offsetY);
                }
                if (dirty && blocked != null && blocked[col][row]) {
                    g.translate(-offsetX, -offsetY);
                    drawCellMarker(g, col, row, 2);
                    g.translate(offsetX, offsetY);
                }
                // done limits the cursor to one draw per frame.
                if (!done && col == cursorCol && row == cursorRow) {
                    g.translate(-offsetX, -offsetY);
                    drawCellMarker(g, cursorCol, cursorRow, actionFlag);
                    g.translate(offsetX, offsetY);
                    done = true;
                }
                if (skip) {
                    unit.paint(g, -offsetX, -offsetY);
                    g.translate(-offsetX, -offsetY);
                    drawCellObjects(g, unit);
                    g.translate(offsetX, offsetY);
                    unit.advanceFrame();
                }
            }
        }
        // Cycles 0 to 8. Since 9 is a multiple of 3, the frame column menuCount2 % 3 keeps
        // advancing without a jump at the wrap.
        ++menuCount2;
        menuCount2 %= 9;
    }

    /**
     * Draws free pieces over the board, using the same viewport test and scenery redraw as units.
     */
    private void drawPieces(Graphics g) {
        int index;
        Player2 piece;
        int size = pieces.size();
        index = 0;
        // At most one piece that can trigger is handed to insertSorted per call; the loop stops at
        // the first one found.
        while (index < size) {
            if ((piece = (Player2) pieces.elementAt(index)).canTrigger()) {
                insertSorted(piece);
                break;
            }
            ++index;
        }
        index = 0;
        while (index < size) {
            piece = (Player2) pieces.elementAt(index);
            if (rectsOverlap(new int[]{offsetX, offsetY, 176, 220}, piece.getFrameBounds())) {
                int[] bounds = piece.getFrameBounds();
                g.setClip(bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3]);
                g.setColor(0, 0, 255);
                piece.paint(g, -offsetX, -offsetY);
                g.translate(-offsetX, -offsetY);
                drawCellObjects(g, piece);
                g.translate(offsetX, offsetY);
            }
            // Frames advance even for pieces outside the viewport, so their animation keeps time
            // while hidden.
            piece.advanceFrame();
            ++index;
        }
    }

    /**
     * Draws the cursor sheet row given by level on one cell: 0 for move, 1 for attack, 2 for
     * blocked, or actionFlag for the cursor. It then redraws that cell's markers inside the same
     * 28 x 13 clip so scenery stays on top, and restores the caller's clip at the end.
     */
    private void drawCellMarker(Graphics g, int col, int row, int level) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int cellX = cellScreenX[col][row] + 0;
        int cellY = cellScreenY[col][row] + -16;
        Marker marker = null;
        g.setClip(cellX, cellY, 28, 13);
        g.drawImage(cursorImage2, cellX - menuCount2 % 3 * 28, cellY - level * 13, 0);
        if (cellLists[col][row] != null) {
            int index;
            for (index = 0; index < (cellLists[col][row]).size(); ++index) {
                marker = (Marker) cellLists[col][row].elementAt(index);
                g.drawImage((Image) imageCache2.get(String.valueOf(marker.typeId)), marker.screenX, marker.screenY, 36);
                drawWallSegment(g, marker.screenX, marker.screenY, marker.shape);
                drawCellHighlight(g, marker);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Plays a three-frame strip anchored at its bottom centre. lineStep runs 0 to 14, so each
     * frame (lineStep / 5) is shown for five calls.
     */
    private void drawAnimatedSprite(Graphics g, int bottomCenterX, int bottomY) {
        ++lineStep;
        if (lineStep == 15) {
            lineStep = 0;
        }
        int frameWidth = talkImage.getWidth() / 3;
        int frameHeight = talkImage.getHeight();
        g.setClip(bottomCenterX - frameWidth / 2, bottomY - frameHeight, frameWidth, frameHeight);
        g.drawImage(talkImage, bottomCenterX - frameWidth / 2 - lineStep / 5 * frameWidth, bottomY - frameHeight, 0);
    }

    /**
     * Mode 2 fills the screen black and mode 3 fills it red. Mode 0 grows squares from turnCount
     * and mode 1 shrinks them from 16 - turnCount. Each grid call advances turnCount by one.
     */
    private void drawTransition(Graphics g) {
        if (mode == 2) {
            g.setColor(0);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            return;
        }
        if (mode == 3) {
            g.setColor(255, 0, 0);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            return;
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        int cellX = 0;
        int cellY = 0;
        int width = 0;
        int height = 0;
        if (mode == 0) {
            width = turnCount;
            height = turnCount;
        }
        if (mode == 1) {
            width = 16 - turnCount;
            height = 16 - turnCount;
        }
        // Fill a 12 x 14 grid of 16-pixel cells with squares of the current size
        byte column = 0;
        // 12 x 14 cells cover 192 x 224 pixels, enough for the whole 176 x 220 screen. At
        // turnCount 16, mode 0 covers it fully and mode 1 draws nothing.
        while (column < 12) {
            byte row = 0;
            while (row < 14) {
                g.fillRect(cellX, cellY, width, height);
                cellY += 16;
                ++row;
            }
            cellX += 16;
            cellY = 0;
            ++column;
        }
        ++turnCount;
    }

    /**
     * Draws a framed panel clipped to its rectangle. Style 1 fills light yellow, style 2 fills
     * black, and any other style fills with the current colour.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        g.setClip(x, y, w, h);
        if (style == 1) {
            g.setColor(255, 246, 163);
        }
        if (style == 2) {
            g.setColor(0, 0, 0);
        }
        g.fillRect(x + 8, y + 13, w - 16, h - 13);
        g.setColor(0, 0, 0);
        // The border is built from one-pixel lines inset 1 to 7 pixels from each side and 9 to 13
        // pixels from the top, each group in its own shade.
        g.drawLine(x + 8, y + 9, (x + -8) + w - 1, y + 9);
        g.drawLine(x + 1, y + 8, x + 1, (y + h) - 1);
        g.drawLine((x + -1) + w - 1, y + 8, (x + -1) + w - 1, (y + h) - 1);
        g.drawLine(x + 6, y + 8, x + 6, (y + h) - 1);
        g.drawLine((x + -6) + w - 1, y + 8, (x + -6) + w - 1, (y + h) - 1);
        g.setColor(40, 41, 54);
        g.drawLine(x + 8, y + 11, (x + -8) + w - 1, y + 11);
        g.drawLine(x + 2, y + 8, x + 2, (y + h) - 1);
        g.drawLine((x + -2) + w - 1, y + 8, (x + -2) + w - 1, (y + h) - 1);
        g.drawLine(x + 7, y + 8, x + 7, (y + h) - 1);
        g.drawLine((x + -7) + w - 1, y + 8, (x + -7) + w - 1, (y + h) - 1);
        if (style == 2) {
            g.drawLine(x + 7, (y + h) - 3, (x + -7) + w - 1, (y + h) - 3);
        }
        g.setColor(110, 114, 128);
        g.drawLine(x + 3, y + 8, x + 3, (y + h) - 1);
        g.drawLine((x + -3) + w - 1, y + 8, (x + -3) + w - 1, (y + h) - 1);
        g.drawLine(x + 5, y + 8, x + 5, (y + h) - 1);
        g.drawLine((x + -5) + w - 1, y + 8, (x + -5) + w - 1, (y + h) - 1);
        g.setColor(124, 129, 135);
        g.drawLine(x + 8, y + 10, (x + -8) + w - 1, y + 10);
        g.drawLine(x + 4, y + 8, x + 4, (y + h) - 1);
        g.drawLine((x + -4) + w - 1, y + 8, (x + -4) + w - 1, (y + h) - 1);
        if (style == 2) {
            g.drawLine(x + 4, (y + h) - 2, (x + -4) + w - 1, (y + h) - 2);
        }
        g.setColor(23, 23, 31);
        g.drawLine(x + 8, y + 12, (x + -8) + w - 1, y + 12);
        if (style == 1) {
            g.setColor(255, 255, 255);
            g.drawLine(x + 8, y + 13, (x + -8) + w - 1, y + 13);
        }
        g.setColor(40, 41, 54);
        g.drawLine(x + 1, (y + h) - 1, (x + w) - 1 - 1, (y + h) - 1);
        g.drawImage(panelImage, x, y, 20);
        // Transform 2 is TRANS_MIRROR and anchor 24 is TOP | RIGHT, so the corner image is flipped
        // and its right edge lands on x + w.
        g.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 2, x + w, y, 24);
    }
}
