import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the battle screen for one stage on a 176 by 220 canvas. Each render call draws one frame
 * chosen by GameCanvas.state and phase2, and advances the frame counters.
 */
public final class BattleScreen {
	public static final int[] normalIds = {1, 2, 3, 4, 5, 6, 11, 12, 13, 16, 17, 18, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 56, 57, 58, 59, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82};
	public static final int[] ACTION_IDS = {7, 8, 9, 10, 14, 15, 19, 21, 22, 38, 39, 54, 55, 60, 61, 81};
	public static final int[] fullIds = {1, 2, 3, 4, 5, 6, 8, 11, 12, 13, 16, 17, 18, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,56, 57, 58, 59, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70,71, 72,73, 74, 75,76, 77, 78, 79, 80, 81, 82};
	public static final int[] sparseIds = {1, 2, 3, 4, 5, 6, 11, 12, 13, 16, 17, 18, 19, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 56, 57, 58, 59, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 82};
	/**
	 * Index 0 is the empty string, and valid indexes are 0 to 19.
	 */
	public static final String[] chineseNumerals = {"", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341", "\u5341\u4e00", "\u5341\u4e8c", "\u5341\u4e09", "\u5341\u56db", "\u5341\u4e94", "\u5341\u516d", "\u5341\u4e03", "\u5341\u516b", "\u5341\u4e5d"};
	public boolean flagSet;
	public static int[][] costTable;
	public static int[][] bonusTable;
	public Image frames[];
	public Hashtable imageTable;
	public int chosenIndex = -1;
	public int pendingArgs[];
	public int phase;
	public int activeSlot = -1;
	public Image arrowLeftImage;
	public Image arrowRightImage;
	public Image cursorImage;
	public Image background;
	public int arrowDirection;
	public int cellFlags[];
	public static Player2 activeCell;
	public int actingSide;
	public int menuScroll;
	public int menuCount;
	public int mode = -1;
	public int turnCount;
	public boolean animating;
	public int itemCounts[];
	public Vector entries = new Vector();
	public Vector aiPlans = new Vector();
	public Vector queuedActions = new Vector();
	public static Hashtable imageCache = new Hashtable();
	public int phase2 = -1;
	public int actionType = -2;
	public int mapIndex = -1;
	public int flashTimer;
	public boolean confirmPending;
	public int expTimer;
	public int levelTimer;
	public int cycle;
	public Player2 currentUnit;
	public int animX;
	public int animY;
	public Vector damageList = new Vector();
	public int animDir = -1;
	public int cursorY = -1;
	public int cursorCol = 8;
	public int cursorRow = 8;
	public int actionFlag;
	public int menuCount2;
	public int delayA;
	public int delayB;
	public int delayC;
	public int cooldown;
	public Image overlayImage;
	public int actionCost;
	public Vector enemyList;
	public int hoverIndex = -1;
	public int lineCount = -1;
	public Image scrollBarImage;
	public Image talkImage;
	public int animFrame;
	public int currentKey = -1;
	public int lineStep;
	public String statusText;
	/**
	 * This is the system face, bold, small size.
	 */
	public static final Font menuFont = Font.getFont(0, 1, 8);
	public Image checkImage;
	public Image barImage;
	public Player2 activeUnit;
	public Vector actionKinds = new Vector();
	public int focusIndex = -1;
	public int focusedMainIndex = -1;
	public final String[] actionLabels = {"\u79fb\u52a8", "\u653b\u51fb", "\u7edd\u62db", "\u505c\u7559", "\u72b6\u6001", "\u7cfb\u7edf"};
	public static int remainingFrames = -1;
	public Vector actionParams = new Vector();
	public boolean[][] reachable;
	public boolean[][] attackable;
	public boolean[][] blocked;
	public boolean bgmOn;
	public boolean actionMode;
	public boolean dirty;
	public boolean isWon;
	public Vector animations = new Vector();
	public Vector commands = new Vector();
	public Vector effects = new Vector();
	public Vector actionQueue = new Vector();
	public final String[] mainMenuItems = {"\u7ee7\u7eed", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"};
	public Vector pathSteps = new Vector();
	public Vector pathSources = new Vector();
	public int lastMenuPick = -1;
	public static Vector enemyTemplates = new Vector();
	public static Vector allyTemplates = new Vector();
	public Vector spawnQueue = new Vector();
	public Vector unitEntries = new Vector();
	public Vector attackers = new Vector();
	public Vector defenders = new Vector();
	public Vector moveTargets = new Vector();
	public Vector rangeTiles = new Vector();
	public Vector blockedTiles = new Vector();
	public Vector actionQueue2 = new Vector();
	public Vector eventList;
	public Vector moveQueue;
	public Vector buffsList;
	public Hashtable indexByKey;
	public int commandStream[];
	public int maxHp;
	public int commandArg;
	public int maxMp;
	public int attack;
	public int defense;
	public int bonusStat;
	public int exp;
	public int level;
	public int maxExp;
	public int moveCosts[];
	public int maxSp;
	public int mapWidth;
	public int mapHeight;
	public int tileWidth;
	public int tileHeight;
	public int layerHeight;
	public int layerCount;
	public int frameRects[][][];
	public Hashtable animCache;
	public static boolean occupiedGrid[][];
	public static boolean blockMap[][];
	public int planCount;
	public int animTick;
	public static Hashtable cachedIds;
	public Hashtable imageFrames;
	public Vector drawList;
	public static final int[] emptyInts;
	public int mapCells[][][];
	public int heightMap[][];
	public int cellScreenX[][];
	public int cellScreenY[][];
	public Vector cellLists[][];
	public Hashtable imageCache2;
	public Image corners[];
	public int offsetX;
	public int offsetY;
	public int clipX;
	public int clipY;
	public Image introImage;
	public Image endingImage;
	public Image hitIcon;
	public Image cursorImage2;
	public static Image panelImage;
	public static Image borderImage;
	public Image arrowImages[];
	public int arrowFrame;
	public Image goImage;
	public boolean hasTarget;
	public static Hashtable portraitCache;
	public Vector cellResults;
	public Hashtable unitsById;
	public Vector pieces;
	public int boardLayout[][];

	public boolean fogMap[][][];
	public int mapPixelW;
	public int mapPixelH;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelRows;
	public Vector[] creditLines;

	static {
		cachedIds = new Hashtable();
		emptyInts = new int[0];
		panelImage = null;
		borderImage = null;
		portraitCache = new Hashtable();
		costTable = new int[8][];
		bonusTable = new int[8][];
		cachedIds = new Hashtable();
		cachedIds.put("60", new int[]{3});
		cachedIds.put("90", new int[]{3});
		// per stage: image id, frame count, x, y
		bonusTable[6] = new int[]{1, 3, 37, 115, 1, 3, 84, 91, 1, 3, 133, 67, 1, 3, 181, 42};
		for (int index = 0; index < 11; index++) {
			// This loads eleven images, status0 to status10. Each is wrapped in a one-element
			// array and keyed by its index as a string.
			portraitCache.put(String.valueOf(index), new Image[]{GameCanvas.loadImage("/status" + index + ".png")});
		}
		for (int index = 0; index < 8; index++) {
			enemyTemplates.addElement(new int[]{0});
		}
		for (int index = 0; index < 8; index++) {
			allyTemplates.addElement(new int[]{0});
		}
	}

	/**
	 * planCount is the 1-based stage number and indexes both tables at planCount - 1, so it must
	 * be 1 to 8. A null table row means the stage has no decorations of that kind.
	 */
	public BattleScreen(int planCount) {
		new Vector();
		eventList = new Vector();
		moveQueue = new Vector();
		buffsList = new Vector();
		indexByKey = new Hashtable();
		commandStream = null;
		maxHp = -1;
		commandArg = -1;
		maxMp = -1;
		attack = -1;
		defense = -1;
		bonusStat = -1;
		exp = -1;
		level = -1;
		maxExp = -1;
		moveCosts = null;
		maxSp = -1;
		animCache = new Hashtable();
		imageFrames = new Hashtable();
		drawList = new Vector();
		imageCache2 = new Hashtable();
		corners = null;
		offsetX = 0;
		offsetY = 0;
		clipX = 0;
		clipY = 0;
		introImage = null;
		endingImage = null;
		hitIcon = null;
		cursorImage2 = null;
		arrowImages = null;
		arrowFrame = 0;
		goImage = null;
		hasTarget = false;
		cellResults = new Vector();
		new Vector();
		unitsById = new Hashtable();
		pieces = new Vector();
		boardLayout = (int[][]) null;
		// static stage decorations: image id, x, y
		if (costTable[planCount - 1] != null) {
			// costTable rows hold triples of image id, x and y, so a 9-int row gives 3 images.
			int count = costTable[planCount - 1].length / 3;
			frames = new Image[count];
			for (int index = 0; index < count; index++) {
				frames[index] = GameCanvas.loadImage("/specialitem" + costTable[planCount - 1][index * 3] + ".png");
			}
		}
		// animated stage decorations, one frame set per image id
		if (bonusTable[planCount - 1] != null) {
			int count;
			// imageTable is created only when the row holds at least one whole entry. An empty row
			// leaves it null, and drawBackdrop checks for that before drawing.
			if ((count = bonusTable[planCount - 1].length / 4) != 0)
				imageTable = new Hashtable();
			for (int index = 0; index < count; index++) {
				// Entries that share an image id load their frames only once. In stage 7 all four
				// entries use id 1, so only three images are loaded.
				if ((Image[]) imageTable.get(String.valueOf(bonusTable[planCount - 1][index * 4])) == null) {
					int frameCount;
					Image[] images = new Image[frameCount = bonusTable[planCount - 1][index * 4 + 1]];
					for (int frame = 0; frame < frameCount; frame++) {
						images[frame] = GameCanvas.loadImage("/specialmotionitem" + bonusTable[planCount - 1][index * 4] + "_" + frame + ".png");
					}
					imageTable.put(String.valueOf(bonusTable[planCount - 1][index * 4]), images);
				}
			}
		}
		Runtime.getRuntime();
		this.planCount = planCount;
		animCache = new Hashtable();
		arrowLeftImage = GameCanvas.loadImage("/pow.png");
		arrowRightImage = GameCanvas.loadImage("/heal.png");
		cursorImage = GameCanvas.loadImage("/wordhp.png");
		background = GameCanvas.loadImage("/wordsp.png");
		talkImage = GameCanvas.loadImage("/talk.png");
		cursorImage2 = GameCanvas.loadImage("/cursor.png");
		checkImage = GameCanvas.loadImage("/v.png");
		barImage = GameCanvas.loadImage("/hpmpbar.png");
		goImage = GameCanvas.loadImage("/go.png");
		introImage = GameCanvas.loadImage("/win.png");
		endingImage = GameCanvas.loadImage("/gameover.png");
		hitIcon = GameCanvas.loadImage("/levelup.png");
		scrollBarImage = GameCanvas.loadImage("/select.png");
		arrowImages = new Image[4];
		arrowImages[0] = GameCanvas.loadImage("/stopu.png");
		arrowImages[1] = GameCanvas.loadImage("/stopd.png");
		arrowImages[2] = GameCanvas.loadImage("/stopl.png");
		arrowImages[3] = GameCanvas.loadImage("/stopr.png");
		overlayImage = GameCanvas.loadImage("/selectenemy.png");
	}

	private void drawBackdrop(Graphics graphics) {
		// The backdrop and decorations are drawn in map coordinates. The translate is undone at
		// the end so later drawing starts from screen coordinates again. corners[0] is drawn
		// without a null check, so it must be set before the first render. The other three corners
		// fill the 176 by 220 quadrants to the right and below.
		graphics.translate(-offsetX, -offsetY);
		graphics.drawImage(corners[0], 0, 0, 20);
		if (corners[1] != null)
			graphics.drawImage(corners[1], 176, 0, 20);
		if (corners[2] != null)
			graphics.drawImage(corners[2], 0, 220, 20);
		if (corners[3] != null)
			graphics.drawImage(corners[3], 176, 220, 20);
		if (frames != null)
			for (int index = 0; index < frames.length; index++) {
				// Static decorations sit 30 pixels lower than their table y.
				graphics.drawImage(frames[index], costTable[planCount - 1][index * 3 + 1], costTable[planCount - 1][index * 3 + 2] + 30, 0);
			}
		if (imageTable != null)
			for (int index = 0; index < bonusTable[planCount - 1].length / 4; index++) {
				Image[] images = (Image[]) imageTable.get(String.valueOf(bonusTable[planCount - 1][index * 4]));
				graphics.drawImage(images[animTick % images.length], bonusTable[planCount - 1][index * 4 + 2], bonusTable[planCount - 1][index * 4 + 3] + 30, 36);
			}
		graphics.translate(offsetX, offsetY);
	}

	private void drawEffects(Graphics graphics) {
		graphics.translate(-offsetX, -offsetY);
		// Each drawList entry is {image id, x, y}, and its id must have a frame set in
		// imageFrames. The entry's y is the image's bottom edge (anchor 36), so the culling rect's
		// top is y minus the height.
		int size = drawList.size();
		for (int index = 0; index < size; index++) {
			int[] entry = (int[]) drawList.elementAt(index);
			Image[] images = (Image[]) imageFrames.get(String.valueOf(entry[0]));
			int frameIndex = animTick % images.length;
			// only draw frames that intersect the visible screen
			if (rectsOverlap(new int[]{offsetX, offsetY, 176, 220}, new int[]{entry[1], entry[2] - images[frameIndex].getHeight(), images[frameIndex].getWidth(), images[frameIndex].getHeight()})) {
				graphics.drawImage(images[frameIndex], entry[1], entry[2], 36);
			}
		}
		graphics.translate(offsetX, offsetY);
	}

	public final void render(Graphics graphics) {
		int nextState;
		BattleScreen self;
		// pending cheat: 0 and 2 grant experience, 1 and 2 jump to phase 6
		switch (GameCanvas.cheatIndex) {
			case 0:
				if (unitsById != null) {
					Player2 unit0;
					if ((unit0 = (Player2) unitsById.get("0")) != null)
						unit0.addXp(100);
					Player2 unit1;
					if ((unit1 = (Player2) unitsById.get("1")) != null)
						unit1.addXp(100);
				}
				nextState = -1;
				GameCanvas.cheatIndex = nextState;
				break;
			case 1:
				self = this;
				self.phase2 = 6;
				nextState = -1;
				GameCanvas.cheatIndex = nextState;
				break;
			case 2:
				if (unitsById != null) {
					Player2 unit0;
					if ((unit0 = (Player2) unitsById.get("0")) != null)
						unit0.addXp(200);
					Player2 unit1;
					if ((unit1 = (Player2) unitsById.get("1")) != null)
						unit1.addXp(200);
					self = this;
					self.phase2 = 6;
					nextState = -1;
					GameCanvas.cheatIndex = nextState;
					break;
				}
				nextState = -1;
				GameCanvas.cheatIndex = nextState;
				break;
		}
		graphics.setFont(menuFont);
		// animTick runs from 1 to 1000 and then wraps to 1, not 0. Frame counts that do not divide
		// 1000 repeat a frame at the wrap: with 3 frames, ticks 1000 and 1 both show frame 1.
		if (animTick == 1000)
			animTick = 0;
		animTick++;
		// Each frame starts from a full-screen black clear.
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		drawBackdrop(graphics);
		drawEffects(graphics);
		// Each delay counter drops by one per frame and stops at zero.
		if (delayA != 0)
			delayA--;
		if (delayB != 0)
			delayB--;
		if (delayC != 0)
			delayC--;
		// State 3 is driven by phase2, and state 5 by commandArg.
		switch (GameCanvas.state) {
			case 3:
				switch (phase2) {
					case 0:
						drawBoard(graphics);
						drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
						processHitResults(graphics);
						drawHint(graphics);
						drawMenuLabel(graphics);
						if (confirmPending) {
							graphics.translate(-offsetX, -offsetY);
							drawDamageText(graphics);
							graphics.translate(offsetX, offsetY);
						}
						break;
					case 1:
						// animFrame cycles from 0 to 3 and picks the selector frame.
						animFrame++;
						animFrame %= 4;
						switch (actionType) {
							case -1:
								drawBoard(graphics);
								drawMenuList(graphics, GameCanvas.font, activeUnit.flags);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								processHitResults(graphics);
								drawSelector(graphics);
								break;
							case 1:
								graphics.translate(-offsetX, -offsetY);
								handleSpellInput();
								graphics.translate(offsetX, offsetY);
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								processHitResults(graphics);
								drawSelector(graphics);
								break;
							case 2:
								graphics.translate(-offsetX, -offsetY);
								handleAttackInput();
								graphics.translate(offsetX, offsetY);
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								processHitResults(graphics);
								drawSelector(graphics);
								break;
							case 3:
								drawBoard(graphics);
								drawMenuList(graphics, GameCanvas.font, activeUnit.flags);
								drawItemMenu(graphics);
								processHitResults(graphics);
								drawSelector(graphics);
								break;
							case 4:
								drawBoard(graphics);
								processHitResults(graphics);
								drawStatusPanel(graphics);
								break;
							case 5:
								drawBoard(graphics);
								processHitResults(graphics);
								graphics.translate(-offsetX, -offsetY);
								drawArrowMarkers(graphics);
								graphics.translate(offsetX, offsetY);
								drawSelector(graphics);
								break;
							case 6:
								drawBoard(graphics);
								buildMoveOptions();
								drawSelectionShadow(graphics);
								processHitResults(graphics);
								drawSelector(graphics);
								break;
						}
						drawHint(graphics);
						if (confirmPending) {
							graphics.translate(-offsetX, -offsetY);
							drawDamageText(graphics);
							graphics.translate(offsetX, offsetY);
						}
						break;
					case 2:
						GameCanvas.animFrame++;
						GameCanvas.animFrame %= 4;
						animFrame++;
						animFrame %= 4;
						switch (mapIndex) {
							case -1:
								drawBoard(graphics);
								drawMainMenu(graphics);
								processHitResults(graphics);
								drawHint(graphics);
								drawSelector(graphics);
								break;
							case 1:
								GameCanvas.drawVolumeMenu(graphics);
								break;
							case 2:
								GameCanvas.drawHelp(graphics, GameCanvas.font, 20, 140);
								break;
							case 3:
								drawBoard(graphics);
								GameCanvas.drawDialog(graphics, new String[]{"\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", "\u662f", "\u5426"}, 1);
								break;
						}
						if (confirmPending) {
							graphics.translate(-offsetX, -offsetY);
							drawDamageText(graphics);
							graphics.translate(offsetX, offsetY);
						}
						break;
					case 3:
						drawPieces(graphics);
						// The full-screen clip is restored before the overlays, because drawing
						// the pieces may leave a narrower one.
						graphics.setClip(0, 0, 176, 220);
						processHitResults(graphics);
						break;
					case 4:
						drawPieces(graphics);
						graphics.setClip(0, 0, 176, 220);
						drawExpGain(graphics);
						processHitResults(graphics);
						break;
					case 5:
						if (confirmPending) {
							graphics.translate(-offsetX, -offsetY);
							drawDamageText(graphics);
							graphics.translate(offsetX, offsetY);
						}
						graphics.setClip(0, 0, 176, 220);
						// This runs on every frame of phase 5. After 35 frames it switches to
						// phase 3 with actionType -2.
						resetBattle();
						switch (actionType) {
							case -1:
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								break;
							case 1:
								graphics.translate(-offsetX, -offsetY);
								handleSpellInput();
								graphics.translate(offsetX, offsetY);
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								break;
							case 2:
								graphics.translate(-offsetX, -offsetY);
								handleAttackInput();
								graphics.translate(offsetX, offsetY);
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								break;
							case 4:
								drawBoard(graphics);
								drawStatusPanel(graphics);
								break;
							case 5:
								drawBoard(graphics);
								break;
							case 6:
								drawBoard(graphics);
								buildMoveOptions();
								drawSelectionShadow(graphics);
								break;
							default:
								drawPieces(graphics);
								break;
						}
						processHitResults(graphics);
						break;
					case 6:
						drawPieces(graphics);
						drawIntro(graphics);
						break;
					case 7:
						drawPieces(graphics);
						drawEnding(graphics);
						break;
					case 8:
						drawCredits(graphics);
						// Credits return early, so the mode blanking and the activeCell painting
						// are both skipped.
						return;
					case 9:
						drawPieces(graphics);
						advanceStage();
				}
				break;
			case 5:
				// The path vectors are emptied on every frame while in state 5.
				pathSteps.removeAllElements();
				pathSources.removeAllElements();
				drawPieces(graphics);
				switch (commandArg) {
					case 2:
						drawDetailPanel(graphics, 0, 150, 176, 70);
						break;
					case 6:
						drawTransition(graphics);
						// This returns early like the credits case and skips hit results, blanking
						// and activeCell.
						return;
					case 111:
						graphics.translate(-offsetX, -offsetY);
						drawHpChange(graphics);
						graphics.translate(offsetX, offsetY);
						break;
					case 113:
						drawCommandEffect(graphics);
						break;
					case 114:
						graphics.translate(-offsetX, -offsetY);
						drawHitIcon(graphics);
						graphics.translate(offsetX, offsetY);
						return;
				}
				// actionType -2 means no action is selected, and hit results are then not
				// processed.
				if (actionType != -2)
					processHitResults(graphics);
				break;
		}
		// Modes 0 and 2 blank everything drawn so far, so only activeCell shows on top.
		if (mode == 0 || mode == 2) {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
		}
		// activeCell is static and is painted last, in map coordinates, on every frame that
		// reaches here. It must be set before render runs.
		activeCell.paint(graphics, -offsetX, -offsetY);
		activeCell.advanceFrame();
	}

	// counts down 35 frames, then clears the selection and returns to phase 3
	private void resetBattle() {
		// actionCost doubles as this countdown, and zero means idle. The first call loads 35 and
		// decrements it to 34. The reset fires on the 35th call and leaves the counter at zero for
		// the next run.
		if (actionCost == 0)
			actionCost = 35;
		if (--actionCost == 0) {
			actionFlag = 0;
			cursorCol = activeUnit.gridX;
			cursorRow = activeUnit.gridY;
			reachable = (boolean[][]) null;
			attackable = (boolean[][]) null;
			blocked = (boolean[][]) null;
			actionKinds.removeAllElements();
			actionParams.removeAllElements();
			actionQueue.removeAllElements();
			phase2 = 3;
			actionType = -2;
			activeUnit.decreaseVelocity(140);
		}
	}

	private void drawHint(Graphics graphics) {
		// The back icon is anchored at the bottom-right corner (anchor 40). It shows while actions
		// are queued or the cursor has left the active unit's tile.
		if (actionQueue.size() > 0 || (activeUnit != null && (cursorCol != activeUnit.gridX || cursorRow != activeUnit.gridY))) {
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(GameCanvas.backImage, 176, 220, 40);
		}
	}

	private void drawSelector(Graphics graphics) {
		// scrollBarImage is a strip of four frames side by side. Clipping to one frame width and
		// shifting left by animFrame widths shows a single frame. A 64-pixel strip gives 16-pixel
		// frames, and frame 2 is drawn at x = -32.
		int frameWidth = scrollBarImage.getWidth() / 4;
		int height = scrollBarImage.getHeight();
		graphics.setClip(0, 220 - height, frameWidth, height);
		graphics.drawImage(scrollBarImage, 0 - animFrame * frameWidth, 220 - height, 0);
	}

	private void drawMenuLabel(Graphics graphics) {
		// boardLayout is indexed [column][row] and starts null, so it must be filled before phase
		// 0 is drawn. A -1 cell shows the menu label at the bottom-left.
		if (boardLayout[cursorCol][cursorRow] == -1) {
			graphics.setColor(255, 255, 255);
			graphics.setClip(0, 0, 176, 220);
			graphics.drawString("\u83dc\u5355", 0, 220, 36);
		}
	}

	/**
	 * The flag argument is not read. remainingFrames becomes -2, which differs from its initial
	 * -1, and input is turned off.
	 */
	public static void filterUnits(boolean flag) {
		remainingFrames = -2;
		GameCanvas.inputEnabled = false;
	}

}
