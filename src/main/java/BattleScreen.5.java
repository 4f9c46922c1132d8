import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    public static final int[] ACTION_IDS = {
        7, 8, 9, 10, 14, 15, 19, 21, 22, 38, 39, 54, 55, 60, 61, 81
    };
    public static int[][] sharedGrid;
    public int selectedIndex = -1;
    public int targetIndex = -1;
    public int[] values;
    public int state = 0;
    public Vector entries = new Vector();
    public int pendingAction = -1;
    public int pendingTarget = -1;
    public int cursorX = 8;
    public int cursorY = 8;
    public Vector dialogLines = null;
    public int dialogPage = -1;
    public Image moreIndicator = null;
    public int animationFrame = 0;
    public int selectedUnitId = -1;
    /**
     * Face, style and size are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
     */
    public static final Font SMALL_BOLD_FONT = Font.getFont(0, 1, 8);
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int layerHeight;
    public int layerCount;
    public int[][][] tileIds;
    public static Hashtable specialTiles;
    public static final int[] SUNKEN_TILE_IDS;
    public int[][][] tileShapes;
    public int[][] tileHeights;
    public int[][] tileScreenX;
    public int[][] tileScreenY;
    public Vector[][] occluders;
    public Hashtable tileImages;
    public int cameraX;
    public int cameraY;
    public static Image frameCorner;
    public static Hashtable portraits;
    public Hashtable units;
    public int mapPixelWidth;
    public int mapPixelHeight;

    private static void drawUnitPanel(Graphics g,
                          int x,
                          int y,
                          int width,
                          int height,
                          Player2 localPlayer,
                          boolean selected) {
        // The clip is saved because drawFrame and the portrait clip below both change it. It is
        // restored before returning.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int savedColor = g.getColor();
        
        drawFrame(g, x, y, width, height, 1);

        Object savedTransform = null;        
       
        // Portraits are keyed by the decimal string of the level template, and the first image of
        // the array is drawn.
        Image[] portrait = (Image[]) portraits.get(String.valueOf(localPlayer.getLevelTemplate()));
        
        int portraitX = x + 12;
        int portraitY = y + 40;
        portrait[0].getWidth();
        
        if (selected) {
            portraitX = x + 20;
            portraitY = y + 44;
            portrait[0].getWidth();
        }
        
        g.setClip(x, y, width, height);
       
        // Anchor 36 is BOTTOM|LEFT, so portraitY is the portrait's bottom edge.
        g.drawImage(portrait[0], portraitX, portraitY, 36);
       
        if (selected) {
            // The title is centred on the portrait (HCENTER|TOP), with its top 3 pixels below the
            // portrait's bottom edge.
            GameCanvas.drawOutlinedString(g, localPlayer.getTitle(), 255, 255, 255, 102, 51, 255,
                                          portraitX + portrait[0].getWidth() / 2, portraitY + 3, 1 | 16);
        }
              
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
        g.setColor(savedColor);
    }
    
    // Draws a framed panel from the corner image; type 1 is horizontal, anything else vertical.
    private static void drawFrame(Graphics g,
                         int x,
                         int y,
                         int width,
                         int height,
                         int type) {
        int savedColor = g.getColor();
        int cornerWidth = frameCorner.getWidth();
        int cornerHeight = frameCorner.getHeight();
        
        // The clip is left set to the panel rectangle; callers restore their own clip afterwards.
        g.setClip(x, y, width, height);
        
        if (type == 1) {
            // Anchor 20 is TOP|LEFT. The three drawRegion calls put the same corner image,
            // mirrored or rotated, at the other corners with anchors TOP|RIGHT (24), BOTTOM|LEFT
            // (36) and BOTTOM|RIGHT (40).
            g.drawImage(frameCorner, x, y, 20);
            g.drawRegion(frameCorner,
                         0,
                         0,
                         frameCorner.getWidth(),
                         frameCorner.getHeight(),
                         2,
                         x + width,
                         y,
                         24);
            g.drawRegion(frameCorner,
                         0,
                         0,
                         frameCorner.getWidth(),
                         frameCorner.getHeight(),
                         Graphics.TRANS_MIRROR_ROT180,
                         x,
                         y + height,
                         36);
            g.drawRegion(frameCorner,
                         0,
                         0,
                         frameCorner.getWidth(),
                         frameCorner.getHeight(),
                         3,
                         x + width,
                         y + height,
                         40);
            
            // Fills the background between the corners first, so the border bands drawn after it
            // stay on top.
            g.setColor(255, 233, 173);
            g.fillRect(x + cornerWidth,
                       y,
                       width - 2 * cornerWidth,
                       height);
            g.setColor(0, 0, 0);
            g.fillRect(x + cornerWidth, y, width - 2 * cornerWidth, 2);
            g.fillRect(x + cornerWidth,
                       y + height - 2,
                       width - 2 * cornerWidth,
                       2);
            g.fillRect(x + 5,
                       y + cornerHeight,
                       2,
                       height - 2 * cornerHeight);
            g.fillRect(x + width - 2 - 5,
                       y + cornerHeight,
                       2,
                       height - 2 * cornerHeight);
            
            g.setColor(245, 151, 73);
            g.drawLine(x + 5 + 2,
                       y + cornerHeight,
                       x + 5 + 2,
                       y + height - cornerHeight);
            g.drawLine(x + width - 5 - 2 - 1,
                       y + cornerHeight,
                       x + width - 5 - 2 - 1,
                       y + height - cornerHeight);
            g.drawLine(x + cornerWidth,
                       y + 2,
                       x + width - cornerWidth - 1,
                       y + 2);
            g.drawLine(x + cornerWidth,
                       y + height - 2 - 1,
                       x + width - cornerWidth - 1,
                       y + height - 2 - 1);
            g.drawLine(x + cornerWidth,
                       y + 4,
                       x + width - cornerWidth - 1,
                       y + 4);
            g.drawLine(x + cornerWidth,
                       y + height - 4 - 1,
                       x + width - cornerWidth - 1,
                       y + height - 4 - 1);
            g.fillRect(x + cornerWidth,
                       y + 7,
                       width - 2 * cornerWidth,
                       3);
            g.fillRect(x + cornerWidth,
                       y + height - 7 - 3,
                       width - 2 * cornerWidth,
                       3);
            
            g.setColor(204, 109, 31);
            g.drawLine(x + cornerWidth,
                       y + 5,
                       x + width - cornerWidth - 1,
                       y + 5);
            g.drawLine(x + cornerWidth,
                       y + height - 5 - 1,
                       x + width - cornerWidth - 1,
                       y + height - 5 - 1);
            
            g.setColor(128, 69, 22);
            g.drawLine(x + cornerWidth,
                       y + 6,
                       x + width - cornerWidth - 1,
                       y + 6);
            g.drawLine(x + cornerWidth,
                       y + height - 6 - 1,
                       x + width - cornerWidth - 1,
                       y + height - 6 - 1);
        }
        else
        {
            // The corners here are turned by 90 degrees, so their on-screen width is cornerHeight
            // and their height is cornerWidth. That is why this branch swaps the two.
            g.drawRegion(frameCorner,
                         0,
                         0,
                         frameCorner.getWidth(),
                         frameCorner.getHeight(),
                         4,
                         x,
                         y,
                         20);
            g.drawRegion(frameCorner,
                         0,
                         0,
                         frameCorner.getWidth(),
                         frameCorner.getHeight(),
                         5,
                         x + width,
                         y,
                         24);
            g.drawRegion(frameCorner,
                         0,
                         0,
                         frameCorner.getWidth(),
                         frameCorner.getHeight(),
                         6,
                         x,
                         y + height,
                         36);
            g.drawRegion(frameCorner,
                         0,
                         0,
                         frameCorner.getWidth(),
                         frameCorner.getHeight(),
                         7,
                         x + width,
                         y + height,
                         40);
            
            g.setColor(255, 233, 173);
            g.fillRect(x, y + cornerWidth, width, height - 2 * cornerWidth);
            g.setColor(0, 0, 0);
            g.fillRect(x,
                       y + cornerWidth,
                       2,
                       height - 2 * cornerWidth);
            g.fillRect(x + width - 2,
                       y + cornerWidth,
                       2,
                       height - 2 * cornerWidth);
            g.fillRect(x + cornerHeight,
                       y + 5,
                       width - 2 * cornerHeight,
                       2);
            g.fillRect(x + cornerHeight,
                       y + height - 2 - 5,
                       width - 2 * cornerHeight,
                       2);
            
            g.setColor(245, 151, 73);
            g.drawLine(x + cornerHeight,
                       y + 5 + 2,
                       x + width - cornerHeight,
                       y + 5 + 2);
            g.drawLine(x + cornerHeight,
                       y + height - 5 - 2 - 1,
                       x + width - cornerHeight,
                       y + height - 5 - 2 - 1);
            g.drawLine(x + 2,
                       y + cornerWidth,
                       x + 2,
                       y + height - cornerWidth - 1);
            g.drawLine(x + width - 2 - 1,
                       y + cornerWidth,
                       x + width - 2 - 1,
                       y + height - cornerWidth - 1);
            g.drawLine(x + 4,
                       y + cornerWidth,
                       x + 4,
                       y + height - cornerWidth - 1);
            g.drawLine(x + width - 4 - 1,
                       y + cornerWidth,
                       x + width - 4 - 1,
                       y + height - cornerWidth - 1);
            g.fillRect(x + 7,
                       y + cornerWidth,
                       3,
                       height - 2 * cornerWidth);
            g.fillRect(x + width - 7 - 3,
                       y + cornerWidth,
                       3,
                       height - 2 * cornerWidth);
            
            g.setColor(204, 109, 31);
            g.drawLine(x + 5,
                       y + cornerWidth,
                       x + 5,
                       y + height - cornerWidth - 1);
            g.drawLine(x + width - 5 - 1,
                       y + cornerWidth,
                       x + width - 5 - 1,
                       y + height - cornerWidth - 1);
            
            g.setColor(128, 69, 22);
            g.drawLine(x + 6,
                       y + cornerWidth,
                       x + 6,
                       y + height - cornerWidth - 1);
            g.drawLine(x + width - 6 - 1,
                       y + cornerWidth,
                       x + width - 6 - 1,
                       y + height - cornerWidth - 1);
        }
        
        g.setColor(savedColor);
    }
    
    private void drawDialog(Graphics g, int x, int y, int width, int height) {
        
        // Cycles 0..3 on every call, one step per frame of the four-frame indicator strip.
        this.animationFrame++;
        this.animationFrame %= 4;
        
        int origX = g.getClipX();
        int origY = g.getClipY();
        int origWidth = g.getClipWidth();
        int origHeight = g.getClipHeight();
        
        // Units are keyed by the decimal string of the id, and selectedUnitId must be present.
        Player2 localPlayer = (Player2) this.units.get(String.valueOf(this.selectedUnitId));
        
        // The scene is drawn in map coordinates. The translation is undone before the panel, which
        // is drawn in screen coordinates.
        g.translate(-this.cameraX, -this.cameraY);
        
        drawScene(g,
                               localPlayer.posX,
                               localPlayer.posY - localPlayer.getFrameHeight());
       
        g.translate(this.cameraX, this.cameraY);
        
        drawUnitPanel(g, x, y, width, height, localPlayer, true);
        
        g.setColor(0, 0, 0);
        g.setClip(x, y, width, height);
        
        // Three lines of text per dialog page
        for (int line = 0; line < 3; line++) {
            if (!((this.dialogPage * 3 + line) >= this.dialogLines.size())) {
                g.setColor(0);
                g.drawString((String) this.dialogLines.elementAt(this.dialogPage * 3 + line),
                                                  x + 55,
                                                  y + 14 + line * SMALL_BOLD_FONT.getHeight(),
                                                  0);
            }
        }
    
        // The indicator image is a strip of four animation frames
        x = this.moreIndicator.getWidth() / 4;
        y = this.moreIndicator.getHeight();
        
        // The clip is one frame wide, so only one frame of the strip shows. Shifting the image
        // left by animationFrame frame widths selects that frame. Example: a 64-pixel strip has
        // 16-pixel frames, and frame 2 is drawn 32 pixels further left.
        g.setClip(176 - x - 8, 220 - y, x, y);
        g.drawImage(this.moreIndicator, 176 - x - 8 - this.animationFrame * x, 220 - y, 0);
        g.setClip(origX, origY, origWidth, origHeight);
    }

    /**
     * Directions 1 and 2 change cursorY and directions 3 and 4 change cursorX. Each move stops at
     * the map edge, and other codes do nothing.
     */
    private void moveCursor(int direction) {
        switch (direction) {
            case 3:
                if (this.cursorX != 0) {
                    this.cursorX -= 1;
                }
                break;
            case 4:
                if (this.cursorX != this.mapWidth - 1) {
                    this.cursorX += 1;
                }
                break;
            case 1:
                if (this.cursorY != 0) {
                    this.cursorY -= 1;
                }
                break;
            case 2:
                if (this.cursorY != this.mapHeight - 1) {
                    this.cursorY += 1;
                }
                break;
        }
    }

    public final void centerCamera(int canvasWidth, int canvasHeight) {
        int x = this.tileScreenX[this.cursorX][this.cursorY];
        int y = this.tileScreenY[this.cursorX][this.cursorY];
            
        // Centres the cursor tile, then clamps the camera to 0 .. mapPixelWidth - canvasWidth.
        // Example: canvasWidth 176, mapPixelWidth 400, x 350: 350 + 88 > 400, so the camera x
        // becomes 224.
        if (x - canvasWidth / 2 > 0) {
            x = x + canvasWidth / 2 > this.mapPixelWidth ?
                this.mapPixelWidth - canvasWidth :
                x - canvasWidth / 2;
        }
        else
        {
            x = 0;
        }
        
        if (y - canvasHeight / 2 > 0) {
            y = y + canvasHeight / 2 > this.mapPixelHeight ?
                this.mapPixelHeight - canvasHeight :
                y - canvasHeight / 2;
        }
        else
        {
            y = 0;
        }
        
        this.cameraX = x;
        this.cameraY = y;
    }

    // Scrolls the camera when the cursor gets within 50 pixels of the view's edge.
    private void scrollCamera(int direction, int canvasWidth, int canvasHeight) {
        // Uses the tile under the cursor and the same edge guards as moveCursor. The camera
        // therefore moves only when the cursor can still move that way.
        int x = this.tileScreenX[this.cursorX][this.cursorY];
        int y = this.tileScreenY[this.cursorX][this.cursorY];
       
        switch (direction) {
            case 1:
                if (this.cursorY != 0) {
                    // Cursor direction 1 moves the tile up and right on screen, so the camera
                    // scrolls up 8 and right 16. The 8:16 steps follow the 2:1 tile slope. Each
                    // step is clamped to 0 and to mapPixel size minus canvas size.
                    if (y - this.cameraY < 50 &&
                        this.cameraY != 0) 
                    {
                        this.cameraY = this.cameraY - 8 > 0 ? this.cameraY - 8 : 0;
                    }
                    
                    if (this.cameraX + canvasWidth - x < 50 &&
                        this.cameraX != this.mapPixelWidth - canvasWidth) 
                    {
                        this.cameraX =
                                this.cameraX + 16 < this.mapPixelWidth - canvasWidth ?
                                this.cameraX + 16 : this.mapPixelWidth - canvasWidth;
                    }
                }
                break;
            // Direction 2 moves the tile down and left on screen.
            case 2:
                if (this.cursorY != this.mapHeight - 1) {
                    if (this.cameraY + canvasHeight - y < 50) {
                        if (this.cameraY !=
                            this.mapPixelHeight - canvasHeight) 
                        {
                            this.cameraY =
                                    this.cameraY + 8 < this.mapPixelHeight - canvasHeight ?
                                    this.cameraY + 8 : this.mapPixelHeight - canvasHeight;
                        }
                    }
                    
                    if (x - this.cameraX < 50 &&
                        this.cameraX != 0) 
                    {
                        this.cameraX = this.cameraX - 16 > 0 ? this.cameraX - 16 : 0;
                    }
                }
                break;
            // Direction 3 moves the tile up and left on screen.
            case 3:
                if (this.cursorX != 0) {
                    if (y - this.cameraY < 50 &&
                        this.cameraY != 0) 
                    {
                        this.cameraY = this.cameraY - 8 > 0 ? this.cameraY - 8 : 0;
                    }
                    
                    if (x - this.cameraX < 50 &&
                        this.cameraX != 0) 
                    {
                        this.cameraX = this.cameraX - 16 > 0 ? this.cameraX - 16 : 0;
                    }
                }
                break;
            // Direction 4 moves the tile down and right on screen.
            case 4:
                if (this.cursorX != this.mapWidth - 1) {
                    if (this.cameraY + canvasHeight - y < 50) {
                        if (this.cameraY !=
                            this.mapPixelHeight - canvasHeight) 
                        {
                            this.cameraY = this.cameraY + 8 < this.mapPixelHeight - canvasHeight ?
                                                       this.cameraY + 8 : this.mapPixelHeight -
                                                       canvasHeight;
                        }
                    }
                    
                    if (this.cameraX + canvasWidth - x < 50) {
                        if (this.cameraX !=
                            this.mapPixelWidth - canvasWidth) 
                        {
                            this.cameraX = this.cameraX + 16 < this.mapPixelWidth - canvasWidth ?
                                                       this.cameraX + 16 : this.mapPixelWidth -
                                                       canvasWidth;
                        }
                    }
                }
                break;
        }
    }

    private static boolean isDecorationTile(int tileIndex) {
        return contains(tileIndex, DECORATION_TILE_IDS);
    }

    private static boolean isSpecialTile(int tileIndex) {
        // Special tiles are keyed by the decimal string of the tile index.
        return specialTiles.containsKey(String.valueOf(tileIndex));
    }

    private static boolean isActionTile(int tileIndex) {
        return contains(tileIndex, ACTION_IDS);
    }

    private static boolean isSunkenTile(int tileIndex) {
        return contains(tileIndex, SUNKEN_TILE_IDS);
    }

    private static boolean isGroundTile(int tileIndex) {
        return contains(tileIndex, GROUND_TILE_IDS);
    }

    private static boolean isObjectTile(int tileIndex) {
        return contains(tileIndex, OBJECT_TILE_IDS);
    }

    /**
     * Linear scan; an empty array always gives false.
     */
    private static boolean contains(int target, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (target == array[i])
                return true;
        }
        return false;
    }

    // Picks the tile shape from a 4-bit mask of the given neighbour flags.
    private void setTileShape(int layer,
                   int row,
                   int column,
                   boolean[] blocked) {

        int mask = 0;
        for (int i = 0; i < 4; i++) {
            if (blocked[i]) {
                // blocked[0] sets the highest bit and blocked[3] the lowest. Example: {true, true,
                // false, false} gives 8 + 4 = 12.
                mask |= 1 << 3 - i;
            }
        }

        // Masks with no case here (0, 5, 10, 11, 13) leave the stored shape unchanged.
        switch (mask) {
            case 8:
                tileShapes[layer][row][column] = 1;
                break;
            case 4:
                tileShapes[layer][row][column] = 2;
                break;
            case 2:
                tileShapes[layer][row][column] = 3;
                break;
            case 12:
                tileShapes[layer][row][column] = 4;
                break;
            case 14:
                tileShapes[layer][row][column] = 5;
                break;
            case 6:
                tileShapes[layer][row][column] = 6;
                break;
            case 1:
                tileShapes[layer][row][column] = 7;
                break;
            case 7:
                tileShapes[layer][row][column] = 9;
                break;
            case 3:
                tileShapes[layer][row][column] = 8;
                break;
            case 9:
                tileShapes[layer][row][column] = 11;
                break;
            case 15:
                tileShapes[layer][row][column] = 10;
                break;
        }
    }

    public final void rebuildOccluders() {
        // The result goes into a fresh table so buildOccluders can still read every image from
        // tileImages. Afterwards tileImages holds only the images that some occluder references.
        Hashtable ua = new Hashtable();
        buildOccluders(ua);
        tileImages = null;
        tileImages = ua;
    }

    // Collects, for each map cell, the taller tiles in front of it that may cover it,
    // and keeps only the tile images those entries need.
    private void buildOccluders(Hashtable ua) {

        this.occluders = new Vector[this.mapWidth][this.mapHeight];

        // ks and is are parallel lists. Entry n of each holds the i and j of the same collected
        // cell as a decimal string.
        Vector ks = new Vector();

        Vector is = new Vector();

        for (int i = 0; i < this.mapWidth; i++) {
            for (int j = 0; j < this.mapHeight; j++) {
                // Cell (0,0) is never collected. In column i == 0 a cell is collected only if it
                // is taller than the cell before it in j. In row j == 0 (i > 0) it is collected
                // only if it is taller than the cell before it in i. Every other cell is
                // collected.
                if (i != 0 || j != 0) {
                    if (i == 0) {
                        if (this.tileHeights[i][j] > this.tileHeights[i][j - 1]) {
                            ks.addElement(String.valueOf(i));
                            is.addElement(String.valueOf(j));
                        }
                    }
                    else if (j != 0 || this.tileHeights[i][j] > this.tileHeights[i - 1][j])
                    {
                        ks.addElement(String.valueOf(i));
                        is.addElement(String.valueOf(j));
                    }
                }
            }
        }
        
        for (int i = 0; i < ks.size(); i++) {
            for (int j = 0; j < this.layerCount; j++) {

                int ix = Integer.parseInt((String) ks.elementAt(i));
                int z =
                        Integer.parseInt((String) is.elementAt(i));

                if (this.tileIds[j][ix][z] != 0) {
                    // Every nonzero tile id at a collected cell must have an image here, or
                    // getHeight throws.
                    Image itm = (Image) this.tileImages.get(String.valueOf(this.tileIds[j][ix][z]));
                    // v is how far the tile's image reaches above its base, plus the layer offset.
                    // Example: image height 40, tileHeight 16, layerHeight 8, layer 2 gives 40 -
                    // 16 + 16 = 40.
                    int v = itm.getHeight() - this.tileHeight +
                            j * this.layerHeight;

                    if (isSunkenTile(this.tileIds[j][ix][z])) {
                        v -= this.layerHeight;
                    }

                    // The layer offset is added again on top of v. In the example above, st = 2 *
                    // 8 + 40 = 56.
                    int st = j * this.layerHeight + v;
                    // Rounds up so the last partial tile still gets a step. With tileHeight 16 and
                    // st 56 this gives (56 + 16 + 8 - 1) / 16 = 79 / 16 = 4 steps.
                    int stMax = (st + this.tileHeight + this.tileHeight / 2 - 1) / this.tileHeight;

                    // Step l walks l cells diagonally back (both indices minus l) and tests the
                    // three neighbours behind that cell.
                    for (int l = 0; l < stMax; l++) {
                        // fX and fY do not depend on l, so every Marker from this tile carries the
                        // tile's own screen position. Example: tileWidth 32, mapHeight 10, ix 3, z
                        // 1 gives -16 + 160 + 32 = 176.
                        int fX =
                                -this.tileWidth / 2 + this.mapHeight * this.tileWidth / 2 +
                                (ix - z) * this.tileWidth / 2;
                        int fY =
                                30 + this.tileHeight + this.layerHeight * (this.layerCount -
                                                            j) + 0 +
                                (ix + z) * this.tileHeight / 2;

                        int isX = ix - l;
                        int isZ = z - l;


                        boolean bs = false;
                        boolean ss = false;
                        boolean ds = false;


                        // The index guards keep isX - 1 and isZ - 1 inside the arrays. A step
                        // whose walk leaves the map adds nothing. The side neighbours get a
                        // half-tile allowance that the diagonal neighbour at 680 does not.
                        if (isZ > 0 && isX >= 0 &&
                            st - l * this.tileHeight +
                            this.tileHeight / 2 >
                            this.tileHeights[isX][isZ - 1]) 
                        {
                            bs = true;
                        }

                        if (isX > 0 && isZ >= 0 &&
                            st - l * this.tileHeight +
                            this.tileHeight / 2 >
                            this.tileHeights[isX - 1][isZ]) 
                        {
                            ss = true;
                        }
                        if (isZ > 0 && isX > 0 &&
                            st - l * this.tileHeight >
                            this.tileHeights[isX - 1][isZ - 1]) 
                        {
                            ds = true;
                        }

                        if (bs) {
                            bs = false;

                            // A candidate is kept only if v also exceeds that neighbour's height.
                            if (v > this.tileHeights[isX][isZ - 1]) {
                                bs = true;
                            }

                            if (bs) {
                                String itemID = String.valueOf(this.tileIds[j][ix][z]);

                                // ua collects each referenced image once, keyed by tile id.
                                if (!ua.containsKey(itemID)) {
                                    ua.put(itemID,
                                                            this.tileImages.get(itemID));
                                }
                                // Vectors are created only when a cell gets its first Marker.
                                // Cells with no occluders stay null.
                                if (this.occluders[isX][isZ - 1] ==
                                    null) 
                                {
                                    this.occluders[isX][isZ - 1] = new Vector();
                                }
                                this.occluders[isX][isZ -
                                                    1].addElement(new Marker(this.tileShapes[j][ix][z],
                                                                             this.tileIds[j][ix][z],
                                                                             fX,
                                                                             fY,
                                                                             j,
                                                                             ix,
                                                                             z));
                            }
                        }

                        if (ss) {
                            ss = false;

                            if (v > this.tileHeights[isX - 1][isZ]) {
                                ss = true;
                            }

                            if (ss) {
                                String itemID = String.valueOf(this.tileIds[j][ix][z]);

                                if (!ua.containsKey(itemID)) {
                                    ua.put(itemID,
                                                            this.tileImages.get(itemID));
                                }
                                if (this.occluders[isX - 1][isZ] ==
                                    null) 
                                {
                                    this.occluders[isX - 1][isZ] = new Vector();
                                }
                                this.occluders[isX -
                                                    1][isZ].addElement(new Marker(this.tileShapes[j][ix][z],
                                                                                  this.tileIds[j][ix][z],
                                                                                  fX,
                                                                                  fY,
                                                                                  j,
                                                                                  ix,
                                                                                  z));
                            }
                        }

                        if (ds) {
                            ds = false;

                            if (v > this.tileHeights[isX - 1][isZ - 1]) {
                                ds = true;
                            }

                            if (ds) {
                                String itemID = String.valueOf(this.tileIds[j][ix][z]);

                                if (!ua.containsKey(itemID)) {
                                    ua.put(itemID,
                                                            this.tileImages.get(itemID));
                                }
                                if (this.occluders[isX - 1][isZ -
                                                    1] == null) {
                                    this.occluders[isX - 1][isZ -
                                                        1] =
                                            new Vector();
                                }
                                this.occluders[isX -
                                                    1][isZ -
                                                    1].addElement(new Marker(this.tileShapes[j][ix][z],
                                                                             this.tileIds[j][ix][z],
                                                                             fX,
                                                                             fY,
                                                                             j,
                                                                             ix,
                                                                             z));
                            }
                        }
                    }
                }
            }
        }
    }
}
