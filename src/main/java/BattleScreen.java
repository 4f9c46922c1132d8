/*
 * Runs one stage of a turn-based isometric battle on a 176 by 220 canvas. It keeps the map, the
 * units, the undo stacks and the script state in fields that its methods share. render draws one
 * frame from GameCanvas.state and battleState and counts down the per-frame timers, and
 * handleEvent debounces a key and sends it to the handler for the current mode. In battle state 3
 * the unit gauges fill each frame, and the first unit to pass 140 takes a turn: team 0 units are
 * run by the AI through aiTimer, and other teams by keys. Confirmed moves and skills queue 5-int
 * records, and beginPhase, advanceScript and runCurrentStep play those records or a scripted
 * stream one command at a time while the state is triggerEvent. The map methods fill heightMap,
 * the screen positions, the tile edges, the occluders and the prerendered buffers that drawing
 * reads, so each must run after the methods whose fields it reads.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This is the battle screen for one stage on a 176 by 220 canvas. Each render call draws one frame
 * chosen by GameCanvas.state and battleState, and advances the frame counters.
 */
public final class BattleScreen {
	/**
	 * Tile ids that updateTileEdges treats as covering. When the tile one layer above a cell is in
	 * this list, the outline faces that come from the row-1 and col-1 neighbours are not added.
	 * isCoveringTile scans the list through contains. The same id may appear in several of these
	 * lists, as 19 and 81 do here.
	 */
	public static final int[] coveringTileIds = {1, 2, 3, 4, 5, 6, 11, 12, 13, 16, 17, 18, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 56, 57, 58, 59, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82};
	/**
	 * Ids that make a cell unwalkable. renderSceneBuffers clears walkableTerrain for a cell when
	 * any of its layers holds one of these ids. That flag then limits movement ranges, path
	 * flooding and skill spread.
	 */
	public static final int[] BLOCKING_TILE_IDS = {7, 8, 9, 10, 14, 15, 19, 21, 22, 38, 39, 54, 55, 60, 61, 81};
	/**
	 * Ids that updateTileEdges treats as joined: a neighbour with one of these ids suppresses the
	 * outline face toward it. An empty neighbour, id 0, is not in the list, so it counts as not
	 * joined on every face that tests it.
	 */
	public static final int[] joiningTileIds = {1, 2, 3, 4, 5, 6, 8, 11, 12, 13, 16, 17, 18, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,56, 57, 58, 59, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70,71, 72,73, 74, 75,76, 77, 78, 79, 80, 81, 82};
	/**
	 * Only cells whose tile id is in this list get an edge code in updateTileEdges. All other
	 * tiles keep shape 0, for which drawWallSegment draws no lines.
	 */
	public static final int[] outlinedTileIds = {1, 2, 3, 4, 5, 6, 11, 12, 13, 16, 17, 18, 19, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 56, 57, 58, 59, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 82};
	/**
	 * drawStatusPanel indexes this table with getLevelNumber(). Entry 0 is the empty string and
	 * the table has 20 entries, so only levels 0 to 19 can be shown.
	 */
	public static final String[] chineseNumerals = {"", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341", "\u5341\u4e00", "\u5341\u4e8c", "\u5341\u4e09", "\u5341\u56db", "\u5341\u4e94", "\u5341\u516d", "\u5341\u4e03", "\u5341\u516b", "\u5341\u4e5d"};
	/**
	 * Set when a confirm in the skill list raises selectedSkill by one. When undo in dispatchKey
	 * lands back on actionType 3, it checks this flag to lower selectedSkill again.
	 */
	public boolean skillChosen;
	/**
	 * Per-stage rows of (image id, x, y) triples, indexed by stageNumber - 1. The static
	 * initializer allocates 8 rows and leaves every one null, so a row must be filled elsewhere
	 * before the constructor can load static decorations.
	 */
	public static int[][] staticDecorations;
	/**
	 * Per-stage rows of (image id, frame count, x, y) quads, indexed by stageNumber - 1. The
	 * static initializer fills only row 6, which belongs to the seventh stage.
	 */
	public static int[][] animatedDecorations;
	/**
	 * Holds one image per triple in the stage's staticDecorations row, loaded in the constructor.
	 * It stays null when the stage has no row, and drawBackdrop then skips static decorations.
	 */
	public Image staticDecorationImages[];
	/**
	 * Frame arrays for the stage's animated decorations, keyed by image id as a decimal string. It
	 * is created only when the stage row holds at least one quad. drawBackdrop skips animated
	 * decorations while it is null.
	 */
	public Hashtable imageTable;
	/**
	 * Record index found by tryEnemyCountTrigger or tryHealthTrigger. beginPhase appends it to
	 * "2/" or "3/" to find the script entry in indexByKey.
	 */
	public int chosenIndex = -1;
	/**
	 * Rest of a format 2 script stream, set aside by startMoveSequence while the generated path
	 * records play. When the path stream runs out, advanceScript switches back to this array at
	 * position 0 and in format 2.
	 */
	public int savedCommandStream[];
	/** Current input mode of the battle screen */
	public int streamFormat;
	/**
	 * Script slot that beginPhase loaded, or -1 when the stream came from unit actions. At the end
	 * of a stream, advanceScript checks for slot 0 and then switches to battle state 4, which
	 * shows the battle start image.
	 */
	public int activeSlot = -1;
	/**
	 * The images from here to mpLabelImage are loaded once in the constructor. drawInfoPanel draws
	 * the first two in the effect box and the last two beside the health and mana bars.
	 */
	public Image damageIconImage;
	public Image healIconImage;
	public Image hpLabelImage;
	public Image mpLabelImage;
	/** Effect value of the selected skill on the unit under the cursor */
	public int cursorEffectValue;
	/**
	 * Result of findBestMove: {move col, move row, target col, target row, skill}. After the AI
	 * move, advanceScript treats a target column of -1 as no action. Otherwise it puts the cursor
	 * on the stored target cell and selects the stored skill.
	 */
	public int bestMove[];
	/**
	 * Static, so every BattleScreen shares this one effect sprite. render paints and advances it
	 * at the end of each frame that does not return early, so it must be assigned before the first
	 * render. stepPlayAnimation shows, moves and hides it.
	 */
	public static Player2 magicSprite;
	/** Currently highlighted skill in the skill menu */
	public int selectedSkill;
	/** First visible row of the skill menu */
	public int menuScroll;
	/** Number of skills in the skill menu */
	public int menuCount;
	/**
	 * Screen effect set by stepSetMode: 0 grows black squares, 1 shrinks them, 2 fills black and 3
	 * fills red. It keeps its value after the step ends, and render blanks the whole frame while
	 * it is 0 or 2.
	 */
	public int mode = -1;
	//******************************************
	//********** so luot
	//******************************************
	public int transitionStep;
	/**
	 * Set by drawVictory when its 60 frames end. beginPhase consumes it to load the "1/0" script.
	 */
	public boolean victoryScriptPending;
	public int valueTableTypes[];
	/**
	 * Tables from the stage data. tryHealthTrigger reads element 8 as an int[] of health
	 * thresholds in percent.
	 */
	public Vector entries = new Vector();
	/**
	 * Trigger tables in the layout described at tryEnemyCountTrigger. The trigger checks clear a
	 * record's first field when it fires, and stepSetTrigger writes new values into those fields.
	 */
	public Vector triggerTables = new Vector();
	public Vector objectTables = new Vector();
	/**
	 * Static cache of hero SkillData keyed by sprite key, so hero data carries over from one
	 * BattleScreen to the next. Defeat and the quit confirm clear it.
	 */
	public static Hashtable heroDataByKey = new Hashtable();
	/** Current battle state (3 = gauges running, 1 = player turn, 5 = AI turn) */
	public int battleState = -1;
	/**
	 * Mode within a battle state: -2 no action or scripted, -1 action menu, 1 move, 2 target, 3
	 * skill list, 4 status panel, 5 facing choice, 6 target confirmed. In format 2 streams, -2
	 * also makes the step handlers read their arguments from the vectors.
	 */
	public int actionType = -2;
	/**
	 * Pause menu page: -1 is the menu itself, 1 volume, 2 help and 3 the quit dialog. render and
	 * dispatchPauseMenuKey both switch on it.
	 */
	public int submenuIndex = -1;
	/** Countdown for the "+5" gain text */
	public int flashTimer;
	/**
	 * Turned on when a unit's turn starts and turned off by drawGainText after its 10-frame rise.
	 * render draws the text in battle states 0, 1, 2 and 5 while it is set.
	 */
	public boolean showGainText;
	/** Countdown for the HP change text */
	public int hpTextTimer;
	/** Countdown for the experience panel */
	public int expPanelTimer;
	/** Countdown for the level-up image */
	public int levelUpTimer;
	/** Unit the map pointer is shown above */
	public Player2 currentUnit;
	/** Screen position of the current floating effect */
	public int animX;
	public int animY;
	/** Units hit by the selected skill, as {unit id, value} */
	public Vector damageList = new Vector();
	/**
	 * Value from the current 111 record. drawHpChange shows it with a plus sign when it is zero or
	 * more.
	 */
	public int hpChange = -1;
	/**
	 * Score from the current 113 record, shown by drawExperiencePanel.
	 */
	public int expGained = -1;
	/** Map cursor position */
	public int cursorCol = 8;
	public int cursorRow = 8;
	/**
	 * Row of cellCursorImage used for the cursor. Free mode uses 0, and choosing a move or target
	 * uses 2. Undo restores it from cursorUndoStack.
	 */
	public int cursorStyle;
	/**
	 * Runs 0 to 8. Modulo 3 it gives the frame column of the cursor and range sheet, so all
	 * markers animate together.
	 */
	public int cursorFrameCounter;
	/**
	 * Key repeat delays. render lowers each by one per frame. handleEvent accepts a key only while
	 * its delay is 0 and then sets it to 4, so each group takes at most one press per 4 rendered
	 * frames. The four direction keys share one delay.
	 */
	public int directionKeyDelay;
	public int confirmKeyDelay;
	public int backKeyDelay;
	/** Countdown for the battle start image */
	public int cooldown;
	/**
	 * Pointer strip with four frames side by side. drawTargetSelection draws the frame chosen by
	 * animFrame above currentUnit.
	 */
	public Image overlayImage;
	/** Frame counter of the AI turn */
	public int aiTimer;
	/**
	 * Wrapped lines of the current speech. drawSpeechBox shows them three to a page.
	 */
	public Vector speechLines;
	/**
	 * Page shown by drawSpeechBox. advanceSpeechPage raises it, and the speech ends when it
	 * reaches speechPageCount.
	 */
	public int speechPage = -1;
	public int speechPageCount = -1;
	public Image scrollBarImage;
	public Image talkImage;
	/** Current animation frame (0-3) */
	public int animFrame;
	/**
	 * Unit id from the speech record. drawSpeechBox looks it up in unitsById for the portrait, the
	 * title and the talk icon position.
	 */
	public int speakerId = -1;
	public int talkAnimationStep;
	public String speechText;
	/**
	 * System face, bold, small size (MIDP constants 0, 1 and 8). It is used for panels, menus and
	 * the speech text.
	 */
	public static final Font menuFont = Font.getFont(0, 1, 8);
	public Image separatorImage;
	/**
	 * Strip of three 4-pixel rows: 8 to 11 hold the empty track, 4 to 7 the health fill and 0 to 3
	 * the mana fill. drawInfoPanel picks a row by shifting the image up under a 4-pixel clip.
	 */
	public Image barImage;
	/**
	 * Unit whose turn it is. advanceGauges sets it when a gauge passes 140, and advanceScript
	 * clears it when a stay finishes. During an AI turn, ensureActiveUnit falls back to unit 11
	 * when it is null.
	 */
	public Player2 activeUnit;
	/**
	 * unitUndoStack, cursorUndoStack and stateUndoStack are the undo stacks. They hold saveState
	 * snapshots, {cursorCol, cursorRow, cursorStyle, focusIndex} and {battleState, actionType}. Undo
	 * pops each stack only if it is non-empty, so entries line up only when they were pushed
	 * together.
	 */
	public Vector unitUndoStack = new Vector();
	/**
	 * Highlighted entry of the action menu, indexing actionLabels and activeUnit.flags. Turn start
	 * sets it to 0, and later code moves it to the first enabled flag.
	 */
	public int focusIndex = -1;
	/**
	 * Highlighted pause menu item, 0 to 3. It is reset to 0 each time the menu opens.
	 */
	public int focusedMainIndex = -1;
	/**
	 * Six labels whose index matches activeUnit.flags and the focusIndex cases in handleOptionKey:
	 * 0 move, 1 attack, 2 skill list, 3 facing and end, 4 status, 5 pause menu.
	 */
	public final String[] actionLabels = {"\u79fb\u52a8", "\u653b\u51fb", "\u7edd\u62db", "\u505c\u7559", "\u72b6\u6001", "\u7cfb\u7edf"};
	/**
	 * Countdown for the opening panel in showPanel. -2 means the next call loads the row count,
	 * and -1 means fully open with input enabled again.
	 */
	public static int remainingFrames = -1;
	public Vector cursorUndoStack = new Vector();
	/**
	 * Overlay grids indexed [col][row]. reachable is the move range, attackable the skill range
	 * around the unit, and skillArea the area around the cursor. Each is built only while it is
	 * null, so code that changes the unit, the cursor or the skill sets them back to null to force
	 * a rebuild.
	 */
	public boolean[][] reachable;
	public boolean[][] attackable;
	public boolean[][] skillArea;
	/**
	 * Set once a move is confirmed. It blocks further cursor and confirm keys in move mode and
	 * makes beginPhase play the animations vector. advanceScript clears it when that stream ends.
	 */
	public boolean moveConfirmed;
	/**
	 * Set by buildCommands once a skill is committed. It blocks targeting keys and makes
	 * beginPhase play the commands vector. advanceScript clears it at the end of the stream.
	 */
	public boolean actionConfirmed;
	/**
	 * Makes drawBoard mark the skillArea cells. It is set when a target is confirmed and cleared
	 * when the commands are built or on undo.
	 */
	public boolean skillAreaShown;
	/**
	 * Set at turn start so that beginPhase plays the effects records. advanceScript clears it,
	 * together with effects, when that stream ends.
	 */
	public boolean turnStarted;
	/**
	 * 5-int records queued by handleMoveKey and startMoveSequence: one 110 record per path step,
	 * then, for a player move, an effect record at the destination.
	 */
	public Vector animations = new Vector();
	/**
	 * Records built by buildCommands for one skill use: the caster and effect animations, one 111
	 * record per hit, the knock-out animation and removal, then the experience records for team 1.
	 */
	public Vector commands = new Vector();
	/**
	 * Start-of-turn records. advanceGauges adds one for each turn, and advanceScript clears them
	 * when that stream ends.
	 */
	public Vector effects = new Vector();
	public Vector stateUndoStack = new Vector();
	/**
	 * Pause menu items. By index they resume, open volume, open help and open the quit dialog, as
	 * handlePauseMenuKey shows.
	 */
	public final String[] mainMenuItems = {"\u7ee7\u7eed", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"};
	/**
	 * Parallel queues for insertSorted: entry n of resortDirections holds the direction sign of
	 * entry n of resortUnits. render clears both at the start of each triggerEvent frame.
	 */
	public Vector resortDirections = new Vector();
	public Vector resortUnits = new Vector();
	/**
	 * Countdown shared by the script step handlers. -1 means the current step has not started. The
	 * first call does the step's work and sets a frame count, and the step clears currentCommand
	 * when the count runs out.
	 */
	public int stepTimer = -1;
	/**
	 * Per-stage victory and defeat plans, indexed by stageNumber - 1 in checkBattleOutcome. The
	 * static initializer sets all 8 to {0}.
	 */
	public static Vector victoryConditions = new Vector();
	public static Vector defeatConditions = new Vector();
	/**
	 * Script argument tables indexed by commandArgument in format 2 streams, one per command:
	 * enemySpawns (1), unitRemovals (9), heroSpawns (0), speeches (2), cameraJumps (3), cameraPans
	 * (4), unitAnimations (5), screenModes (6), unitWalks (10) and triggerSettings (11).
	 */
	public Vector enemySpawns = new Vector();
	public Vector unitRemovals = new Vector();
	public Vector heroSpawns = new Vector();
	public Vector speeches = new Vector();
	public Vector cameraJumps = new Vector();
	public Vector cameraPans = new Vector();
	public Vector unitAnimations = new Vector();
	public Vector screenModes = new Vector();
	public Vector unitWalks;
	public Vector triggerSettings;
	public Vector scripts;
	/**
	 * Maps "slot/index" keys to an int[] whose element 0 indexes scripts. beginPhase uses slot 0
	 * for level start, 1 for victory, and 2 and 3 for the trigger records.
	 */
	public Hashtable indexByKey;
	/**
	 * Stream being played, in the format given by streamFormat. beginPhase or startMoveSequence
	 * builds it from records, or it comes from scripts.
	 */
	public int commandStream[];
	/**
	 * Index of the next unread int. In format 1 it ends 5 past the command just read, so that
	 * command's four arguments sit at commandPosition - 4 to commandPosition - 1.
	 */
	public int commandPosition;
	/**
	 * Command now running, or -1 so that advanceScript reads the next one. The step handlers set
	 * it back to -1 when they finish. stepShowText leaves that to advanceSpeechPage, and
	 * stepRunSequence to advanceReplay.
	 */
	public int currentCommand;
	/**
	 * Argument of the current pair in format 2 streams. When actionType is -2, the step handlers
	 * use it as an index into their vectors.
	 */
	public int commandArgument;
	/**
	 * Pan state set up by panCamera on its first call: the clamped camera target, the signed pixel
	 * step per frame on each axis, and the number of frames each axis still has to move.
	 */
	public int panTargetX;
	public int panTargetY;
	public int panStepX;
	public int panStepY;
	public int panFramesX;
	public int panFramesY;
	/**
	 * Record array of the running unit sequence, four ints per move. It is null when no sequence
	 * is loaded, and stepRunSequence loads it from unitAnimations.
	 */
	public int animationSequence[];
	public int animationSequenceOffset;
	/**
	 * Map size in cells, tile footprint in pixels, pixel height of one layer and number of layers
	 * in tileIds. These must be set before any of the map-building methods run.
	 */
	public int mapWidth;
	public int mapHeight;
	public int tileWidth;
	public int tileHeight;
	public int layerHeight;
	public int layerCount;
	/**
	 * Tile id per [layer][col][row], where 0 means empty. Every map-building method reads it.
	 */
	public int tileIds[][][];
	/**
	 * SpriteData keyed by a decimal string. The spawn steps look up data[1] here, so each key a
	 * spawn record uses must be present.
	 */
	public Hashtable animCache;
	/**
	 * Static per-cell terrain flag built by renderSceneBuffers. markConnectedTiles and
	 * findNearestFreeTile read it directly. updateReachability copies it into passableCells.
	 */
	public static boolean walkableTerrain[][];
	/**
	 * Static copy of walkableTerrain in which updateReachability also blocks cells held by the
	 * other team. findPath and markReachableTiles read it.
	 */
	public static boolean passableCells[][];
	public int stageNumber;
	/**
	 * Runs 1 to 1000. Every tile and decoration animation takes its frame as animTick modulo its
	 * frame count.
	 */
	public int animTick;
	/**
	 * Maps tile id strings to {frame count}. isAnimatedTile tests only for the key, and
	 * loadAnimatedTiles reads element 0.
	 */
	public static Hashtable animatedTiles;
	/**
	 * Frames for each animated tile id, filled by loadAnimatedTiles and drawn by drawAnimatedTiles
	 * and drawCellObjects.
	 */
	public Hashtable imageFrames;
	/**
	 * One {tile id, x, y} entry per animated tile cell, using the same projection as the
	 * prerendered map.
	 */
	public Vector drawList;
	/**
	 * Final and set to an empty array in the static initializer, so isSunkenTile returns false for
	 * every id.
	 */
	public static final int[] sunkenTileIds;
	/**
	 * Edge code per [layer][col][row], set by updateTileEdges and read by drawWallSegment,
	 * renderSceneBuffers and buildOccluders. 0 draws nothing.
	 */
	public int tileShapes[][][];
	/**
	 * Pixel height per cell. updateHeightOffsets adds to it, and it sets the screen y of each
	 * cell, the occlusion tests and the height step allowed between neighbours.
	 */
	public int heightMap[][];
	/** Screen coordinates of each map tile */
	public int cellScreenX[][];
	public int cellScreenY[][];
	/**
	 * For each cell, Markers for taller tiles in front of it, filled by buildOccluders. They are
	 * drawn again after a unit or a cell marker so that those tiles stay in front. A cell with
	 * none holds null.
	 */
	public Vector occluders[][];
	/**
	 * Tile images keyed by tile id as a string. refreshImageCache replaces it with the subset the
	 * occluders use.
	 */
	public Hashtable tileImages;
	/**
	 * Up to four prerendered parts of the static map, made by renderSceneBuffers and drawn by
	 * drawBackdrop.
	 */
	public Image mapBuffers[];
	/** Map scroll offset */
	public int offsetX;
	public int offsetY;
	/**
	 * Countdown shared by drawVictory and drawCredits, each of which treats 0 as not yet started.
	 */
	public int endScreenTimer;
	/**
	 * Countdown for drawDefeat, which arms it at 60 when it is 0.
	 */
	public int defeatTimer;
	public Image victoryImage;
	public Image defeatImage;
	public Image levelUpImage;
	/**
	 * Sheet of 28 by 13 frames in three columns. The row selects the marker kind: move range,
	 * skill range, skill area or a cursorStyle.
	 */
	public Image cellCursorImage;
	/**
	 * Static images that start null. drawPanel needs panelImage and drawFrameBorder and showPanel
	 * need borderImage, so both must be set before any panel is drawn.
	 */
	public static Image panelImage;
	public static Image borderImage;
	/** Arrow images shown around the current unit */
	public Image arrowImages[];
	/**
	 * Runs 0 to 3 and is advanced by drawArrowMarkers. Divided by 2, it moves the facing arrow
	 * outward on two of every four frames.
	 */
	public int arrowFrame;
	public Image goImage;
	/**
	 * True when advanceGauges gave a turn during this frame of battle state 3.
	 */
	public boolean turnGivenThisFrame;
	/** Portrait images by class id */
	public static Hashtable portraitCache;
	/**
	 * {id, category, gauge, team} entries sorted by gauge through addTurnGauge. It is rebuilt
	 * every frame of battle state 3 and once by drawBattleStart.
	 */
	public Vector turnGauges;
	/** Units by id (as string) */
	public Hashtable unitsById;
	/**
	 * Units in draw order, sorted by gridX and then gridY. registerUnit inserts in that order,
	 * insertSorted repairs the order while units walk, and rebuildUnitOrder rebuilds it from
	 * boardLayout.
	 */
	public Vector pieces;
	/**
	 * Unit id per [col][row], or -1 for an empty cell. The spawn steps create it, and rebuildGrid
	 * rewrites it from unitsById.
	 */
	public int boardLayout[][];

	public boolean fogMap[][][];
	/**
	 * Full map image size, set by renderSceneBuffers. Every camera clamp keeps the 176 by 220 view
	 * inside it.
	 */
	public int mapPixelW;
	public int mapPixelH;
	/**
	 * Static outputs of showPanel: the panel size drawn this call and its total growth steps.
	 * drawMenuList clips its items to panelWidth and panelHeight.
	 */
	public static int panelWidth;
	public static int panelHeight;
	public static int panelRows;
	/**
	 * Wrapped lines of each credits page, built on the first drawCredits call.
	 */
	public Vector[] creditLines;
	/**
	 * Named actionType values. Other modes are written as literals: 3 for the skill list, 4 for
	 * the status panel and -2 for no action, with -1 as NO_INDEX.
	 */
	public static final int ACTION_MOVE = 1;
	public static final int ACTION_ATTACK = 2;
	public static final int ACTION_STAY = 5;
	public static final int ACTION_TARGET_CHOSEN = 6;
	public static final int NO_INDEX = -1;

	static {
		// These fill the static tables. The portrait and condition loops run when the class loads,
		// so GameCanvas.loadImage must work by then.
		animatedTiles = new Hashtable();
		sunkenTileIds = new int[0];
		panelImage = null;
		borderImage = null;
		portraitCache = new Hashtable();
		staticDecorations = new int[8][];
		animatedDecorations = new int[8][];
		animatedTiles = new Hashtable();
		// Tile ids 60 and 90 animate with 3 frames each.
		animatedTiles.put("60", new int[]{3});
		animatedTiles.put("90", new int[]{3});
		// per stage: image id, frame count, x, y
		animatedDecorations[6] = new int[]{1, 3, 37, 115, 1, 3, 84, 91, 1, 3, 133, 67, 1, 3, 181, 42};
		// Portraits for categories 0 to 10, one image each, keyed by category as a string.
		// drawStatusPanel and drawUnitPanel read element 0.
		for (int index = 0; index < 11; index++) {
			portraitCache.put(String.valueOf(index), new Image[]{GameCanvas.loadImage("/status" + index + ".png")});
		}
		// Every stage starts with plan {0}. In checkBattleOutcome that means defeat when no team 1
		// unit is left and victory when no team 0 unit is left.
		for (int index = 0; index < 8; index++) {
			victoryConditions.addElement(new int[]{0});
		}
		for (int index = 0; index < 8; index++) {
			defeatConditions.addElement(new int[]{0});
		}
	}

	/**
	 * stageNumber is the 1-based stage number and indexes both tables at stageNumber - 1, so it must
	 * be 1 to 8. A null table row means the stage has no decorations of that kind.
	 */
	public BattleScreen(int stageNumber) {
		unitWalks = new Vector();
		triggerSettings = new Vector();
		scripts = new Vector();
		indexByKey = new Hashtable();
		commandStream = null;
		commandPosition = -1;
		currentCommand = NO_INDEX;
		commandArgument = -1;
		panTargetX = -1;
		panTargetY = -1;
		panStepX = -1;
		panStepY = -1;
		panFramesX = -1;
		panFramesY = -1;
		animationSequence = null;
		animationSequenceOffset = -1;
		animCache = new Hashtable();
		imageFrames = new Hashtable();
		drawList = new Vector();
		tileImages = new Hashtable();
		mapBuffers = null;
		offsetX = 0;
		offsetY = 0;
		endScreenTimer = 0;
		defeatTimer = 0;
		victoryImage = null;
		defeatImage = null;
		levelUpImage = null;
		cellCursorImage = null;
		arrowImages = null;
		arrowFrame = 0;
		goImage = null;
		turnGivenThisFrame = false;
		turnGauges = new Vector();
		unitsById = new Hashtable();
		pieces = new Vector();
		boardLayout = null;
		// static stage decorations: image id, x, y
		if (staticDecorations[stageNumber - 1] != null) {
			// staticDecorations rows hold triples of image id, x and y, so a 9-int row gives 3 images.
			int count = staticDecorations[stageNumber - 1].length / 3;
			staticDecorationImages = new Image[count];
			for (int index = 0; index < count; index++) {
				// Only the image id of each triple is used here. drawBackdrop reads x and y from
				// the table on every frame.
				staticDecorationImages[index] = GameCanvas.loadImage("/specialitem" + staticDecorations[stageNumber - 1][index * 3] + ".png");
			}
		}
		// animated stage decorations, one frame set per image id
		if (animatedDecorations[stageNumber - 1] != null) {
			int count;
			// count is assigned inside the condition. When the row holds no quad, imageTable is
			// not created, the loop below runs zero times, and drawBackdrop later skips animated
			// decorations.
			if ((count = animatedDecorations[stageNumber - 1].length / 4) != 0)
				imageTable = new Hashtable();
			for (int index = 0; index < count; index++) {
				// An id that repeats in the row shares one frame set, because the frames load only
				// the first time the id is seen.
				if (imageTable.get(String.valueOf(animatedDecorations[stageNumber - 1][index * 4])) == null) {
					int frameCount;
					// Frame n of decoration id i is loaded from /specialmotionitem<i>_<n>.png.
					Image[] images = new Image[frameCount = animatedDecorations[stageNumber - 1][index * 4 + 1]];
					for (int frame = 0; frame < frameCount; frame++) {
						images[frame] = GameCanvas.loadImage("/specialmotionitem" + animatedDecorations[stageNumber - 1][index * 4] + "_" + frame + ".png");
					}
					imageTable.put(String.valueOf(animatedDecorations[stageNumber - 1][index * 4]), images);
				}
			}
		}
		// stageNumber is stored only after the decoration tables are read, since the loops above
		// use the parameter.
		this.stageNumber = stageNumber;
		animCache = new Hashtable();
		// Fixed UI images, loaded again for each new BattleScreen.
		damageIconImage = GameCanvas.loadImage("/pow.png");
		healIconImage = GameCanvas.loadImage("/heal.png");
		hpLabelImage = GameCanvas.loadImage("/wordhp.png");
		mpLabelImage = GameCanvas.loadImage("/wordsp.png");
		talkImage = GameCanvas.loadImage("/talk.png");
		cellCursorImage = GameCanvas.loadImage("/cursor.png");
		separatorImage = GameCanvas.loadImage("/v.png");
		barImage = GameCanvas.loadImage("/hpmpbar.png");
		goImage = GameCanvas.loadImage("/go.png");
		victoryImage = GameCanvas.loadImage("/win.png");
		defeatImage = GameCanvas.loadImage("/gameover.png");
		levelUpImage = GameCanvas.loadImage("/levelup.png");
		scrollBarImage = GameCanvas.loadImage("/select.png");
		// The index order matches the unit direction codes 0 to 3 that drawArrowMarkers tests.
		arrowImages = new Image[4];
		arrowImages[0] = GameCanvas.loadImage("/stopu.png");
		arrowImages[1] = GameCanvas.loadImage("/stopd.png");
		arrowImages[2] = GameCanvas.loadImage("/stopl.png");
		arrowImages[3] = GameCanvas.loadImage("/stopr.png");
		overlayImage = GameCanvas.loadImage("/selectenemy.png");
	}

	private void drawBackdrop(Graphics graphics) {
		// The backdrop and decorations are drawn in map coordinates. The translate is undone at
		// the end so later drawing starts from screen coordinates again. mapBuffers[0] is drawn
		// without a null check, so it must be set before the first render. The other three buffers
		// fill the 176 by 220 quadrants to the right and below.
		graphics.translate(-offsetX, -offsetY);
		graphics.drawImage(mapBuffers[0], 0, 0, 20);
		if (mapBuffers[1] != null)
			graphics.drawImage(mapBuffers[1], 176, 0, 20);
		if (mapBuffers[2] != null)
			graphics.drawImage(mapBuffers[2], 0, 220, 20);
		if (mapBuffers[3] != null)
			graphics.drawImage(mapBuffers[3], 176, 220, 20);
		if (staticDecorationImages != null)
			for (int index = 0; index < staticDecorationImages.length; index++) {
				// Static decorations are drawn top-left anchored (0), 30 pixels below their table
				// y. The tile projection adds the same 30-pixel top margin.
				graphics.drawImage(staticDecorationImages[index], staticDecorations[stageNumber - 1][index * 3 + 1], staticDecorations[stageNumber - 1][index * 3 + 2] + 30, 0);
			}
		if (imageTable != null)
			for (int index = 0; index < animatedDecorations[stageNumber - 1].length / 4; index++) {
				Image[] images = (Image[]) imageTable.get(String.valueOf(animatedDecorations[stageNumber - 1][index * 4]));
				// Animated decorations are anchored at the bottom-left (36) and step through their
				// frames with animTick.
				graphics.drawImage(images[animTick % images.length], animatedDecorations[stageNumber - 1][index * 4 + 2], animatedDecorations[stageNumber - 1][index * 4 + 3] + 30, 36);
			}
		graphics.translate(offsetX, offsetY);
	}

	/**
	 * Draws the animated map tiles listed by loadAnimatedTiles in map coordinates and skips those
	 * that lie fully outside the view. The translate is undone at the end.
	 */
	private void drawAnimatedTiles(Graphics graphics) {
		graphics.translate(-offsetX, -offsetY);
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

	/**
	 * Runs one frame: the pending cheat, the backdrop and the key delay countdown first, then the
	 * drawing and state changes for the current GameCanvas.state, then magicSprite. Several
	 * branches change state as a side effect. advanceGauges starts turns, advanceAiTurn ends them,
	 * and drawBattleStart, drawVictory and drawDefeat switch battleState when they finish.
	 */
	public final void render(Graphics graphics) {
		// pending cheat: 0 and 2 grant experience, 1 and 2 jump to battle state 6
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
				GameCanvas.cheatIndex = -1;
				break;
			case 1:
				battleState = 6;
				GameCanvas.cheatIndex = -1;
				break;
			case 2:
				if (unitsById != null) {
					Player2 unit0;
					if ((unit0 = (Player2) unitsById.get("0")) != null)
						unit0.addXp(200);
					Player2 unit1;
					if ((unit1 = (Player2) unitsById.get("1")) != null)
						unit1.addXp(200);
					// When units exist, cheat 2 also jumps to the victory screen. The break inside
					// the if skips the second reset below.
					battleState = 6;
					GameCanvas.cheatIndex = -1;
					break;
				}
				GameCanvas.cheatIndex = -1;
				break;
		}
		// menuFont is set first, so drawing below uses it unless a method switches font.
		graphics.setFont(menuFont);
		// At 1000, animTick is reset to 0 and raised to 1 in the same call, so it runs 1 to 1000.
		if (animTick == 1000)
			animTick = 0;
		animTick++;
		// Clears the whole screen to black, so any area not covered by the map buffers stays
		// black.
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		drawBackdrop(graphics);
		drawAnimatedTiles(graphics);
		// Each key group's delay drops by one per frame. handleEvent accepts a key from a group
		// only when that group's delay is 0.
		if (directionKeyDelay != 0)
			directionKeyDelay--;
		if (confirmKeyDelay != 0)
			confirmKeyDelay--;
		if (backKeyDelay != 0)
			backKeyDelay--;
		// State 3 is driven by battleState, and state 5 by currentCommand.
		switch (GameCanvas.state) {
			case GameCanvas.levelPlay:
				switch (battleState) {
					// Battle state 0 is free cursor mode between actions. It shows the board, the
					// info panel for the unit under the cursor, the back hint and, on an empty
					// cell, the menu label.
					case 0:
						drawBoard(graphics);
						drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
						advanceGauges(graphics);
						drawHint(graphics);
						drawMenuLabel(graphics);
						if (showGainText) {
							graphics.translate(-offsetX, -offsetY);
							drawGainText(graphics);
							graphics.translate(offsetX, offsetY);
						}
						break;
					// Battle state 1 is a player turn. actionType selects the menu, range or panel
					// to show.
					case 1:
						animFrame++;
						animFrame %= 4;
						switch (actionType) {
							case NO_INDEX:
								drawBoard(graphics);
								drawMenuList(graphics, GameCanvas.font, activeUnit.flags);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								advanceGauges(graphics);
								drawSelector(graphics);
								break;
							// prepareMoveRange draws nothing. It builds reachable before drawBoard
							// reads it.
							case ACTION_MOVE:
								graphics.translate(-offsetX, -offsetY);
								prepareMoveRange();
								graphics.translate(offsetX, offsetY);
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								advanceGauges(graphics);
								drawSelector(graphics);
								break;
							case ACTION_ATTACK:
								graphics.translate(-offsetX, -offsetY);
								prepareSkillRange();
								graphics.translate(offsetX, offsetY);
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								advanceGauges(graphics);
								drawSelector(graphics);
								break;
							// actionType 3 shows the skill list over the action menu.
							case 3:
								drawBoard(graphics);
								drawMenuList(graphics, GameCanvas.font, activeUnit.flags);
								drawSkillMenu(graphics);
								advanceGauges(graphics);
								drawSelector(graphics);
								break;
							// actionType 4 shows the status panel. dispatchKey ignores every key
							// here except back.
							case 4:
								drawBoard(graphics);
								advanceGauges(graphics);
								drawStatusPanel(graphics);
								break;
							// actionType 5 lets the player pick a facing. resetTurn turns the unit
							// for keys 1 to 4 and ends the turn on confirm.
							case ACTION_STAY:
								drawBoard(graphics);
								advanceGauges(graphics);
								graphics.translate(-offsetX, -offsetY);
								drawArrowMarkers(graphics);
								graphics.translate(offsetX, offsetY);
								drawSelector(graphics);
								break;
							// actionType 6 follows a confirmed target. The skill area is built
							// around the cursor, and the info panel adds the effect box with the
							// predicted value.
							case ACTION_TARGET_CHOSEN:
								drawBoard(graphics);
								prepareSkillTargets();
								drawTargetSelection(graphics);
								advanceGauges(graphics);
								drawSelector(graphics);
								break;
						}
						drawHint(graphics);
						if (showGainText) {
							graphics.translate(-offsetX, -offsetY);
							drawGainText(graphics);
							graphics.translate(offsetX, offsetY);
						}
						break;
					// Battle state 2 is the pause menu. submenuIndex selects the menu itself or
					// one of its three subscreens.
					case 2:
						GameCanvas.animFrame++;
						GameCanvas.animFrame %= 4;
						animFrame++;
						animFrame %= 4;
						switch (submenuIndex) {
							case -1:
								drawBoard(graphics);
								drawPauseMenu(graphics);
								advanceGauges(graphics);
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
						if (showGainText) {
							graphics.translate(-offsetX, -offsetY);
							drawGainText(graphics);
							graphics.translate(offsetX, offsetY);
						}
						break;
					// Battle state 3 only runs the gauges. advanceGauges may switch to state 1 or
					// 5 within this same call.
					case 3:
						drawPieces(graphics);
						graphics.setClip(0, 0, 176, 220);
						advanceGauges(graphics);
						break;
					// Battle state 4 shows the start image for 10 frames and then switches to
					// state 3.
					case 4:
						drawPieces(graphics);
						graphics.setClip(0, 0, 176, 220);
						drawBattleStart(graphics);
						advanceGauges(graphics);
						break;
					// Battle state 5 is an AI turn. It follows the player branches without menus
					// or input, and aiTimer decides when each step happens.
					case 5:
						if (showGainText) {
							graphics.translate(-offsetX, -offsetY);
							drawGainText(graphics);
							graphics.translate(offsetX, offsetY);
						}
						graphics.setClip(0, 0, 176, 220);
						// This runs on every frame of battle state 5. After 35 frames it switches to
						// battle state 3 with actionType -2.
						advanceAiTurn();
						switch (actionType) {
							case NO_INDEX:
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								break;
							case ACTION_MOVE:
								graphics.translate(-offsetX, -offsetY);
								prepareMoveRange();
								graphics.translate(offsetX, offsetY);
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								break;
							case ACTION_ATTACK:
								graphics.translate(-offsetX, -offsetY);
								prepareSkillRange();
								graphics.translate(offsetX, offsetY);
								drawBoard(graphics);
								drawInfoPanel(graphics, menuFont, 0, 0, 103, 45, false, false);
								break;
							case 4:
								drawBoard(graphics);
								drawStatusPanel(graphics);
								break;
							case ACTION_STAY:
								drawBoard(graphics);
								break;
							case ACTION_TARGET_CHOSEN:
								drawBoard(graphics);
								prepareSkillTargets();
								drawTargetSelection(graphics);
								break;
							// actionType -2, set after an AI move with no target, only draws the
							// units until the countdown ends.
							default:
								drawPieces(graphics);
								break;
						}
						advanceGauges(graphics);
						break;
					// Battle states 6 and 7 show the victory or defeat image over the units for 60
					// frames.
					case 6:
						drawPieces(graphics);
						drawVictory(graphics);
						break;
					case 7:
						drawPieces(graphics);
						drawDefeat(graphics);
						break;
					case 8:
						drawCredits(graphics);
						// Credits return early, so the mode blanking and the magicSprite painting
						// are both skipped.
						return;
					// Battle state 9 follows victory. advanceStage runs on every frame that
					// reaches it.
					case 9:
						drawPieces(graphics);
						advanceStage();
				}
				break;
			// While a script stream plays, the units are drawn every frame and currentCommand
			// selects an overlay on top.
			case GameCanvas.triggerEvent:
				// Because these queues are cleared every frame, insertSorted re-sorts only the
				// units queued in the current frame.
				resortDirections.removeAllElements();
				resortUnits.removeAllElements();
				drawPieces(graphics);
				switch (currentCommand) {
					case 2:
						// Speech box across the bottom 70 pixels of the screen.
						drawSpeechBox(graphics, 0, 150, 176, 70);
						break;
					case 6:
						drawTransition(graphics);
						// This returns early like the credits case and skips the gauge update, blanking
						// and magicSprite.
						return;
					case 111:
						graphics.translate(-offsetX, -offsetY);
						drawHpChange(graphics);
						graphics.translate(offsetX, offsetY);
						break;
					case 113:
						drawExperiencePanel(graphics);
						break;
					// The level-up image also returns early, so the gauges and magicSprite are
					// skipped while it shows.
					case 114:
						graphics.translate(-offsetX, -offsetY);
						drawLevelUpImage(graphics);
						graphics.translate(offsetX, offsetY);
						return;
				}
				// actionType -2 means no action is selected, and the gauges are then not
				// advanced.
				if (actionType != -2)
					advanceGauges(graphics);
				break;
		}
		// Modes 0 and 2 blank everything drawn so far, so only magicSprite shows on top.
		if (mode == 0 || mode == 2) {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
		}
		// magicSprite is static and is painted last, in map coordinates, on every frame that
		// reaches here. It must be set before render runs.
		magicSprite.paint(graphics, -offsetX, -offsetY);
		magicSprite.advanceFrame();
	}

	// counts down 35 frames, then clears the selection and returns to battle state 3
	private void advanceAiTurn() {
		// aiTimer doubles as this countdown, and zero means idle. The first call loads 35 and
		// decrements it to 34. The reset fires on the 35th call and leaves the counter at zero for
		// the next run.
		if (aiTimer == 0)
			aiTimer = 35;
		if (--aiTimer == 0) {
			// The other AI stages depend on this countdown. prepareMoveRange plans the move at 34
			// and confirms it at 25, prepareSkillRange confirms the target at 15, and
			// drawTargetSelection builds the commands at 5. Render does not reach this method
			// while GameCanvas.state is triggerEvent, so the count holds while the queued
			// animations play.
			cursorStyle = 0;
			cursorCol = activeUnit.gridX;
			cursorRow = activeUnit.gridY;
			reachable = null;
			attackable = null;
			skillArea = null;
			unitUndoStack.removeAllElements();
			cursorUndoStack.removeAllElements();
			stateUndoStack.removeAllElements();
			battleState = 3;
			actionType = -2;
			// The gauge loses 140, the same threshold advanceGauges uses to start a turn.
			activeUnit.drainGauge(140);
		}
	}

	/**
	 * Shows the back prompt at the bottom-right (anchor 40) when back has something to do: there
	 * is an undo entry, or the cursor has left the active unit's cell.
	 */
	private void drawHint(Graphics graphics) {
		if (stateUndoStack.size() > 0 || (activeUnit != null && (cursorCol != activeUnit.gridX || cursorRow != activeUnit.gridY))) {
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(GameCanvas.backImage, 176, 220, 40);
		}
	}

	/**
	 * Shows the animated prompt at the bottom-left. scrollBarImage holds four frames side by side,
	 * and the clip shows the one that animFrame selects.
	 */
	private void drawSelector(Graphics graphics) {
		int frameWidth = scrollBarImage.getWidth() / 4;
		int height = scrollBarImage.getHeight();
		graphics.setClip(0, 220 - height, frameWidth, height);
		graphics.drawImage(scrollBarImage, 0 - animFrame * frameWidth, 220 - height, 0);
	}

	private void drawMenuLabel(Graphics graphics) {
		// boardLayout is indexed [column][row] and starts null, so it must be filled before battle state
		// 0 is drawn. A -1 cell shows the menu label at the bottom-left.
		if (boardLayout[cursorCol][cursorRow] == -1) {
			graphics.setColor(255, 255, 255);
			graphics.setClip(0, 0, 176, 220);
			graphics.drawString("\u83dc\u5355", 0, 220, 36);
		}
	}

	/**
	 * Arms the panel animation. -2 tells showPanel to load its row count on the next call, and
	 * input stays disabled until showPanel finds remainingFrames at -1.
	 */
	public static void startPanelOpening(boolean flag) {
		remainingFrames = -2;
		GameCanvas.inputEnabled = false;
	}


    /** Advances every unit's gauge and starts the turn of the first unit whose gauge is full. */
    private void advanceGauges(Graphics graphics) {
        // In state 3 the results are cleared and rebuilt every frame after fillGauge, so each
        // entry holds {id, category, gauge[0], team} as it stands after this frame's
        // advance.
        if (battleState == 3) {
            turnGivenThisFrame = false;
            turnGauges.removeAllElements();
            for (int i = 0; i < pieces.size(); i++) {
                ((Player2) pieces.elementAt(i)).fillGauge();
            }
            for (int i = 0; i < pieces.size(); i++) {
                Player2 unit = (Player2) pieces.elementAt(i);
                addTurnGauge(new int[]{unit.index, unit.getCategory(), unit.gauge[0], unit.team});
            }
        }
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < turnGauges.size(); i++) {}
        // Outside battle state 3 this method only sets the color.
        if (battleState == 3) {
            for (int i = turnGauges.size() - 1; i >= 0; i--) {
                int[] result;
                // Results are scanned from last to first, so if several gauges pass 140 in the
                // same frame, the unit latest in pieces takes the turn. A gauge of exactly 140
                // does not start a turn.
                if ((result = (int[]) turnGauges.elementAt(i))[2] > 140) {
                    turnGivenThisFrame = true;
                    activeUnit = (Player2) unitsById.get(String.valueOf(result[0]));
                    // Team 0 is played by the AI (battle state 5, actionType 1). Any other team
                    // gets player input (battle state 1) with the menu panel opening and a fresh
                    // undo entry.
                    if (activeUnit.team == 0) {
                        battleState = 5;
                        actionType = ACTION_MOVE;
                    } else {
                        focusIndex = 0;
                        startPanelOpening(true);
                        // The {0, -2} entry means undo from the first action menu returns to free
                        // cursor mode.
                        stateUndoStack.addElement(new int[]{0, -2});
                        battleState = 1;
                        actionType = NO_INDEX;
                    }
                    // Every turn start grants 5 mana and shows the +5 rise. updateReachability
                    // recomputes the blocked cells for the new unit's team.
                    showGainText = true;
                    activeUnit.addMana(5);
                    updateReachability(activeUnit);
                    cursorCol = activeUnit.gridX;
                    cursorRow = activeUnit.gridY;
                    // The effect record {4, col, row, 8, 4} becomes the turn's first stream when
                    // beginPhase reaches its turnStarted branch.
                    effects.addElement(new int[]{4, cursorCol, cursorRow, 8, 4});
                    turnStarted = true;
                    // The effects stream is read in 5-int records, and the turnStarted branch of
                    // beginPhase does not set the format itself.
                    streamFormat = 1;
                    return;
                }
            }
        }
    }

    /** Draws the rising "+5" text above the current unit at the start of its turn. */
    private void drawGainText(Graphics graphics) {
        // flashTimer is 0 when idle and the first call sets it to 10, so each rise lasts 10 calls.
        // Timer 10 draws at baseY, 6 at baseY - 4, and 5 down to 1 hold at baseY - 5.
        if (flashTimer == 0) {
            flashTimer = 10;
        }
        int tileX = cellScreenX[activeUnit.gridX][activeUnit.gridY];
        int tileY = cellScreenY[activeUnit.gridX][activeUnit.gridY];
        int centerX = tileX + tileWidth / 2;
        int baseY = tileY - 50;
        // The clip is one tile wide and reaches 70 pixels above the tile's screen y.
        graphics.setClip(tileX, tileY - 70, tileWidth, 70);
        int textY;
        if (flashTimer > 5) {
            textY = baseY - 10 + flashTimer;
        } else {
            textY = baseY - 5;
        }
        GameCanvas.drawOutlinedString(graphics, new StringBuffer().append("+").append(String.valueOf(5)).toString(),
                0, 0, 255, 255, 255, 255, centerX, textY, 17);
        if (--flashTimer == 0) {
            showGainText = false;
        }
    }

    /** Draws the experience panel. */
    private void drawExperiencePanel(Graphics graphics) {
        // expPanelTimer only counts down and is set again when it reaches 0. How long the panel
        // shows depends on stepShowExperience, which keeps currentCommand at 113 until its 20-call
        // countdown ends.
        if (expPanelTimer == 0) {
            expPanelTimer = 19;
        }
        // Two text lines plus 20 pixels of frame, centred vertically in a 60-pixel-wide box at x
        // 58. The text is centred at x 88, the middle of the screen.
        int height = menuFont.getHeight() * 2 + 20;
        int top = (220 - height) / 2;
        graphics.setClip(58, top, 60, height);
        drawFrameBorder(graphics, 58, top, 60, height, 1);
        graphics.setColor(50, 50, 50);
        graphics.drawString("\u7ecf\u9a8c", 88, top + 10, 17);
        graphics.setColor(255, 50, 50);
        graphics.drawString(String.valueOf(expGained), 88, top + 10 + menuFont.getHeight(), 17);
        expPanelTimer--;
    }

    /** Draws the level-up image rising out of the effect position. */
    private void drawLevelUpImage(Graphics graphics) {
        // levelUpTimer runs 19 down to 0 and is set to 19 again at 0. Above 10, the image top sits
        // rise = height * (20 - timer) / 10 pixels above bottom, so a 30-pixel image is up 3
        // pixels at 19 and 15 at 15. From 10 down it rests a full height above bottom.
        if (levelUpTimer == 0) {
            levelUpTimer = 19;
        }
        int width = levelUpImage.getWidth();
        int height = levelUpImage.getHeight();
        int left = animX - width / 2;
        int bottom = animY + 20;
        graphics.setClip(left, bottom, width, height);
        int rise;
        if (levelUpTimer > 10) {
            graphics.setClip(left, bottom - height * (20 - levelUpTimer) / 10, width, height);
            rise = height * (20 - levelUpTimer) / 10;
        } else {
            graphics.setClip(left, bottom - height, width, height);
            rise = height;
        }
        graphics.drawImage(levelUpImage, left, bottom - rise, 0);
        levelUpTimer--;
    }

    /** Draws the HP change number floating above the effect position. */
    private void drawHpChange(Graphics graphics) {
        // The first call sets 9. Timer 9 draws at animY-1 and timer 6 at animY-4; from 5 down
        // the text holds at animY-5.
        if (hpTextTimer == 0) {
            hpTextTimer = 9;
        }
        // The clip is one tile wide, centred on animX, and runs from 35 above animY to 35 below
        // it.
        graphics.setClip(animX - tileWidth / 2, animY - 35, tileWidth, 70);
        String text;
        int outlineRed;
        // A negative value keeps its own minus sign from valueOf. Zero or more gets a plus and a
        // different outline color.
        if (hpChange < 0) {
            text = String.valueOf(hpChange);
            outlineRed = 0;
        } else {
            text = new StringBuffer().append("+").append(String.valueOf(hpChange)).toString();
            outlineRed = 255;
        }
        int textY;
        if (hpTextTimer > 5) {
            textY = animY - 10 + hpTextTimer;
        } else {
            textY = animY - 5;
        }
        GameCanvas.drawOutlinedString(graphics, text, 255, 255, 255, outlineRed, 0, 0, animX, textY, 17);
        hpTextTimer--;
    }

    /** Shows the battle start image, then starts the gauges. */
    private void drawBattleStart(Graphics graphics) {
        // cooldown 0 means the image is not showing yet. The first call sets 10 and the decrement
        // below leaves 9, so state 3 begins on the tenth call.
        if (cooldown == 0) {
            cooldown = 10;
            // The gauge list is rebuilt once from the units' current gauges, so it is filled
            // before the first frame of state 3.
            turnGauges.removeAllElements();
            for (int i = 0; i < pieces.size(); i++) {
                pieces.elementAt(i);
            }
            for (int i = 0; i < pieces.size(); i++) {
                Player2 unit = (Player2) pieces.elementAt(i);
                addTurnGauge(new int[]{unit.index, unit.getCategory(), unit.gauge[0], unit.team});
            }
        }
        graphics.drawImage(goImage, 88, 110, 3);
        if (--cooldown == 0) {
            battleState = 3;
            // playSound(1, true) starts when the battle switches to state 3.
            GameCanvas.playSound(1, true);
        }
    }

    /** Builds the move range of the current unit and drives the AI's move step. */
    private void prepareMoveRange() {
        // The range is built once while reachable is null. It must be set back to null before
        // another unit's range can be built.
        if (reachable == null) {
            reachable = new boolean[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    reachable[x][y] = false;
                }
            }
            // The flood starts at the unit and spreads up to getMoveRange steps through
            // passableCells, which updateReachability last built for this unit's team.
            markReachableTiles(activeUnit.gridX, activeUnit.gridY, activeUnit.getMoveRange());
        }
        if (battleState == 5) {
            // aiTimer is 34 only on the first AI frame, so the move is planned once per turn. The
            // cursor moves to the chosen cell with style 2.
            if (aiTimer == 34) {
                bestMove = findBestMove();
                cursorCol = bestMove[0];
                cursorRow = bestMove[1];
                cursorStyle = 2;
            }
            if (aiTimer == 25) {
                // Nine countdown frames later the move is confirmed as if key 5 had been pressed.
                handleMoveKey(5);
            }
        }
    }

    /** Draws the skill menu with names and costs, at most three rows at a time. */
    private void drawSkillMenu(Graphics graphics) {
        // The caller's font is saved here and restored at the end.
        Font font = graphics.getFont();
        // Both arrays are fetched from index 1, so menu row i belongs to skill i + 1. That is why
        // handleSkillListKey checks getCost(selectedSkill + 1).
        String[] names = activeUnit.getNamesFrom(1);
        int[] costs = activeUnit.getCostsFrom(1);
        menuCount = names.length;
        int rowHeight = menuFont.getHeight() + 5;
        // At most three rows show. With two skills there are two rows, and the frame height is 2 *
        // rowHeight + 30, centred vertically.
        int visibleRows = menuCount > 2 ? 3 : menuCount;
        int height = rowHeight * visibleRows + 30;
        int top = (220 - height) / 2;
        int arrowWidth = scrollBarImage.getWidth() / 4;
        int arrowHeight = scrollBarImage.getHeight();
        drawFrameBorder(graphics, 26, top, 123, height, 1);
        graphics.setClip(26, top, 123, height);
        // Rows start at menuScroll. The loop stops after three rows or at the end of the list.
        for (int row = 0; row < 3 && row + menuScroll < menuCount; row++) {
            int index = row + menuScroll;
            int rowY = top + 18 + rowHeight * row;
            // The highlighted row is outlined when the unit can afford it and red otherwise, with
            // the animated cursor clipped at x 41.
            if (index == selectedSkill) {
                int cursorHeight = GameCanvas.selectLeftImage.getHeight() / 4;
                int cursorWidth = GameCanvas.selectLeftImage.getWidth();
                if (activeUnit.mana >= costs[index]) {
                    GameCanvas.drawOutlinedString(graphics, names[index], 255, 255, 0, 255, 153, 0, 55, rowY, 20);
                    GameCanvas.drawOutlinedString(graphics, String.valueOf(costs[index]), 255, 255, 0, 255, 153, 0, 119, rowY, 20);
                } else {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(names[index], 55, rowY, 20);
                    graphics.drawString(String.valueOf(costs[index]), 119, rowY, 20);
                }
                graphics.setClip(41, rowY + 3, cursorWidth, cursorHeight);
                graphics.drawImage(GameCanvas.selectRightImage, 41, rowY + 3 - animFrame * cursorHeight, 0);
                graphics.setClip(26, top, 123, height);
            } else {
                // affordable skills in black, others in red
                graphics.setColor(activeUnit.mana >= costs[index] ? 0 : 255, 0, 0);
                graphics.drawString(names[index], 55, rowY, 20);
                // A cost of 0 shows as a dash on plain rows. The highlighted row prints the
                // number.
                graphics.drawString(costs[index] == 0 ? "-" : String.valueOf(costs[index]), 119, rowY, 20);
            }
        }
        // An up arrow, the strip rotated 180 degrees, appears above the list while rows are hidden
        // above.
        if (menuScroll > 0) {
            graphics.setClip(26 + (123 - arrowWidth) / 2, top + 7, arrowWidth, arrowHeight);
            graphics.drawRegion(scrollBarImage, animFrame * arrowWidth, 0, arrowWidth, arrowHeight, Sprite.TRANS_ROT180,
                    26 + (123 - arrowWidth) / 2, top + 5, 0);
        }
        // A down arrow appears while more than three rows remain from menuScroll onward.
        if (menuScroll + 3 < menuCount) {
            graphics.setClip(26 + (123 - arrowWidth) / 2, top + height - 15, arrowWidth, arrowHeight);
            graphics.drawImage(scrollBarImage, 26 + (123 - arrowWidth) / 2 - animFrame * arrowWidth, top + height - 15, 0);
        }
        graphics.setFont(font);
    }

    /** Builds the area of the selected skill around the cursor and collects the units it affects. */
    private void prepareSkillTargets() {
        // The area and target list are built only while skillArea is null. cursorEffectValue
        // changes only when a matching unit stands on the cursor tile; otherwise it keeps its
        // previous value.
        if (skillArea == null) {
            skillArea = new boolean[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    skillArea[x][y] = false;
                }
            }
            // The area spreads from the cursor cell by the selected skill's area radius. It
            // follows walkableTerrain and height only, not unit positions.
            markConnectedTiles(skillArea, cursorCol, cursorRow, activeUnit.getSkillArea(selectedSkill));
            damageList.removeAllElements();
            int skillType = activeUnit.getTypeId(selectedSkill);
            if (skillArea != null) {
                // types from 11 on act on allies, the others on enemies
                if (skillType >= 11) {
                    for (int x = 0; x < mapWidth; x++) {
                        for (int y = 0; y < mapHeight; y++) {
                            if (skillArea[x][y] && boardLayout[x][y] != -1) {
                                // Ids in boardLayout are looked up as strings, so every id on the
                                // map must have an entry in unitsById.
                                Player2 target = (Player2) unitsById.get(String.valueOf(boardLayout[x][y]));
                                if (activeUnit.team == target.team) {
                                    // computeDamage receives the caster's own cell as the
                                    // position, so the prediction matches a cast from where the
                                    // unit stands.
                                    int value = activeUnit.computeDamage(selectedSkill, target,
                                            new int[]{activeUnit.gridX, activeUnit.gridY});
                                    if (x == cursorCol && y == cursorRow) {
                                        cursorEffectValue = value;
                                    }
                                    damageList.addElement(new int[]{boardLayout[x][y], value});
                                }
                            }
                        }
                    }
                    return;
                }
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        if (skillArea[x][y] && boardLayout[x][y] != -1) {
                            Player2 target = (Player2) unitsById.get(String.valueOf(boardLayout[x][y]));
                            if (activeUnit.team != target.team) {
                                int value;
                                if ((value = activeUnit.computeDamage(selectedSkill, target,
                                        new int[]{activeUnit.gridX, activeUnit.gridY})) < 1) {
                                    value = 1;
                                }
                                if (x == cursorCol && y == cursorRow) {
                                    cursorEffectValue = -value;
                                }
                                damageList.addElement(new int[]{boardLayout[x][y], -value});
                            }
                        }
                    }
                }
            }
        }
    }

    /** Builds the range of the selected skill and drives the AI's skill step. */
    private void prepareSkillRange() {
        if (attackable == null) {
            attackable = new boolean[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    attackable[x][y] = false;
                }
            }
            // The range spreads from the unit's own cell by getSkillRange of the selected skill.
            markConnectedTiles(attackable, activeUnit.gridX, activeUnit.gridY, activeUnit.getSkillRange(selectedSkill));
        }
        // On the AI turn the target picked by findBestMove is confirmed at aiTimer 15, ten
        // countdown frames after the move was confirmed.
        if (battleState == 5 && aiTimer == 15) {
            handleTargetKey(5);
        }
    }

    /** Draws the four arrows around the current unit, the one it faces moving outwards. */
    private void drawArrowMarkers(Graphics graphics) {
        // Positions are in map coordinates. render translates before calling this method.
        int x = activeUnit.posX;
        // getFrameHeight raises the arrows by the unit's lift.
        int y = activeUnit.posY - activeUnit.getFrameHeight();
        // offset is 0 while arrowFrame is 0 or 1 and 1 while it is 2 or 3. The facing arrow
        // therefore steps 4 pixels sideways and 2 vertically on alternate pairs of frames.
        int offset = arrowFrame / 2;
        // Each arrow has a fixed 14 by 11 quadrant around the point: 0 top-right, 1 bottom-left, 2
        // top-left, 3 bottom-right. The arrow for the unit's direction is drawn with the shifted
        // clip.
        if (activeUnit.direction == 1) {
            graphics.setClip(x - 14 - offset * 4, y + offset * 2, 14, 11);
            graphics.drawImage(arrowImages[1], x - offset * 14 - offset * 4 - 14, y + offset * 2, 0);
            graphics.setClip(x, y, 14, 11);
            graphics.drawImage(arrowImages[3], x, y, 0);
            graphics.setClip(x, y - 11, 14, 11);
            graphics.drawImage(arrowImages[0], x, y - 11, 0);
            graphics.setClip(x - 14, y - 11, 14, 11);
            graphics.drawImage(arrowImages[2], x - 14, y - 11, 0);
        }
        if (activeUnit.direction == 0) {
            graphics.setClip(x + offset * 4, y - 11 - offset * 2, 14, 11);
            graphics.drawImage(arrowImages[0], x - offset * 14 + offset * 4, y - 11 - offset * 2, 0);
            graphics.setClip(x - 14, y, 14, 11);
            graphics.drawImage(arrowImages[1], x - 14, y, 0);
            graphics.setClip(x - 14, y - 11, 14, 11);
            graphics.drawImage(arrowImages[2], x - 14, y - 11, 0);
            graphics.setClip(x, y, 14, 11);
            graphics.drawImage(arrowImages[3], x, y, 0);
        }
        if (activeUnit.direction == 2) {
            graphics.setClip(x - 14 - offset * 4, y - 11 - offset * 2, 14, 11);
            graphics.drawImage(arrowImages[2], x - offset * 14 - offset * 4 - 14, y - 11 - offset * 2, 0);
            graphics.setClip(x, y - 11, 14, 11);
            graphics.drawImage(arrowImages[0], x, y - 11, 0);
            graphics.setClip(x - 14, y, 14, 11);
            graphics.drawImage(arrowImages[1], x - 14, y, 0);
            graphics.setClip(x, y, 14, 11);
            graphics.drawImage(arrowImages[3], x, y, 0);
        }
        if (activeUnit.direction == 3) {
            graphics.setClip(x + offset * 4, y + offset * 2, 14, 11);
            graphics.drawImage(arrowImages[3], x - offset * 14 + offset * 4, y + offset * 2, 0);
            graphics.setClip(x, y - 11, 14, 11);
            graphics.drawImage(arrowImages[0], x, y - 11, 0);
            graphics.setClip(x - 14, y, 14, 11);
            graphics.drawImage(arrowImages[1], x - 14, y, 0);
            graphics.setClip(x - 14, y - 11, 14, 11);
            graphics.drawImage(arrowImages[2], x - 14, y - 11, 0);
        }
        arrowFrame++;
        arrowFrame %= 4;
    }

    /** Draws the info panel and the pointer above the pointed unit; on the AI turn it confirms the action. */
    private void drawTargetSelection(Graphics graphics) {
        graphics.setClip(0, 100, 10, 10);
        graphics.setClip(0, 0, 176, 220);
        // Here the info panel is 128 wide and includes the effect box with cursorEffectValue.
        drawInfoPanel(graphics, menuFont, 0, 0, 128, 45, false, true);
        // On the AI turn the action is confirmed when aiTimer is 5 and no pointer is drawn.
        // Otherwise currentUnit must be set.
        if (battleState == 5) {
            if (aiTimer == 5) {
                buildCommands(5);
                return;
            }
        } else {
            // The pointer strip has four frames side by side. animFrame selects one, drawn centred
            // just above currentUnit's sprite top.
            int width = overlayImage.getWidth() / 4;
            int height = overlayImage.getHeight();
            int x = currentUnit.posX;
            int y = currentUnit.posY - currentUnit.getFrameHeight() - height;
            graphics.translate(-offsetX, -offsetY);
            graphics.setClip(x - width / 2, y, width, height);
            graphics.drawImage(overlayImage, x - width / 2 - animFrame * width, y, 0);
            graphics.translate(offsetX, offsetY);
        }
    }

    /** Draws the status panel of the current unit with portrait and stats. */
    private void drawStatusPanel(Graphics graphics) {
        Font font;
        // Line spacing comes from the current font, while menuFont only sizes the panel height.
        int lineHeight = (font = graphics.getFont()).getHeight();
        Image[] portraits = (Image[]) portraitCache.get(String.valueOf(activeUnit.getCategory()));
        int rankWidth;
        // The panel is 7 glyph widths plus 40 wide. Example: a 12-pixel glyph gives 124, so left
        // is (176 - 124) / 2 = 26.
        int width = (rankWidth = font.stringWidth(chineseNumerals[1])) * 7 + 40;
        int height = menuFont.getHeight() * 8 + 30;
        int left = (176 - width) / 2;
        int top = (220 - height) / 2;
        int textX = left + 50;
        int textY = top + 15;
        int portraitX = left + 20;
        int portraitY = textY + 2 * lineHeight;
        // The stat lines start two glyph widths left of the name column because their labels are
        // longer.
        int statsX = textX - rankWidth * 2;
        int portraitCenterX = portraitX + portraits[0].getWidth() / 2;
        drawFrameBorder(graphics, left, top, width, height, 1);
        graphics.setClip(left, top, width, height);
        graphics.setColor(50, 50, 50);
        graphics.drawImage(portraits[0], portraitX, portraitY, 36);
        graphics.drawString("\u7b49\u7ea7", portraitCenterX, textY + lineHeight * 2, 17);
        // getLevelNumber() must be a valid index into chineseNumerals.
        graphics.drawString(chineseNumerals[activeUnit.getLevelNumber()], portraitCenterX, textY + lineHeight * 3, 17);
        graphics.drawString(new StringBuffer().append("\u59d3\u540d:").append(String.valueOf(activeUnit.getTitle())).toString(),
                textX, textY, 20);
        graphics.drawString(new StringBuffer().append("\u751f\u547d\u503c:").append(String.valueOf(activeUnit.getMaxHealth())).toString(),
                textX, textY + lineHeight, 20);
        graphics.drawString(new StringBuffer().append("\u9b54\u6cd5\u503c:").append(String.valueOf(activeUnit.getMaxMana())).toString(),
                textX, textY + lineHeight * 2, 20);
        graphics.drawString(new StringBuffer().append("\u7ecf\u9a8c\u503c:").append(String.valueOf(activeUnit.getXp())).toString(),
                textX, textY + lineHeight * 3, 20);
        graphics.drawString(new StringBuffer().append("\u7269\u7406\u653b\u51fb\u529b:").append(String.valueOf(activeUnit.getAttack()))
                .toString(), statsX, textY + lineHeight * 4, 20);
        graphics.drawString(new StringBuffer().append("\u9b54\u6cd5\u653b\u51fb\u529b:").append(String.valueOf(activeUnit.getMagicAttack()))
                .toString(), statsX, textY + lineHeight * 5, 20);
        graphics.drawString(new StringBuffer().append("\u7269\u7406\u9632\u5fa1\u529b:").append(String.valueOf(activeUnit.getDefense()))
                .toString(), statsX, textY + lineHeight * 6, 20);
        graphics.drawString(new StringBuffer().append("\u9b54\u6cd5\u9632\u5fa1\u529b:").append(String.valueOf(activeUnit.getMagicDefense()))
                .toString(), statsX, textY + lineHeight * 7, 20);
    }


    // Draws a framed panel that grows one step per call until remainingFrames reaches -1.
    public static void showPanel(Graphics graphics, int x, int y, int width, int height, int growthStep, int orientation) {
        panelWidth = width;
        panelHeight = height;
        // Orientation 2 grows the width and 1 grows the height. panelRows is the number of
        // growthStep steps needed to cover the space inside the two borders, rounded up. Example:
        // height 100, border 10, step 5 gives 80 / 5 = 16 steps.
        if (orientation == 2) {
            panelRows = (width - 2 * borderImage.getHeight()) / growthStep;
            if ((width - 2 * borderImage.getHeight()) % growthStep != 0) {
                panelRows++;
            }
        }
        if (orientation == 1) {
            panelRows = (height - 2 * borderImage.getHeight()) / growthStep;
            if ((height - 2 * borderImage.getHeight()) % growthStep != 0) {
                panelRows++;
            }
        }
        // -2, set by startPanelOpening, loads the step count on the first call.
        if (remainingFrames == -2) {
            remainingFrames = panelRows;
        }
        if (remainingFrames == -1) {
            GameCanvas.inputEnabled = true;
        } else {
            if (orientation == 2) {
                // On the first call remainingFrames equals panelRows, so the panel starts at its
                // two borders and grows by growthStep each call until it reaches its full size.
                int value = borderImage.getHeight() * 2 + growthStep * (panelRows - remainingFrames);
                if (panelWidth > value) {
                    panelWidth = value;
                }
            }
            if (orientation == 1) {
                int value = borderImage.getHeight() * 2 + growthStep * (panelRows - remainingFrames);
                if (panelHeight > value) {
                    panelHeight = value;
                }
            }
            // When the count reaches -1 the full panel is drawn, and the next call turns input
            // back on.
            remainingFrames--;
        }
        drawFrameBorder(graphics, x, y, panelWidth, panelHeight, orientation);
    }

    private void drawMenuList(Graphics graphics, Font font, boolean[] enabledMask) {
        Font oldFont = graphics.getFont();
        int oldColor = graphics.getColor();
        graphics.setFont(font);
        int fontHeight = font.getHeight();
        // The panel width comes from the first label's width plus 30.
        int width = font.stringWidth(actionLabels[0]) + 30;
        // The panel opens 5 pixels per call. After startPanelOpening, input stays off until it is
        // fully open.
        showPanel(graphics, 0, 0, width, borderImage.getHeight() * 2 + fontHeight * enabledMask.length, 5, 1);
        int itemY = 0 + borderImage.getHeight() + 1;
        int centerX = 0 + width / 2;
        // Clipping to the current panelHeight reveals the items as the panel grows.
        graphics.setClip(0 + borderImage.getWidth(), 0 + borderImage.getHeight(), panelWidth, panelHeight - 2 * borderImage.getHeight());
        for (int i = 0; i < enabledMask.length; i++) {
            // Disabled options are grey and enabled ones black. The focused option is drawn
            // outlined instead.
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

    private void drawPauseMenu(Graphics graphics) {
        Font font = graphics.getFont();
        // Four rows plus 20 pixels of frame, centred vertically in a 90-pixel-wide box at x 43,
        // whose centre is x 88.
        int totalHeight = font.getHeight() * 4 + 20;
        int y = (220 - totalHeight) / 2;
        drawFrameBorder(graphics, 43, y, 90, totalHeight, 1);
        graphics.setClip(43, y, 90, totalHeight);
        graphics.setColor(0, 0, 0);
        int innerX = (176 - font.stringWidth(mainMenuItems[0])) / 2 - 15;
        int width = GameCanvas.selectLeftImage.getWidth();
        // The selection image holds four frames stacked vertically. animFrame picks which one
        // shows through the one-frame clip.
        int cursorFrameHeight = GameCanvas.selectLeftImage.getHeight() / 4;
        for (int i = 0; i < mainMenuItems.length; i++) {
            font.stringWidth(mainMenuItems[0]);
            // The focused row gets selectRightImage at innerX and the mirrored selectLeftImage at
            // the same distance from the right edge.
            if (i == focusedMainIndex) {
                graphics.setClip(innerX, y + 12 + font.getHeight() * i, width, cursorFrameHeight);
                graphics.drawImage(GameCanvas.selectRightImage, innerX, y + 12 + font.getHeight() * i - animFrame * cursorFrameHeight, 0);
                graphics.setClip(176 - innerX - width, y + 12 + font.getHeight() * i, width, cursorFrameHeight);
                graphics.drawImage(GameCanvas.selectLeftImage, 176 - innerX - width, y + 12 + font.getHeight() * i - animFrame * cursorFrameHeight, 0);
            }
            graphics.setClip(43, y, 90, totalHeight);
            graphics.drawString(mainMenuItems[i], 88, y + 10 + font.getHeight() * i, 17);
        }
    }

    private Vector collectUnits(boolean enemies) {
        Vector vector = new Vector<>();
        for (int i = 0; i < this.pieces.size(); i++) {
            Player2 player = (Player2) this.pieces.elementAt(i);
            // From the AI's side, team 0, team 1 are the opponents. findBestMove therefore passes
            // true to get the heroes and false to get its own team.
            if (enemies ? player.team == 1 : player.team == 0) {
                vector.addElement(player);
            }
        }
        // null is returned instead of an empty vector, so callers must test for null. Team 1 is
        // collected for enemies and team 0 otherwise.
        if (vector.size() == 0) {
            return null;
        }
        return vector;
    }

    private void removeDeadFromUnitsById() {
        // Removes units at 0 health from unitsById only. pieces and boardLayout keep them until
        // removeDeadUnits and rebuildGrid run.
        Enumeration values = this.unitsById.elements();
        while (values.hasMoreElements()) {
            Player2 player = (Player2) values.nextElement();
            if (player.health == 0) {
                this.unitsById.remove(String.valueOf(player.index));
            }
        }
    }

    private void removeDeadUnits() {
        for (int i = 0; i < this.pieces.size(); i++) {
            Player2 player = (Player2) this.pieces.elementAt(i);
            if (player.health == 0) {
                this.pieces.removeElementAt(i);
                // Stepping i back keeps the next unit, which has shifted into slot i, from being
                // skipped.
                i--;
            }
        }
    }

    private void rebuildUnitOrder() {
        // Refills pieces from boardLayout in column-then-row order, the same order registerUnit
        // keeps. Each id is looked up in unitsById.
        this.pieces.removeAllElements();
        for (int layoutCol = 0; layoutCol < this.boardLayout.length; layoutCol++) {
            for (int layoutRow = 0; layoutRow < this.boardLayout[0].length; layoutRow++) {
                if (this.boardLayout[layoutCol][layoutRow] != -1) {
                    this.pieces.addElement(this.unitsById.get(String.valueOf(this.boardLayout[layoutCol][layoutRow])));
                }
            }
        }
    }

    // Moves queued units backwards or forwards in the draw order so that the list stays sorted by
    // grid position.
    private void insertSorted(Player2 unit) {
        this.resortDirections.addElement(new int[]{unit.getDirectionSign()});
        this.resortUnits.addElement(unit);
        // Every queued unit is processed again, including those queued earlier in the same frame.
        for (int i = 0; i < this.resortDirections.size(); i++) {
            int[] step = (int[]) this.resortDirections.elementAt(i);
            Player2 player = (Player2) this.resortUnits.elementAt(i);
            int index = this.pieces.indexOf(player);
            // Direction -1 walks backward to the first earlier unit that sorts before this one
            // (smaller gridX, or equal gridX and smaller gridY). The unit moves just after it, or
            // to the front when there is none.
            if (step[0] == -1) {
                if (index == 0) {
                    continue;
                }
                boolean placed = false;
                for (int earlierIndex = index - 1; earlierIndex >= 0; earlierIndex--) {
                    Player2 earlierUnit = (Player2) this.pieces.elementAt(earlierIndex);
                    if (player.gridX > earlierUnit.gridX) {
                        if (earlierIndex != index - 1) {
                            this.pieces.removeElement(player);
                            this.pieces.insertElementAt(player, earlierIndex + 1);
                        }
                        placed = true;
                        break;
                    }
                    if (player.gridX == earlierUnit.gridX && player.gridY > earlierUnit.gridY) {
                        if (earlierIndex != index - 1) {
                            this.pieces.removeElement(player);
                            this.pieces.insertElementAt(player, earlierIndex + 1);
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
            // Direction 1 mirrors this: it walks forward to the first later unit that sorts after
            // this one and moves the unit just before it, or to the end. Any other sign leaves the
            // unit in place.
            if (step[0] == 1 && index != this.pieces.size()) {
                boolean placed = false;
                for (int laterIndex = index + 1; laterIndex < this.pieces.size(); laterIndex++) {
                    Player2 laterUnit = (Player2) this.pieces.elementAt(laterIndex);
                    if (player.gridX < laterUnit.gridX) {
                        if (laterIndex != index + 1) {
                            this.pieces.removeElement(player);
                            this.pieces.insertElementAt(player, laterIndex - 1);
                        }
                        placed = true;
                        break;
                    }
                    if (player.gridX == laterUnit.gridX && player.gridY < laterUnit.gridY) {
                        if (laterIndex != index + 1) {
                            this.pieces.removeElement(player);
                            this.pieces.insertElementAt(player, laterIndex - 1);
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
        // The grid is cleared to -1 first, so cells of removed units end up empty.
        for (int gridCol = 0; gridCol < this.boardLayout.length; gridCol++) {
            for (int gridRow = 0; gridRow < this.boardLayout[0].length; gridRow++) {
                this.boardLayout[gridCol][gridRow] = -1;
            }
        }
        Enumeration values = this.unitsById.elements();
        while (values.hasMoreElements()) {
            Player2 player = (Player2) values.nextElement();
            // Every unit left in unitsById is written to its cell, including any at 0 health not
            // yet removed. When two units share a cell, the one enumerated last wins.
            this.boardLayout[player.gridX][player.gridY] = player.index;
        }
    }

    // Copies the terrain passability and blocks every tile held by a unit of the other side.
    private void updateReachability(Player2 unit) {
        // A fresh array is made so that walkableTerrain stays as loaded. true means passable. With
        // a null unit only the terrain applies.
        passableCells = new boolean[this.mapWidth][this.mapHeight];
        for (int blockCol = 0; blockCol < this.mapWidth; blockCol++) {
            for (int blockRow = 0; blockRow < this.mapHeight; blockRow++) {
                passableCells[blockCol][blockRow] = walkableTerrain[blockCol][blockRow];
            }
        }
        for (int pieceIndex = 0; pieceIndex < this.pieces.size(); pieceIndex++) {
            Player2 player = (Player2) this.pieces.elementAt(pieceIndex);
            // Units of the same team do not block, so a unit may path through allies. isCursorFree
            // keeps it from ending its move on one.
            if (unit != null && unit.team != player.team) {
                passableCells[player.gridX][player.gridY] = false;
            }
        }
    }

    private int emitPathEvents(Player2 unit, int targetX, int targetY) {
        int startX = unit.gridX;
        int startY = unit.gridY;
        // The path runs from the unit's cell to the target as {x, y, direction} entries, one per
        // tile entered.
        Vector pathEvents = computePath(startX, startY, targetX, targetY);
        int prevX = startX;
        int prevY = startY;
        for (int i = 0; i < pathEvents.size(); i++) {
            int[] step = (int[]) pathEvents.elementAt(i);
            // Each step compares the height of the tile entered with the previous one: a level
            // step plays code 4, a lower tile code 24 and a higher tile code 20, each with the
            // step's direction.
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
    private void collectPathSteps(Vector path, int[][] pathGrid, int distance, int[] current, boolean firstStep, int[] start) {
        // When findPath returned distance 0, the destination is next to the unit and this block is
        // skipped. Otherwise the first entry steps onto the flood tile that findPath returned.
        if (firstStep && distance != 0) {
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
        // Scans row by row for a tile with the current distance label next to the current tile.
        // The first match in that order wins a tie, and recursion continues down to distance 0,
        // the destination.
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                if (pathGrid[col][row] == distance) {
                    int dx = col - current[0];
                    int dy = row - current[1];
                    // Directions are 3 when the column grows, 2 when it shrinks, 1 when the row
                    // grows and 0 when it shrinks.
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

    // Breadth-first flood from the start tile; returns {distance, x, y} of the tile next to the
    // target.
    private int[] findPath(int[][] pathGrid, int startX, int startY, int targetX, int targetY) {
        if (startX == targetX && startY == targetY) {
            return null;
        }
        // The flood starts from the first pair of coordinates, which computePath sets to the move
        // destination, with label 0. Each pass over the whole map labels the open neighbours of
        // the current level with level + 1.
        pathGrid[startX][startY] = 0;
        int level = 0;
        while (true) {
            for (int col = 0; col < this.mapWidth; col++) {
                for (int row = 0; row < this.mapHeight; row++) {
                    if (pathGrid[col][row] == level) {
                        // A neighbour joins when passableCells allows it, the height step is at
                        // most layerHeight and it holds no label lower than level + 1.
                        if (col > 0 && passableCells[col - 1][row] && Math.abs(this.heightMap[col - 1][row] - this.heightMap[col][row]) <= this.layerHeight && pathGrid[col - 1][row] > level + 1) {
                            int dx = targetX - (col - 1);
                            int dy = targetY - row;
                            // When the neighbour is the target itself, the current tile is
                            // returned with the current level.
                            if (Math.abs(dx) + Math.abs(dy) == 0) {
                                return new int[]{level, col, row};
                            }
                            pathGrid[col - 1][row] = level + 1;
                            // The target tile's own passableCells entry is never checked here, only
                            // its height against the neighbour. This lets the unit's own tile end
                            // the search.
                            if (Math.abs(dx) + Math.abs(dy) == 1 && Math.abs(this.heightMap[col - 1][row] - this.heightMap[targetX][targetY]) <= this.layerHeight) {
                                return new int[]{level + 1, col - 1, row};
                            }
                        }
                        if (col < this.mapWidth - 1 && passableCells[col + 1][row] && Math.abs(this.heightMap[col + 1][row] - this.heightMap[col][row]) <= this.layerHeight && pathGrid[col + 1][row] > level + 1) {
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
                        if (row > 0 && passableCells[col][row - 1] && Math.abs(this.heightMap[col][row - 1] - this.heightMap[col][row]) <= this.layerHeight && pathGrid[col][row - 1] > level + 1) {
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
                        if (row < this.mapHeight - 1 && passableCells[col][row + 1] && Math.abs(this.heightMap[col][row + 1] - this.heightMap[col][row]) <= this.layerHeight && pathGrid[col][row + 1] > level + 1) {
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
        // Every cell starts at 100, which findPath reads as unlabelled, so labels stop below 100.
        int[][] pathGrid = new int[this.mapWidth][this.mapHeight];
        for (int pathCol = 0; pathCol < this.mapWidth; pathCol++) {
            for (int pathRow = 0; pathRow < this.mapHeight; pathRow++) {
                pathGrid[pathCol][pathRow] = 100;
            }
        }
        // The ends are swapped, so the flood grows from the destination toward the unit.
        int[] found = findPath(pathGrid, toX, toY, fromX, fromY);
        if (found == null) {
            return vector;
        }
        current[0] = fromX;
        current[1] = fromY;
        // Example on open flat ground, unit at (2,2) moving to (4,2): findPath returns {1, 3, 2},
        // so the first entry is {3, 2, 3}, then the tile labelled 0 next to it gives {4, 2, 3}.
        collectPathSteps(vector, pathGrid, found[0], current, true, new int[]{found[1], found[2]});
        for (int pathCol = 0; pathCol < vector.size(); pathCol++) {
            vector.elementAt(pathCol);
        }
        return vector;
    }

    private void drawCredits(Graphics g) {
        // endScreenTimer doubles as the start flag and must be 0 on entry. Because page 0 is always
        // read, at least one credits string is needed.
        if (this.endScreenTimer == 0) {
            this.endScreenTimer = 120 * GameCanvas.creditPages.length;
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 220);
        g.setFont(menuFont);
        if (this.creditLines == null) {
            this.creditLines = new Vector[GameCanvas.creditPages.length];
            for (int i = 0; i < GameCanvas.creditPages.length; i++) {
                // Each page is wrapped to 140 pixels, splitting on "\n".
                this.creditLines[i] = GameCanvas.wrapText(GameCanvas.creditPages[i], GameCanvas.font, 140, "\n");
            }
        }
        // endScreenTimer counts down 120 frames per page. With 3 pages it starts at 360; at 250 the
        // page is (360-250)/120 = 0 and the remainder is 10. The last frame, at 1, gives page
        // n-1, so the index stays in range.
        int page = (120 * GameCanvas.creditPages.length - this.endScreenTimer) / 120;
        int top = (220 - this.creditLines[page].size() * menuFont.getHeight()) / 2;
        int remainder = this.endScreenTimer % 120;
        for (int lineIndex = 0; lineIndex < this.creditLines[page].size(); lineIndex++) {
            // Each page fades in over 30 frames and fades out over the last 30
            if (remainder <= 30) {
                // Worked values: remainder 119 gives grey 5, 90 gives 150, 89 to 31 are white, and
                // 30 down to 1 fade from 150 to 5.
                g.setColor(remainder * 5, remainder * 5, remainder * 5);
            } else if (remainder >= 90) {
                g.setColor((120 - remainder) * 5, (120 - remainder) * 5, (120 - remainder) * 5);
            } else {
                g.setColor(255, 255, 255);
            }
            g.drawString((String) this.creditLines[page].elementAt(lineIndex), 88, top + menuFont.getHeight() * lineIndex, 17);
        }
        this.endScreenTimer--;
        if (this.endScreenTimer == 0) {
            // Key 5 sent to handleExitKey leaves for the start screen and clears heroDataByKey, as
            // the quit dialog does.
            handleExitKey(5);
        }
    }

    private void advanceStage() {
        if (GameCanvas.level != 8) {
            GameCanvas.level++;
            // The old state is passed before GameCanvas.state is overwritten. Level 8 is the last
            // stage, after which battleState switches to 8 instead.
            GameMidlet.screen.changeScreen(GameCanvas.loading, GameCanvas.state, GameCanvas.level);
            GameCanvas.state = GameCanvas.loading;
            GameCanvas.loadProgress = 0;
            GameCanvas.saveRequested = true;
        } else {
            this.battleState = 8;
        }
    }

    private void drawVictory(Graphics g) {
        if (this.endScreenTimer == 0) {
            // endScreenTimer must be 0 on entry. The sound starts once on the first of 60 frames.
            this.endScreenTimer = 60;
            GameCanvas.playSound(3, false);
        }
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.victoryImage, 88, 110, 3);
        this.endScreenTimer--;
        if (this.endScreenTimer == 0) {
            this.victoryScriptPending = true;
            // When the victory script stream ends, advanceScript sees battleState 9 and returns to
            // levelPlay, where render case 9 calls advanceStage.
            this.battleState = 9;
        }
    }

    private void drawDefeat(Graphics g) {
        if (this.defeatTimer == 0) {
            this.defeatTimer = 60;
        }
        // Music is stopped on every one of the 60 frames. Clearing the static heroDataByKey after
        // the switch drops the heroes' data that later battles would reuse.
        GameCanvas.stopMusic();
        g.setClip(0, 0, 176, 220);
        g.drawImage(this.defeatImage, 88, 110, 3);
        this.defeatTimer--;
        if (this.defeatTimer == 0) {
            // The defeat screen leads back to the start screen with level argument 0.
            GameMidlet.screen.changeScreen(GameCanvas.gameStart, GameCanvas.state, 0);
            heroDataByKey.clear();
        }
    }


    private void drawInfoPanel(Graphics g, Font f, int x, int y, int w, int h, boolean bgOpaque, boolean showEffect) {
        // Nothing is drawn before the board exists or while the cursor cell is empty.
        if (boardLayout == null) {
            return;
        }
        int unitId;
        if ((unitId = boardLayout[cursorCol][cursorRow]) == -1) {
            return;
        }
        Player2 unit = (Player2) unitsById.get(String.valueOf(unitId));
        // The panel is placed from the bottom of the screen. Its top is 220 - y - h, so with y 0
        // and h 45 it starts at 175.
        drawUnitPanel(g, x, 220 - y - h, w, h, unit, false);
        Font oldFont = g.getFont();
        g.setFont(f);
        // The health bar sits 22 pixels below the panel top and the mana bar 36.
        int[] barOffsets = {22, 36};
        g.setClip(x, 220 - y - h, w, h);
        g.setClip(0, 0, 176, 220);
        int barX = x + 50;
        int[] barY = new int[]{220 - y - h + barOffsets[0], 220 - y - h + barOffsets[1]};
        g.setClip(barX, barY[0], barImage.getWidth(), 4);
        g.drawImage(barImage, barX, -8 + barY[0], 0);
        // The fill width is barWidth * value / max in integer math. A 60-pixel bar with 30 of 120
        // health fills 15 pixels.
        g.setClip(barX, barY[0], barImage.getWidth() * unit.health / unit.getMaxHealth(), 4);
        g.drawImage(barImage, barX, -4 + barY[0], 0);
        g.setClip(barX, barY[1], barImage.getWidth(), 4);
        g.drawImage(barImage, barX, -8 + barY[1], 0);
        g.setClip(barX, barY[1], barImage.getWidth() * unit.mana / unit.getMaxMana(), 4);
        g.drawImage(barImage, barX, barY[1], 0);
        g.setClip(x, 220 - y - h, w, h);
        g.drawImage(hpLabelImage, barX - 2, barY[0] + 4, 40);
        g.drawImage(mpLabelImage, barX - 2, barY[1] + 4, 40);
        int centerX = barX + barImage.getWidth() / 2;
        int[] textY = new int[]{barY[0] - 7, barY[1] - 7};
        g.drawImage(separatorImage, centerX, barY[0], 33);
        g.drawImage(separatorImage, centerX, barY[1], 33);
        // The current value is right-aligned against the separator at 5 pixels per digit: 7 starts
        // at centerX - 9, 57 at centerX - 14 and 157 at centerX - 19. The maximum starts 4 pixels
        // right of centre.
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
        GameCanvas.drawNumber(g, unit.getMaxHealth(), 0, centerX + 4, textY[0], 0);
        GameCanvas.drawNumber(g, unit.getMaxMana(), 0, centerX + 4, textY[1], 0);
        // The effect box is a 24 by 24 square at x + 94 that holds an icon and the predicted
        // value.
        if (showEffect) {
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
            // Negative directions show the left arrow and the absolute value in the second number
            // style
            if (cursorEffectValue < 0) {
                // A negative cursorEffectValue is damage, shown with the damage icon and style 2
                // as its magnitude. Zero or more uses the heal icon and style 1.
                g.drawImage(damageIconImage, x + arrowPos[0], (220 - y - h) + arrowPos[1], 17);
                value = -cursorEffectValue;
                style = 2;
            } else {
                g.drawImage(healIconImage, x + arrowPos[0], (220 - y - h) + arrowPos[1], 17);
                value = cursorEffectValue;
                style = 1;
            }
            GameCanvas.drawNumber(g, value, style, x + numberPos[0], (220 - y - h) + numberPos[1], 2);
        }
        g.setFont(oldFont);
    }

    // Draws the black outline edges of a wall tile; shape selects which edges are drawn
    private void drawWallSegment(Graphics g, int screenX, int screenY, int shape) {
        // rise is layerHeight, and (screenX, screenY) is the tile's bottom-left anchor. The
        // verticals run from rise to 2 * rise + 1 above it, and the two top edges meet at 3 * rise
        // above it, half a tile in.
        g.setColor(0, 0, 0);
        int rise = layerHeight;
        int half = tileWidth / 2;
        switch (shape) {
            // The basic codes are 1 left vertical, 2 upper-left top edge, 3 upper-right top edge
            // and 7 right vertical. Codes 4, 5, 6, 8, 9, 10 and 11 draw combinations of these, as
            // encodeTileEdges assigns them.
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

    private void drawCellHighlight(Graphics g, Marker cell) {
        // Draws a range frame on a marker's own cell when that cell is in the current range, so
        // the range still shows where tiles are redrawn over it. cursorStyle selects the sheet row
        // here, and the caller's clip is saved and restored.
        if (attackable != null && GameCanvas.state == GameCanvas.levelPlay && actionType == 3 && !actionConfirmed && attackable[cell.mapX][cell.mapY]) {
            int cellX = cellScreenX[cell.mapX][cell.mapY] + 0;
            int cellY = cellScreenY[cell.mapX][cell.mapY] + -16;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // cellCursorImage is a sheet of 28 x 13 frames: the column is cursorFrameCounter % 3
            // and the row is the highlight level.
            g.setClip(cellX, cellY, 28, 13);
            g.drawImage(cellCursorImage, cellX - cursorFrameCounter % 3 * 28, cellY - cursorStyle * 13, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (reachable != null && GameCanvas.state == GameCanvas.levelPlay && actionType == ACTION_MOVE && !moveConfirmed && reachable[cell.mapX][cell.mapY]) {
            int cellX = cellScreenX[cell.mapX][cell.mapY] + 0;
            int cellY = cellScreenY[cell.mapX][cell.mapY] + -16;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(cellX, cellY, 28, 13);
            g.drawImage(cellCursorImage, cellX - cursorFrameCounter % 3 * 28, cellY - cursorStyle * 13, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void drawCellObjects(Graphics g, Player2 actor) {
        Marker marker;
        // While a unit moves between cells, otherGridX and otherGridY name the cell it left. Tiles
        // covering that cell are redrawn too, except those belonging to the unit's new cell, which
        // the second loop draws.
        if (actor.otherGridX != -1 && actor.otherGridY != -1 && occluders[actor.otherGridX][actor.otherGridY] != null) {
            int index;
            for (index = 0; index < (occluders[actor.otherGridX][actor.otherGridY]).size(); ++index) {
                if (isAnimatedTile((marker = (Marker) occluders[actor.otherGridX][actor.otherGridY].elementAt(index)).typeId)) {
                    Image[] frames = (Image[]) imageFrames.get(String.valueOf(marker.typeId));
                    g.drawImage(frames[animTick % frames.length], marker.screenX, marker.screenY, 36);
                } else if (marker.mapX != actor.gridX || marker.mapY != actor.gridY) {
                    g.drawImage((Image) tileImages.get(String.valueOf(marker.typeId)), marker.screenX, marker.screenY, 36);
                    drawWallSegment(g, marker.screenX, marker.screenY, marker.shape);
                }
            }
        }
        // The cell's covering tiles are drawn after the unit so they stay in front of it, and each
        // is then checked for a range highlight.
        if (occluders[actor.gridX][actor.gridY] == null) {
            return;
        }
        int index;
        for (index = 0; index < (occluders[actor.gridX][actor.gridY]).size(); ++index) {
            if (isAnimatedTile((marker = (Marker) occluders[actor.gridX][actor.gridY].elementAt(index)).typeId)) {
                Image[] frames = (Image[]) imageFrames.get(String.valueOf(marker.typeId));
                g.drawImage(frames[animTick % frames.length], marker.screenX, marker.screenY, 36);
                continue;
            }
            g.drawImage((Image) tileImages.get(String.valueOf(marker.typeId)), marker.screenX, marker.screenY, 36);
            drawWallSegment(g, marker.screenX, marker.screenY, marker.shape);
            drawCellHighlight(g, marker);
        }
    }

    private void drawBoard(Graphics g) {
        int col;
        boolean unitVisible;
        Player2 unit = null;
        boolean cursorDrawn = false;
        boolean moveRange = false;
        boolean attackRange = false;
        // Move range shows for actionType 1 unless moveConfirmed is set; attack range shows for
        // actionType 2 unless actionConfirmed is set.
        switch (actionType) {
            case ACTION_MOVE: {
                if (!moveConfirmed) {
                    moveRange = true;
                }
                break;
            }
            case ACTION_ATTACK: {
                if (!actionConfirmed) {
                    attackRange = true;
                }
                break;
            }
        }
        // Cells are visited column by column. Each cell's range markers, cursor and unit are drawn
        // in turn, so later cells overdraw earlier ones.
        for (col = 0; col < mapWidth; ++col) {
            for (int row = 0; row < mapHeight; ++row) {
                unitVisible = false;
                if (boardLayout[col][row] != -1) {
                    unit = (Player2) unitsById.get(String.valueOf(boardLayout[col][row]));
                    // Only units whose frame rectangle meets the view are painted, with the clip
                    // set to their frame in screen coordinates.
                    if (rectsOverlap(new int[]{offsetX, offsetY, 176, 220}, unit.getFrameBounds())) {
                        int[] bounds = unit.getFrameBounds();
                        g.setClip(bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3]);
                        g.setColor(0, 0, 255);
                        unitVisible = true;
                    }
                }
                if (moveRange && reachable[col][row]) {
                    g.translate(-offsetX, -offsetY);
                    drawCellMarker(g, col, row, 0);
                    g.translate(offsetX, offsetY);
                }
                if (attackRange && attackable[col][row]) {
                    g.translate(-offsetX, -offsetY);
                    drawCellMarker(g, col, row, 1);
                    g.translate(offsetX, offsetY);
                }
                if (skillAreaShown && skillArea != null && skillArea[col][row]) {
                    g.translate(-offsetX, -offsetY);
                    drawCellMarker(g, col, row, 2);
                    g.translate(offsetX, offsetY);
                }
                // cursorDrawn limits the cursor to one draw per frame.
                if (!cursorDrawn && col == cursorCol && row == cursorRow) {
                    g.translate(-offsetX, -offsetY);
                    drawCellMarker(g, cursorCol, cursorRow, cursorStyle);
                    g.translate(offsetX, offsetY);
                    cursorDrawn = true;
                }
                if (unitVisible) {
                    unit.paint(g, -offsetX, -offsetY);
                    g.translate(-offsetX, -offsetY);
                    drawCellObjects(g, unit);
                    g.translate(offsetX, offsetY);
                    // advanceFrame runs only for units painted this frame. drawPieces, by
                    // contrast, advances every unit.
                    unit.advanceFrame();
                }
            }
        }
        // Cycles 0 to 8. Since 9 is a multiple of 3, the frame column cursorFrameCounter % 3 keeps
        // advancing without a jump at the wrap.
        ++cursorFrameCounter;
        cursorFrameCounter %= 9;
    }

    private void drawPieces(Graphics g) {
        int index;
        Player2 piece;
        int size = pieces.size();
        index = 0;
        // Only the first unit found changing cell this frame is queued for re-sorting, and the
        // scan stops there.
        while (index < size) {
            if ((piece = (Player2) pieces.elementAt(index)).isCellChangeFrame()) {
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
            // Every unit advances its animation, whether visible or not.
            piece.advanceFrame();
            ++index;
        }
    }

    /**
     * Draws the cursor sheet row given by sheetRow on one cell: 0 for move, 1 for attack, 2 for
     * blocked, or cursorStyle for the cursor. It then redraws that cell's markers inside the same
     * 28 x 13 clip so scenery stays on top, and restores the caller's clip at the end.
     */
    private void drawCellMarker(Graphics g, int col, int row, int sheetRow) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int cellX = cellScreenX[col][row] + 0;
        int cellY = cellScreenY[col][row] + -16;
        Marker marker = null;
        g.setClip(cellX, cellY, 28, 13);
        g.drawImage(cellCursorImage, cellX - cursorFrameCounter % 3 * 28, cellY - sheetRow * 13, 0);
        // Covering tiles are redrawn only inside the 28 by 13 clip, so scenery in front of the
        // cell covers the marker and nothing else changes.
        if (occluders[col][row] != null) {
            int index;
            for (index = 0; index < (occluders[col][row]).size(); ++index) {
                marker = (Marker) occluders[col][row].elementAt(index);
                g.drawImage((Image) tileImages.get(String.valueOf(marker.typeId)), marker.screenX, marker.screenY, 36);
                drawWallSegment(g, marker.screenX, marker.screenY, marker.shape);
                drawCellHighlight(g, marker);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Plays a three-frame strip anchored at its bottom centre. talkAnimationStep runs 0 to 14, so
     * each frame (talkAnimationStep / 5) is shown for five calls.
     */
    private void drawTalkIcon(Graphics g, int bottomCenterX, int bottomY) {
        ++talkAnimationStep;
        if (talkAnimationStep == 15) {
            talkAnimationStep = 0;
        }
        int frameWidth = talkImage.getWidth() / 3;
        int frameHeight = talkImage.getHeight();
        g.setClip(bottomCenterX - frameWidth / 2, bottomY - frameHeight, frameWidth, frameHeight);
        // Example: a 48-pixel strip has 16-pixel frames. At talkAnimationStep 10, frame 2 shows,
        // drawn 32 pixels to the left.
        g.drawImage(talkImage, bottomCenterX - frameWidth / 2 - talkAnimationStep / 5 * frameWidth, bottomY - frameHeight, 0);
    }

    /**
     * Mode 2 fills the screen black and mode 3 fills it red. Mode 0 grows squares from
     * transitionStep and mode 1 shrinks them from 16 - transitionStep. Each grid call advances
     * transitionStep by one.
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
        // At transitionStep 4, mode 0 fills a 4 by 4 square at each cell's top-left, and mode 1
        // fills 12 by 12.
        if (mode == 0) {
            width = transitionStep;
            height = transitionStep;
        }
        if (mode == 1) {
            width = 16 - transitionStep;
            height = 16 - transitionStep;
        }
        // Fill a 12 x 14 grid of 16-pixel cells with squares of the current size
        byte column = 0;
        // 12 x 14 cells cover 192 x 224 pixels, enough for the whole 176 x 220 screen. At
        // transitionStep 16, mode 0 covers it fully and mode 1 draws nothing.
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
        ++transitionStep;
    }

    /**
     * Static panel with a filled body and frame lines at fixed insets. Style 1 fills a light color
     * and adds a white top line, and style 2 fills black and adds two lines near the bottom. Any
     * other style fills with the caller's current color. panelImage forms the top-left corner and,
     * mirrored, the top-right.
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
        g.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), Sprite.TRANS_MIRROR, x + w, y, 24);
    }


    private static void drawUnitPanel(Graphics g,
                          int x,
                          int y,
                          int width,
                          int height,
                          Player2 portraitUnit,
                          boolean isSpeaker) {
        // The clip is saved because drawFrameBorder and the portrait clip below both change it. It
        // is restored before returning.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int savedColor = g.getColor();
        
        drawFrameBorder(g, x, y, width, height, 1);

       
        // The portrait is looked up by the unit's category, so every category in use needs an
        // entry. The static initializer provides 0 to 10.
        Image[] portrait = (Image[]) portraitCache.get(String.valueOf(portraitUnit.getCategory()));
        
        int portraitX = x + 12;
        int portraitY = y + 40;
        portrait[0].getWidth();
        
        // A speaker panel moves the portrait 8 pixels right and 4 down and prints the unit's title
        // centred just below the portrait's bottom edge.
        if (isSpeaker) {
            portraitX = x + 20;
            portraitY = y + 44;
            portrait[0].getWidth();
        }
        
        g.setClip(x, y, width, height);
       
        // The portrait is anchored at its bottom-left (36).
        g.drawImage(portrait[0], portraitX, portraitY, 36);
       
        if (isSpeaker) {
            GameCanvas.drawOutlinedString(g, portraitUnit.getTitle(), 255, 255, 255, 102, 51, 255,
                                          portraitX + portrait[0].getWidth() / 2, portraitY + 3, 1 | 16);
        }
              
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
        g.setColor(savedColor);
    }
    
    // Draws a framed panel from the corner image; type 1 is horizontal, anything else vertical.
    private static void drawFrameBorder(Graphics g,
                         int x,
                         int y,
                         int width,
                         int height,
                         int type) {
        int savedColor = g.getColor();
        int cornerWidth = borderImage.getWidth();
        int cornerHeight = borderImage.getHeight();
        
        // The clip is set to the panel and left there on return. Only the color is restored.
        g.setClip(x, y, width, height);
        
        // Type 1 places the corner image unchanged at the top-left, mirrored at the top-right,
        // mirrored and rotated at the bottom-left, and rotated 180 degrees at the bottom-right,
        // each anchored to its own corner.
        if (type == 1) {
            g.drawImage(borderImage, x, y, 20);
            g.drawRegion(borderImage,
                         0,
                         0,
                         borderImage.getWidth(),
                         borderImage.getHeight(),
                         Sprite.TRANS_MIRROR,
                         x + width,
                         y,
                         24);
            g.drawRegion(borderImage,
                         0,
                         0,
                         borderImage.getWidth(),
                         borderImage.getHeight(),
                         Sprite.TRANS_MIRROR_ROT180,
                         x,
                         y + height,
                         36);
            g.drawRegion(borderImage,
                         0,
                         0,
                         borderImage.getWidth(),
                         borderImage.getHeight(),
                         Sprite.TRANS_ROT180,
                         x + width,
                         y + height,
                         40);
            
            // The body fills the full height between the corner columns. The black, orange and
            // brown lines then build bands within 10 pixels of the top and bottom edges and rails
            // 5 to 7 pixels in from each side.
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
            // Other types rotate the same corner image by 90 degrees, so the bands run down the
            // left and right sides instead and corner width and height swap roles in the insets.
            g.drawRegion(borderImage,
                         0,
                         0,
                         borderImage.getWidth(),
                         borderImage.getHeight(),
                         Sprite.TRANS_MIRROR_ROT270,
                         x,
                         y,
                         20);
            g.drawRegion(borderImage,
                         0,
                         0,
                         borderImage.getWidth(),
                         borderImage.getHeight(),
                         Sprite.TRANS_ROT90,
                         x + width,
                         y,
                         24);
            g.drawRegion(borderImage,
                         0,
                         0,
                         borderImage.getWidth(),
                         borderImage.getHeight(),
                         Sprite.TRANS_ROT270,
                         x,
                         y + height,
                         36);
            g.drawRegion(borderImage,
                         0,
                         0,
                         borderImage.getWidth(),
                         borderImage.getHeight(),
                         Sprite.TRANS_MIRROR_ROT90,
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
    
    private void drawSpeechBox(Graphics g, int x, int y, int width, int height) {
        
        // animFrame advances here because render's triggerEvent branch does not advance it.
        this.animFrame++;
        this.animFrame %= 4;
        
        int origX = g.getClipX();
        int origY = g.getClipY();
        int origWidth = g.getClipWidth();
        int origHeight = g.getClipHeight();
        
        // Units are keyed by the decimal string of the id, and speakerId must be present.
        Player2 speaker = (Player2) this.unitsById.get(String.valueOf(this.speakerId));
        
        g.translate(-this.offsetX, -this.offsetY);
        
        // The talk icon floats above the speaker's sprite top, in map coordinates.
        drawTalkIcon(g,
                               speaker.posX,
                               speaker.posY - speaker.getFrameHeight());
       
        g.translate(this.offsetX, this.offsetY);
        
        // The speaker panel layout moves the portrait and adds the unit's title.
        drawUnitPanel(g, x, y, width, height, speaker, true);
        
        g.setColor(0, 0, 0);
        g.setClip(x, y, width, height);
        
        // Three lines of text per dialog page
        for (int line = 0; line < 3; line++) {
            if (!((this.speechPage * 3 + line) >= this.speechLines.size())) {
                g.setColor(0);
                g.drawString((String) this.speechLines.elementAt(this.speechPage * 3 + line),
                                                  x + 55,
                                                  y + 14 + line * menuFont.getHeight(),
                                                  0);
            }
        }
    
        // The indicator image is a strip of four animation frames
        x = this.scrollBarImage.getWidth() / 4;
        y = this.scrollBarImage.getHeight();
        
        // The clip is one frame wide, so only one frame of the strip shows. Shifting the image
        // left by animFrame frame widths selects that frame. Example: a 64-pixel strip has
        // 16-pixel frames, and frame 2 is drawn 32 pixels further left.
        g.setClip(176 - x - 8, 220 - y, x, y);
        g.drawImage(this.scrollBarImage, 176 - x - 8 - this.animFrame * x, 220 - y, 0);
        g.setClip(origX, origY, origWidth, origHeight);
    }

    /**
     * Directions 1 and 2 change cursorRow and directions 3 and 4 change cursorCol. Each move stops
     * at the map edge, and other codes do nothing.
     */
    private void moveCursor(int direction) {
        switch (direction) {
            case 3:
                if (this.cursorCol != 0) {
                    this.cursorCol -= 1;
                }
                break;
            case 4:
                if (this.cursorCol != this.mapWidth - 1) {
                    this.cursorCol += 1;
                }
                break;
            case 1:
                if (this.cursorRow != 0) {
                    this.cursorRow -= 1;
                }
                break;
            case 2:
                if (this.cursorRow != this.mapHeight - 1) {
                    this.cursorRow += 1;
                }
                break;
        }
    }

    /**
     * This centres on cellScreenX and cellScreenY, which include the cell's height.
     * clampCameraToTile projects the tile without height.
     */
    public final void centerView(int canvasWidth, int canvasHeight) {
        int x = this.cellScreenX[this.cursorCol][this.cursorRow];
        int y = this.cellScreenY[this.cursorCol][this.cursorRow];
            
        // Centres the cursor tile, then clamps the camera to 0 .. mapPixelW - canvasWidth.
        // Example: canvasWidth 176, mapPixelW 400, x 350: 350 + 88 > 400, so the camera x
        // becomes 224.
        if (x - canvasWidth / 2 > 0) {
            x = x + canvasWidth / 2 > this.mapPixelW ?
                this.mapPixelW - canvasWidth :
                x - canvasWidth / 2;
        }
        else
        {
            x = 0;
        }
        
        if (y - canvasHeight / 2 > 0) {
            y = y + canvasHeight / 2 > this.mapPixelH ?
                this.mapPixelH - canvasHeight :
                y - canvasHeight / 2;
        }
        else
        {
            y = 0;
        }
        
        this.offsetX = x;
        this.offsetY = y;
    }

    // Scrolls the camera when the cursor gets within 50 pixels of the view's edge.
    private void scrollIntoView(int direction, int canvasWidth, int canvasHeight) {
        int x = this.cellScreenX[this.cursorCol][this.cursorRow];
        int y = this.cellScreenY[this.cursorCol][this.cursorRow];
       
        // On the isometric map, a row step moves the cell up-right (row - 1) or down-left (row +
        // 1) on screen, and a column step moves it up-left (col - 1) or down-right (col + 1). Each
        // case can therefore scroll both axes: 8 pixels vertically and 16 horizontally. The guards
        // use the cursor position after moveCursor.
        switch (direction) {
            case 1:
                if (this.cursorRow != 0) {
                    if (y - this.offsetY < 50 &&
                        this.offsetY != 0) 
                    {
                        this.offsetY = this.offsetY - 8 > 0 ? this.offsetY - 8 : 0;
                    }
                    
                    if (this.offsetX + canvasWidth - x < 50 &&
                        this.offsetX != this.mapPixelW - canvasWidth) 
                    {
                        this.offsetX =
                                this.offsetX + 16 < this.mapPixelW - canvasWidth ?
                                this.offsetX + 16 : this.mapPixelW - canvasWidth;
                    }
                }
                break;
            case 2:
                if (this.cursorRow != this.mapHeight - 1) {
                    if (this.offsetY + canvasHeight - y < 50) {
                        if (this.offsetY !=
                            this.mapPixelH - canvasHeight) 
                        {
                            this.offsetY =
                                    this.offsetY + 8 < this.mapPixelH - canvasHeight ?
                                    this.offsetY + 8 : this.mapPixelH - canvasHeight;
                        }
                    }
                    
                    if (x - this.offsetX < 50 &&
                        this.offsetX != 0) 
                    {
                        this.offsetX = this.offsetX - 16 > 0 ? this.offsetX - 16 : 0;
                    }
                }
                break;
            case 3:
                if (this.cursorCol != 0) {
                    if (y - this.offsetY < 50 &&
                        this.offsetY != 0) 
                    {
                        this.offsetY = this.offsetY - 8 > 0 ? this.offsetY - 8 : 0;
                    }
                    
                    if (x - this.offsetX < 50 &&
                        this.offsetX != 0) 
                    {
                        this.offsetX = this.offsetX - 16 > 0 ? this.offsetX - 16 : 0;
                    }
                }
                break;
            case 4:
                if (this.cursorCol != this.mapWidth - 1) {
                    if (this.offsetY + canvasHeight - y < 50) {
                        if (this.offsetY !=
                            this.mapPixelH - canvasHeight) 
                        {
                            this.offsetY = this.offsetY + 8 < this.mapPixelH - canvasHeight ?
                                                       this.offsetY + 8 : this.mapPixelH -
                                                       canvasHeight;
                        }
                    }
                    
                    if (this.offsetX + canvasWidth - x < 50) {
                        if (this.offsetX !=
                            this.mapPixelW - canvasWidth) 
                        {
                            this.offsetX = this.offsetX + 16 < this.mapPixelW - canvasWidth ?
                                                       this.offsetX + 16 : this.mapPixelW -
                                                       canvasWidth;
                        }
                    }
                }
                break;
        }
    }

    /**
     * The tile tests below are linear scans or hash lookups on the id lists above.
     */
    private static boolean isCoveringTile(int tileIndex) {
        return contains(tileIndex, coveringTileIds);
    }

    private static boolean isAnimatedTile(int tileIndex) {
        return animatedTiles.containsKey(String.valueOf(tileIndex));
    }

    private static boolean isBlockingTile(int tileIndex) {
        return contains(tileIndex, BLOCKING_TILE_IDS);
    }

    private static boolean isSunkenTile(int tileIndex) {
        return contains(tileIndex, sunkenTileIds);
    }

    private static boolean isJoiningTile(int tileIndex) {
        return contains(tileIndex, joiningTileIds);
    }

    private static boolean isOutlinedTile(int tileIndex) {
        return contains(tileIndex, outlinedTileIds);
    }

    /**
     * Linear scan. An empty array, as sunkenTileIds is, gives false.
     */
    private static boolean contains(int target, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (target == array[i])
                return true;
        }
        return false;
    }

    // Picks the tile shape from a 4-bit mask of the given neighbour flags.
    private void encodeTileEdges(int layer,
                   int col,
                   int row,
                   boolean[] edgeFlags) {

        int mask = 0;
        for (int i = 0; i < 4; i++) {
            if (edgeFlags[i]) {
                // edgeFlags[0] sets the highest bit and edgeFlags[3] the lowest. Example: {true,
                // true, false, false} gives 8 + 4 = 12.
                mask |= 1 << 3 - i;
            }
        }

        // Bit 8 maps to the left vertical (1), 4 to the upper-left edge (2), 2 to the upper-right
        // edge (3) and 1 to the right vertical (7). Combined bits map to the code that draws the
        // same lines. Masks 0, 5, 10, 11 and 13 have no case and leave the shape at 0.
        switch (mask) {
            case 8:
                tileShapes[layer][col][row] = 1;
                break;
            case 4:
                tileShapes[layer][col][row] = 2;
                break;
            case 2:
                tileShapes[layer][col][row] = 3;
                break;
            case 12:
                tileShapes[layer][col][row] = 4;
                break;
            case 14:
                tileShapes[layer][col][row] = 5;
                break;
            case 6:
                tileShapes[layer][col][row] = 6;
                break;
            case 1:
                tileShapes[layer][col][row] = 7;
                break;
            case 7:
                tileShapes[layer][col][row] = 9;
                break;
            case 3:
                tileShapes[layer][col][row] = 8;
                break;
            case 9:
                tileShapes[layer][col][row] = 11;
                break;
            case 15:
                tileShapes[layer][col][row] = 10;
                break;
        }
    }

    /**
     * Rebuilds occluders and replaces tileImages with a table that holds only the images the
     * occluders use. Methods that look up other tile ids afterwards, as renderSceneBuffers and
     * updateHeightOffsets do, get null for them, so those methods run first.
     */
    public final void refreshImageCache() {
        Hashtable keptImages = new Hashtable();
        buildOccluders(keptImages);
        tileImages = null;
        tileImages = keptImages;
    }

    // Collects, for each map cell, the taller tiles in front of it that may cover it,
    // and keeps only the tile images those entries need.
    private void buildOccluders(Hashtable usedImages) {

        // A fresh grid is made on each call, so Markers from an earlier build are dropped.
        this.occluders = new Vector[this.mapWidth][this.mapHeight];

        // candidateCols and candidateRows are parallel lists. Entry n of each holds the i and j of
        // the same collected cell as a decimal string.
        Vector candidateCols = new Vector();

        Vector candidateRows = new Vector();

        for (int i = 0; i < this.mapWidth; i++) {
            for (int j = 0; j < this.mapHeight; j++) {
                // (0,0) is skipped. In column 0 a cell is kept only if it is higher than the cell
                // at row - 1. Elsewhere every cell with a row above 0 is kept, and a row-0 cell
                // only if it is higher than the cell at col - 1.
                if (i != 0 || j != 0) {
                    if (i == 0) {
                        if (this.heightMap[i][j] > this.heightMap[i][j - 1]) {
                            candidateCols.addElement(String.valueOf(i));
                            candidateRows.addElement(String.valueOf(j));
                        }
                    }
                    else if (j != 0 || this.heightMap[i][j] > this.heightMap[i - 1][j])
                    {
                        candidateCols.addElement(String.valueOf(i));
                        candidateRows.addElement(String.valueOf(j));
                    }
                }
            }
        }
        
        for (int i = 0; i < candidateCols.size(); i++) {
            // Each layer of a candidate cell is handled on its own, and empty layers (id 0) add
            // nothing.
            for (int j = 0; j < this.layerCount; j++) {

                int tileCol = Integer.parseInt((String) candidateCols.elementAt(i));
                int tileRow =
                        Integer.parseInt((String) candidateRows.elementAt(i));

                if (this.tileIds[j][tileCol][tileRow] != 0) {
                    Image occluderImage = (Image) this.tileImages.get(String.valueOf(this.tileIds[j][tileCol][tileRow]));
                    // tileTop is how far the tile's image reaches above its base, plus the layer
                    // offset. Example: image height 40, tileHeight 16, layerHeight 8, layer 2 gives
                    // 40 - 16 + 16 = 40.
                    int tileTop = occluderImage.getHeight() - this.tileHeight +
                            j * this.layerHeight;

                    if (isSunkenTile(this.tileIds[j][tileCol][tileRow])) {
                        tileTop -= this.layerHeight;
                    }

                    // The layer offset is added again on top of tileTop. In the example above, st =
                    // 2 * 8 + 40 = 56.
                    int st = j * this.layerHeight + tileTop;
                    // With st 56 and tileHeight 16, stMax is (56 + 24 - 1) / 16 = 4, so steps 0 to
                    // 3 are tested.
                    int stMax = (st + this.tileHeight + this.tileHeight / 2 - 1) / this.tileHeight;

                    for (int l = 0; l < stMax; l++) {
                        // tileScreenX and tileScreenY do not depend on l, so every Marker from this
                        // tile carries the tile's own screen position. Example: tileWidth 32,
                        // mapHeight 10, tileCol 3, tileRow 1 gives -16 + 160 + 32 = 176.
                        int tileScreenX =
                                -this.tileWidth / 2 + this.mapHeight * this.tileWidth / 2 +
                                (tileCol - tileRow) * this.tileWidth / 2;
                        int tileScreenY =
                                30 + this.tileHeight + this.layerHeight * (this.layerCount -
                                                            j) + 0 +
                                (tileCol + tileRow) * this.tileHeight / 2;

                        // Step l walks back along the diagonal from the tile, l cells in both col
                        // and row, and tests the three cells behind that point.
                        int behindCol = tileCol - l;
                        int behindRow = tileRow - l;


                        boolean coversPrevRow = false;
                        boolean coversPrevCol = false;
                        boolean coversDiagonal = false;


                        // The index guards keep behindCol - 1 and behindRow - 1 inside the arrays.
                        // A step whose walk leaves the map adds nothing. The side neighbours get a
                        // half-tile allowance that the diagonal neighbour does not.
                        if (behindRow > 0 && behindCol >= 0 &&
                            st - l * this.tileHeight +
                            this.tileHeight / 2 >
                            this.heightMap[behindCol][behindRow - 1]) 
                        {
                            coversPrevRow = true;
                        }

                        if (behindCol > 0 && behindRow >= 0 &&
                            st - l * this.tileHeight +
                            this.tileHeight / 2 >
                            this.heightMap[behindCol - 1][behindRow]) 
                        {
                            coversPrevCol = true;
                        }
                        if (behindRow > 0 && behindCol > 0 &&
                            st - l * this.tileHeight >
                            this.heightMap[behindCol - 1][behindRow - 1]) 
                        {
                            coversDiagonal = true;
                        }

                        // A neighbour gets a Marker only when both the stepped height and tileTop
                        // exceed its height.
                        if (coversPrevRow) {
                            coversPrevRow = false;

                            // A candidate is kept only if tileTop also exceeds that neighbour's
                            // height.
                            if (tileTop > this.heightMap[behindCol][behindRow - 1]) {
                                coversPrevRow = true;
                            }

                            if (coversPrevRow) {
                                String itemID = String.valueOf(this.tileIds[j][tileCol][tileRow]);

                                // usedImages collects each referenced image once, keyed by tile id.
                                if (!usedImages.containsKey(itemID)) {
                                    usedImages.put(itemID,
                                                            this.tileImages.get(itemID));
                                }
                                if (this.occluders[behindCol][behindRow - 1] ==
                                    null) 
                                {
                                    this.occluders[behindCol][behindRow - 1] = new Vector();
                                }
                                this.occluders[behindCol][behindRow -
                                                    1].addElement(new Marker(this.tileShapes[j][tileCol][tileRow],
                                                                             this.tileIds[j][tileCol][tileRow],
                                                                             tileScreenX,
                                                                             tileScreenY,
                                                                             j,
                                                                             tileCol,
                                                                             tileRow));
                            }
                        }

                        if (coversPrevCol) {
                            coversPrevCol = false;

                            if (tileTop > this.heightMap[behindCol - 1][behindRow]) {
                                coversPrevCol = true;
                            }

                            if (coversPrevCol) {
                                String itemID = String.valueOf(this.tileIds[j][tileCol][tileRow]);

                                if (!usedImages.containsKey(itemID)) {
                                    usedImages.put(itemID,
                                                            this.tileImages.get(itemID));
                                }
                                if (this.occluders[behindCol - 1][behindRow] ==
                                    null) 
                                {
                                    this.occluders[behindCol - 1][behindRow] = new Vector();
                                }
                                this.occluders[behindCol -
                                                    1][behindRow].addElement(new Marker(this.tileShapes[j][tileCol][tileRow],
                                                                                  this.tileIds[j][tileCol][tileRow],
                                                                                  tileScreenX,
                                                                                  tileScreenY,
                                                                                  j,
                                                                                  tileCol,
                                                                                  tileRow));
                            }
                        }

                        if (coversDiagonal) {
                            coversDiagonal = false;

                            if (tileTop > this.heightMap[behindCol - 1][behindRow - 1]) {
                                coversDiagonal = true;
                            }

                            if (coversDiagonal) {
                                String itemID = String.valueOf(this.tileIds[j][tileCol][tileRow]);

                                if (!usedImages.containsKey(itemID)) {
                                    usedImages.put(itemID,
                                                            this.tileImages.get(itemID));
                                }
                                if (this.occluders[behindCol - 1][behindRow -
                                                    1] == null) {
                                    this.occluders[behindCol - 1][behindRow -
                                                        1] =
                                            new Vector();
                                }
                                this.occluders[behindCol -
                                                    1][behindRow -
                                                    1].addElement(new Marker(this.tileShapes[j][tileCol][tileRow],
                                                                             this.tileIds[j][tileCol][tileRow],
                                                                             tileScreenX,
                                                                             tileScreenY,
                                                                             j,
                                                                             tileCol,
                                                                             tileRow));
                            }
                        }
                    }
                }
            }
        }
    }


    public final void loadAnimatedTiles() {
        // Loops over columns, layers and rows, adding a drawList entry for each animated tile on
        // any layer. The frames load once per occurrence, and imageFrames keeps the set for each
        // id.
        for (int colIndex = 0; colIndex < this.mapWidth; ++colIndex) {
            for (int layerIdx = 0; layerIdx < this.layerCount; ++layerIdx) {
                for (int rowIdx = 0; rowIdx < this.mapHeight; ++rowIdx) {
                    int frameId = this.tileIds[layerIdx][colIndex][rowIdx];
                    if (frameId == 0 || !BattleScreen.isAnimatedTile(frameId)) continue;
                    // isometric projection of the tile onto the map image
                    int baseX = -(this.tileWidth / 2);
                    int baseY = 30 + this.tileHeight + this.layerHeight * (this.layerCount - layerIdx);
                    int screenX = baseX + this.mapHeight * this.tileWidth / 2 + (colIndex - rowIdx) * this.tileWidth / 2;
                    int screenY = baseY + 0 + (colIndex + rowIdx) * this.tileHeight / 2;
                    int[] frameInfo = (int[])animatedTiles.get(String.valueOf(frameId));
                    // frameInfo[0] is the frame count. Frame 0 is /<id>.png and later frames are
                    // /<id>_<n>.png. animatedTiles needs an entry for every id isAnimatedTile
                    // accepts.
                    Image[] images = new Image[frameInfo[0]];
                    images[0] = GameCanvas.loadImage(new StringBuffer().append("/").append(frameId).append(".png").toString());
                    for (int idx = 1; idx < images.length; ++idx) {
                        images[idx] = GameCanvas.loadImage(new StringBuffer().append("/").append(frameId).append("_").append(idx).append(".png").toString());
                    }
                    this.imageFrames.put(String.valueOf(frameId), images);
                    // Entries use the same projection as renderSceneBuffers, so drawAnimatedTiles
                    // places them over the prerendered map at their anchor.
                    this.drawList.addElement(new int[]{frameId, screenX, screenY});
                }
            }
        }
    }

    public final void renderSceneBuffers() {
        int totalHeight;
        // Example: a 10 by 10 map of 32-pixel tiles gives fullW 320. With 3 layers of 8 pixels, dy
        // is 84, so fullH is 160 + 84 = 244.
        int totalWidth = (this.mapWidth + this.mapHeight) * this.tileWidth / 2;
        int dy = this.layerCount * this.layerHeight + 60;
        int fullW = totalWidth;
        int fullH = totalHeight = fullW / 2 + dy;
        this.mapPixelW = fullW;
        this.mapPixelH = fullH;
        // the map is split into up to four screen-sized buffers
        this.mapBuffers = new Image[4];
        // mapBuffers[0] is always one 176x220 screen, even for smaller maps. mapBuffers[1] covers x
        // >= 176 at full height, mapBuffers[2] covers y >= 220 at full width, and mapBuffers[3]
        // their overlap. With fullH 244, mapBuffers[2] and mapBuffers[3] are 24 pixels tall.
        this.mapBuffers[0] = Image.createImage(176, 220);
        if (fullW > 176) {
            this.mapBuffers[1] = GameCanvas.createImage(fullW - 176, fullH);
        }
        if (fullH > 220) {
            this.mapBuffers[2] = GameCanvas.createImage(fullW, fullH - 220);
        }
        if (fullW > 176 && fullH > 220) {
            this.mapBuffers[3] = GameCanvas.createImage(fullW - 176, fullH - 220);
        }
        // Static, so every instance shares it. It starts all true and is cleared for any cell
        // holding a blocking tile on any layer.
        BattleScreen.walkableTerrain = new boolean[this.mapWidth][this.mapHeight];
        for (int col = 0; col < this.mapWidth; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                BattleScreen.walkableTerrain[col][row] = true;
            }
        }
        Graphics[] bufferGraphics = new Graphics[4];
        int quad = 0;
        while (quad < bufferGraphics.length) {
            if (this.mapBuffers[quad] != null) {
                bufferGraphics[quad] = this.mapBuffers[quad].getGraphics();
                bufferGraphics[quad].setClip(0, 0, this.mapBuffers[quad].getWidth(), this.mapBuffers[quad].getHeight());
                bufferGraphics[quad].setColor(0);
                bufferGraphics[quad].fillRect(0, 0, this.mapBuffers[quad].getWidth(), this.mapBuffers[quad].getHeight());
            }
            ++quad;
        }
        for (int colIndex = 0; colIndex < this.mapWidth; ++colIndex) {
            // GameCanvas.refreshScreen is called once per map column while the tiles are drawn.
            GameCanvas.refreshScreen();
            for (int rowIndex = 0; rowIndex < this.mapHeight; ++rowIndex) {
                // Layers are drawn bottom up within each cell, and cells go in column-major order,
                // so later tiles overdraw earlier ones.
                for (int layerIdx = 0; layerIdx < this.layerCount; ++layerIdx) {
                    int terrainId = this.tileIds[layerIdx][colIndex][rowIndex];
                    if (terrainId == 0) continue;
                    if (BattleScreen.isBlockingTile(terrainId)) {
                        BattleScreen.walkableTerrain[colIndex][rowIndex] = false;
                    }
                    // Animated tiles are not baked into the buffers; loadAnimatedTiles
                    // puts them on drawList instead.
                    if (BattleScreen.isAnimatedTile(terrainId)) continue;
                    Image tileImage = (Image)this.tileImages.get(String.valueOf(terrainId));
                    int bx = -(this.tileWidth / 2);
                    int by = 30 + this.tileHeight + this.layerHeight * (this.layerCount - layerIdx);
                    // Example: tileWidth 32 and mapHeight 10 give px = -16 + 160 - 144 = 0 for
                    // cell (0, 9), so the leftmost cell starts at x 0.
                    int px = bx + this.mapHeight * this.tileWidth / 2 + (colIndex - rowIndex) * this.tileWidth / 2;
                    int py = by + 0 + (colIndex + rowIndex) * this.tileHeight / 2;
                    // Each tile is drawn into every buffer shifted by -176 and/or -220, so each
                    // buffer holds its own quadrant and clips whatever falls outside it.
                    bufferGraphics[0].drawImage(tileImage, px, py, 36);
                    drawWallSegment(bufferGraphics[0], px, py, this.tileShapes[layerIdx][colIndex][rowIndex]);
                    if (bufferGraphics[1] != null) {
                        bufferGraphics[1].drawImage(tileImage, px - 176, py, 36);
                        drawWallSegment(bufferGraphics[1], px - 176, py, this.tileShapes[layerIdx][colIndex][rowIndex]);
                    }
                    if (bufferGraphics[2] != null) {
                        bufferGraphics[2].drawImage(tileImage, px, py - 220, 36);
                        drawWallSegment(bufferGraphics[2], px, py - 220, this.tileShapes[layerIdx][colIndex][rowIndex]);
                    }
                    if (bufferGraphics[3] == null) continue;
                    bufferGraphics[3].drawImage(tileImage, px - 176, py - 220, 36);
                    drawWallSegment(bufferGraphics[3], px - 176, py - 220, this.tileShapes[layerIdx][colIndex][rowIndex]);
                }
            }
        }
    }

    /**
     * For every non-empty, non-sunken layer of each cell, adds how far its image rises above
     * tileHeight, so a 24-pixel image on a 16-pixel grid adds 8. It adds to whatever heightMap
     * already holds, and ids with no entry in tileImages are skipped.
     */
    public final void updateHeightOffsets() {
        for (int col = 0; col < this.mapWidth; ++col) {
            for (int row = 0; row < this.mapHeight; ++row) {
                for (int layerIdx = 0; layerIdx < this.layerCount; ++layerIdx) {
                    Image tile = (Image)this.tileImages.get(String.valueOf(this.tileIds[layerIdx][col][row]));
                    if (tile == null || BattleScreen.isSunkenTile(this.tileIds[layerIdx][col][row])) continue;
                    this.heightMap[col][row] += tile.getHeight() - this.tileHeight;
                }
            }
        }
    }

    public final void computeScreenPositions() {
        // Fresh arrays are made on each call, so the positions follow the current heightMap.
        this.cellScreenX = new int[this.mapWidth][this.mapHeight];
        this.cellScreenY = new int[this.mapWidth][this.mapHeight];
        int col = 0;
        while (col < this.mapWidth) {
            int row = 0;
            while (row < this.mapHeight) {
                int baseX = -(this.tileWidth / 2);
                // The y starts from the full layer stack minus the cell's height, and the spawn
                // steps place units from this value. Example: tileHeight 16 and 3 layers of 8 with
                // height 8 at (0,0) give 30 + 16 + 24 - 8 = 62.
                int baseY = 30 + this.tileHeight + this.layerCount * this.layerHeight - this.heightMap[col][row];
                this.cellScreenX[col][row] = baseX + this.mapHeight * this.tileWidth / 2 + (col - row) * this.tileWidth / 2;
                this.cellScreenY[col][row] = baseY + 0 + (col + row) * this.tileHeight / 2;
                ++row;
            }
            ++col;
        }
    }

    public final void updateTileEdges() {
        // Rebuilt from scratch on each call. Layers are walked from the top down, and only outlined
        // tiles get an edge code.
        this.tileShapes = new int[this.layerCount][this.mapWidth][this.mapHeight];
        int layerIdx = this.layerCount - 1;
        while (layerIdx >= 0) {
            int col = 0;
            while (col < this.mapWidth) {
                int row = 0;
                while (row < this.mapHeight) {
                    int terrainId;
                    if ((terrainId = this.tileIds[layerIdx][col][row]) != 0 && isOutlinedTile(terrainId)) {
                        // Faces are indexed 0 left vertical, 1 upper-left edge, 2 upper-right edge
                        // and 3 right vertical, matching the bits that encodeTileEdges builds.
                        boolean[] activeEdges = new boolean[]{false, false, false, false};
                        // which neighbours exist inside the map bounds
                        boolean[] hasNeighbour = new boolean[]{true, true, true, true, true, true, true};
                        // Index meaning for hasNeighbour: 0 is (col, row-1), 1 is (col, row+1), 2
                        // is (col-1, row), 3 is (col-1, row+1), 4 is the layer above, 5 is (col+1,
                        // row), 6 is (col+1, row-1). leftEdgeNeed and rightEdgeNeed are how many of
                        // three side neighbours must be non-joining for that face to be marked, and
                        // each drops to 1 on a border.
                        int leftEdgeNeed = 3;
                        int rightEdgeNeed = 3;
                        if (layerIdx == this.layerCount - 1) {
                            hasNeighbour[4] = false;
                        }
                        if (col == 0) {
                            hasNeighbour[2] = false;
                            hasNeighbour[3] = false;
                            activeEdges[1] = true;
                            leftEdgeNeed = 1;
                        }
                        if (row == 0) {
                            hasNeighbour[0] = false;
                            hasNeighbour[6] = false;
                            activeEdges[2] = true;
                            rightEdgeNeed = 1;
                        }
                        if (col == this.mapWidth - 1) {
                            hasNeighbour[5] = false;
                            hasNeighbour[6] = false;
                            rightEdgeNeed = 1;
                        }
                        if (row == this.mapHeight - 1) {
                            hasNeighbour[1] = false;
                            hasNeighbour[3] = false;
                            leftEdgeNeed = 1;
                        }
                        if (!hasNeighbour[0] && !hasNeighbour[4]) {
                            activeEdges[2] = true;
                        }
                        if (!hasNeighbour[2] && !hasNeighbour[4]) {
                            activeEdges[1] = true;
                        }
                        // The hasNeighbour[4] test short-circuits before tileIds[layerIdx + 1] is
                        // read, which would be out of range on the top layer. This block only adds
                        // faces 1 and 2 when the tile above is not a covering tile.
                        if (!hasNeighbour[4] || hasNeighbour[4] && !BattleScreen.isCoveringTile(this.tileIds[layerIdx + 1][col][row])) {
                            if (hasNeighbour[0] && (this.tileIds[layerIdx][col][row - 1] == 0 || !BattleScreen.isJoiningTile(this.tileIds[layerIdx][col][row - 1]))) {
                                activeEdges[2] = true;
                            }
                            if (hasNeighbour[2] && (this.tileIds[layerIdx][col - 1][row] == 0 || !BattleScreen.isJoiningTile(this.tileIds[layerIdx][col - 1][row]))) {
                                activeEdges[1] = true;
                            }
                        }
                        // The left vertical needs exactly leftEdgeNeed non-joining neighbours
                        // below and to the left: three inside the map, or one on a col-0 or
                        // last-row border.
                        int leftEdgeCount = 0;
                        if (hasNeighbour[1] && !BattleScreen.isJoiningTile(this.tileIds[layerIdx][col][row + 1])) {
                            ++leftEdgeCount;
                        }
                        if (hasNeighbour[2] && !BattleScreen.isJoiningTile(this.tileIds[layerIdx][col - 1][row])) {
                            ++leftEdgeCount;
                        }
                        if (hasNeighbour[3] && !BattleScreen.isJoiningTile(this.tileIds[layerIdx][col - 1][row + 1])) {
                            ++leftEdgeCount;
                        }
                        if (leftEdgeCount == leftEdgeNeed) {
                            activeEdges[0] = true;
                        }
                        // The right vertical counts the row-1, col+1 and diagonal neighbours the
                        // same way against rightEdgeNeed.
                        int rightEdgeCount = 0;
                        if (hasNeighbour[0] && (this.tileIds[layerIdx][col][row - 1] == 0 || !BattleScreen.isJoiningTile(this.tileIds[layerIdx][col][row - 1]))) {
                            ++rightEdgeCount;
                        }
                        if (hasNeighbour[5] && (this.tileIds[layerIdx][col + 1][row] == 0 || !BattleScreen.isJoiningTile(this.tileIds[layerIdx][col + 1][row]))) {
                            ++rightEdgeCount;
                        }
                        if (hasNeighbour[6] && (this.tileIds[layerIdx][col + 1][row - 1] == 0 || !BattleScreen.isJoiningTile(this.tileIds[layerIdx][col + 1][row - 1]))) {
                            ++rightEdgeCount;
                        }
                        if (rightEdgeCount == rightEdgeNeed) {
                            activeEdges[3] = true;
                        }
                        // Example: an interior outlined tile with empty neighbours on all sides
                        // and nothing above gets faces 1 and 2 from the empty neighbours and both
                        // verticals from three of three. That is mask 15, shape 10.
                        this.encodeTileEdges(layerIdx, col, row, activeEdges);
                    }
                    ++row;
                }
                ++col;
            }
            --layerIdx;
        }
    }

    /**
     * Falls back to unit 11 only when no unit is active. The lookup gives null if that id is
     * absent.
     */
    private void ensureActiveUnit() {
        if (this.activeUnit == null) {
            this.activeUnit = (Player2)this.unitsById.get(String.valueOf(11));
        }
    }

    private void handleSelect(int keyCode) {
        switch (keyCode) {
            // Free cursor mode: keys 1 to 4 move the cursor and the camera follows, back recentres
            // on the active unit, and confirm acts on the cell.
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
                // Back first removes units at 0 health from unitsById, then moves the cursor and
                // the camera to the active unit's cell.
                this.removeDeadFromUnitsById();
                this.cursorCol = this.activeUnit.gridX;
                this.cursorRow = this.activeUnit.gridY;
                this.clampCameraToTile(this.cursorCol, this.cursorRow);
                break;
            }
            case 5: {
                Player2 occupant;
                boolean occupied = false;
                // boardLayout holds the unit key for each cell. Only the active unit in team 1
                // opens its option menu; any other occupant makes confirm do nothing.
                if ((occupant = (Player2)this.unitsById.get(String.valueOf(this.boardLayout[this.cursorCol][this.cursorRow]))) != null) {
                    occupied = true;
                    if (occupant.team == 1) {
                        if (this.activeUnit != occupant) {
                            break;
                        }
                        int j = 0;
                        while (j < occupant.flags.length) {
                            if (occupant.flags[j]) {
                                this.focusIndex = j;
                                break;
                            }
                            ++j;
                        }
                        this.battleState = 1;
                        this.actionType = NO_INDEX;
                        // Only stateUndoStack gets an entry here; {0, -2} brings undo back to plain
                        // cursor mode.
                        this.stateUndoStack.addElement(new int[]{0, -2});
                    }
                }
                // On an empty cell, confirm opens the pause menu and pushes an entry onto each of
                // the three undo stacks, so resume or back restores this cursor.
                if (occupied) break;
                this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                this.battleState = 2;
                this.submenuIndex = -1;
                this.focusedMainIndex = 0;
                this.cursorStyle = 0;
                this.unitUndoStack.addElement(this.activeUnit.saveState());
                this.stateUndoStack.addElement(new int[]{0, -2});
                break;
            }
        }
    }

    private void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case 1: {
                // step back to the previous enabled option, wrapping around
                int i = 0;
                while (i < this.activeUnit.flags.length) {
                    this.focusIndex = this.focusIndex == 0 ? this.activeUnit.flags.length - 1 : this.focusIndex - 1;
                    if (this.activeUnit.flags[this.focusIndex]) break;
                    ++i;
                }
                break;
            }
            case 2: {
                // Moves forward to the next enabled option, wrapping around. After flags.length
                // tries with none enabled it is back where it started.
                int tries = 0;
                while (tries < this.activeUnit.flags.length) {
                    this.focusIndex = this.focusIndex == this.activeUnit.flags.length - 1 ? 0 : this.focusIndex + 1;
                    if (this.activeUnit.flags[this.focusIndex]) break;
                    ++tries;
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
                // Leaving the menu drops all three overlays, so the next mode rebuilds the one it
                // needs.
                this.reachable = null;
                this.attackable = null;
                this.skillArea = null;
                this.skillArea = null;
                switch (this.focusIndex) {
                    case 0: {
                        // Params are saved before cursorStyle becomes 2, so undo restores the
                        // earlier flag.
                        this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                        this.actionType = ACTION_MOVE;
                        this.cursorStyle = 2;
                        this.unitUndoStack.addElement(this.activeUnit.saveState());
                        this.stateUndoStack.addElement(new int[]{1, -1});
                        break;
                    }
                    case 1: {
                        // Attack skips the skill list and targets with skill 0.
                        this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                        this.actionType = ACTION_ATTACK;
                        this.cursorStyle = 2;
                        this.unitUndoStack.addElement(this.activeUnit.saveState());
                        this.stateUndoStack.addElement(new int[]{1, -1});
                        this.selectedSkill = 0;
                        this.menuScroll = 0;
                        break;
                    }
                    case 2: {
                        // The skill list opens at its first row.
                        this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                        this.actionType = 3;
                        this.cursorStyle = 2;
                        this.unitUndoStack.addElement(this.activeUnit.saveState());
                        this.stateUndoStack.addElement(new int[]{1, -1});
                        this.selectedSkill = 0;
                        this.menuScroll = 0;
                        break;
                    }
                    case 5: {
                        // The system option opens the pause menu. Its {1, -1} entry lets resume
                        // and back return to this action menu.
                        this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                        this.battleState = 2;
                        this.submenuIndex = -1;
                        this.focusedMainIndex = 0;
                        this.cursorStyle = 0;
                        this.unitUndoStack.addElement(this.activeUnit.saveState());
                        this.stateUndoStack.addElement(new int[]{1, -1});
                        break;
                    }
                    case 4: {
                        // Status shows the panel until back pops {1, -1}.
                        this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                        this.actionType = 4;
                        this.unitUndoStack.addElement(this.activeUnit.saveState());
                        this.stateUndoStack.addElement(new int[]{1, -1});
                        break;
                    }
                    case 3: {
                        // Stay switches to facing selection, and confirm there ends the turn
                        // through resetTurn.
                        this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                        this.actionType = ACTION_STAY;
                        this.unitUndoStack.addElement(this.activeUnit.saveState());
                        this.stateUndoStack.addElement(new int[]{1, -1});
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
                if (this.stateUndoStack.size() > 0) {
                    int[] prev = (int[])this.stateUndoStack.elementAt(this.stateUndoStack.size() - 1);
                    this.battleState = prev[0];
                    this.actionType = prev[1];
                    this.stateUndoStack.removeElementAt(this.stateUndoStack.size() - 1);
                }
                if (this.cursorUndoStack.size() > 0) {
                    int[] undoParams = (int[])this.cursorUndoStack.elementAt(this.cursorUndoStack.size() - 1);
                    this.cursorCol = undoParams[0];
                    this.cursorRow = undoParams[1];
                    this.cursorStyle = undoParams[2];
                    this.focusIndex = undoParams[3];
                    this.cursorUndoStack.removeElementAt(this.cursorUndoStack.size() - 1);
                }
                if (this.unitUndoStack.size() > 0) {
                    this.activeUnit.restore((int[])this.unitUndoStack.elementAt(this.unitUndoStack.size() - 1));
                    this.unitUndoStack.removeElementAt(this.unitUndoStack.size() - 1);
                }
                // Board, unit order and overlays are rebuilt from the restored state, and
                // skillAreaShown is cleared.
                this.clampCameraToTile(this.cursorCol, this.cursorRow);
                this.rebuildGrid();
                this.removeDeadFromUnitsById();
                this.rebuildUnitOrder();
                this.attackable = null;
                this.reachable = null;
                this.skillArea = null;
                this.skillAreaShown = false;
                // skillChosen marks that the last confirm came from handleSkillListKey, which
                // pushed {1, 3} and advanced selectedSkill. Stepping back into actionType 3 takes
                // selectedSkill back to the highlighted row.
                if (!this.skillChosen) break;
                if (this.actionType == 3) {
                    --this.selectedSkill;
                    this.skillChosen = false;
                }
                break;
            }
            default: {
                // Other keys go to the handler for the current actionType. actionType 4, the
                // status panel, accepts only back.
                switch (this.actionType) {
                    case ACTION_ATTACK: {
                        this.handleTargetKey(keyCode);
                        break;
                    }
                    case ACTION_MOVE: {
                        this.handleMoveKey(keyCode);
                        break;
                    }
                    case 3: {
                        this.handleSkillListKey(keyCode);
                        break;
                    }
                    case 4: {
                        break;
                    }
                    case NO_INDEX: {
                        this.handleOptionKey(keyCode);
                        break;
                    }
                    case ACTION_STAY: {
                        this.resetTurn(keyCode);
                        break;
                    }
                    case ACTION_TARGET_CHOSEN: {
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
                // Back returns to the pause menu, and keys 0 to 4 do nothing. drawCredits also
                // calls this with 5 to leave the game.
                this.submenuIndex = -1;
                GameCanvas.pageIndex = 0;
                break;
            }
            case 5: {
                // Confirm leaves for screen 2 and clears the static heroDataByKey that every
                // instance shares.
                GameMidlet.screen.changeScreen(GameCanvas.gameStart, GameCanvas.state, 0);
                heroDataByKey.clear();
            }
        }
    }

    private void handleHelpPageKey(int keyCode) {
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
                // Up and down page within 0 to pageCount - 1, and back closes help and resets the
                // page.
                if (GameCanvas.pageIndex <= 0) break;
                GameCanvas.pageIndex = GameCanvas.pageIndex - 1;
                break;
            }
            case 2: {
                if (GameCanvas.pageIndex >= GameCanvas.pageCount - 1) break;
                GameCanvas.pageIndex = GameCanvas.pageIndex + 1;
                break;
            }
            case 7: {
                this.submenuIndex = -1;
                GameCanvas.pageIndex = 0;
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
                // Left lowers the volume by 20 down to 0. It stops the music on the step from 20
                // to 0 and marks sound off at 0.
                if (GameCanvas.volume <= 0) break;
                if (GameCanvas.volume == 20) {
                    GameCanvas.stopMusic();
                }
                GameCanvas.volume -= 20;
                GameCanvas.soundManager.setVolume(GameCanvas.volume);
                if (GameCanvas.volume != 0) break;
                GameCanvas.soundOn = false;
                break;
            }
            case 4: {
                // Right raises the volume by 20 up to 100 and restarts the music when it goes from
                // 0 to 20.
                if (GameCanvas.volume >= 100) break;
                GameCanvas.volume += 20;
                GameCanvas.soundManager.setVolume(GameCanvas.volume);
                GameCanvas.soundOn = true;
                if (GameCanvas.volume != 20) break;
                GameCanvas.playSoundWithVolume(1, GameCanvas.volume, true);
                break;
            }
            case 7: {
                this.submenuIndex = -1;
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
                // Up and down wrap over the four items.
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
                    // Resume pops the stacks the same way back does. The top unit snapshot is
                    // dropped without being restored.
                    case 0: {
                        if (this.stateUndoStack.size() > 0) {
                            int[] prev = (int[])this.stateUndoStack.elementAt(this.stateUndoStack.size() - 1);
                            this.battleState = prev[0];
                            this.actionType = prev[1];
                            this.stateUndoStack.removeElementAt(this.stateUndoStack.size() - 1);
                        }
                        if (this.cursorUndoStack.size() <= 0) break;
                        int[] resumeParams = (int[])this.cursorUndoStack.elementAt(this.cursorUndoStack.size() - 1);
                        this.cursorCol = resumeParams[0];
                        this.cursorRow = resumeParams[1];
                        this.cursorStyle = resumeParams[2];
                        this.focusIndex = resumeParams[3];
                        this.cursorUndoStack.removeElementAt(this.cursorUndoStack.size() - 1);
                        this.unitUndoStack.removeElementAt(this.unitUndoStack.size() - 1);
                        break;
                    }
                    // Items 1 to 3 open the volume, help and quit subscreens, which render case 2
                    // draws.
                    case 1: {
                        this.submenuIndex = 1;
                        break;
                    }
                    case 2: {
                        this.submenuIndex = 2;
                        break;
                    }
                    case 3: {
                        this.submenuIndex = 3;
                        GameCanvas.resetDialogState();
                    }
                }
                break;
            }
            case 7: {
                if (this.stateUndoStack.size() > 0) {
                    int[] backState = (int[])this.stateUndoStack.elementAt(this.stateUndoStack.size() - 1);
                    this.battleState = backState[0];
                    this.actionType = backState[1];
                    this.stateUndoStack.removeElementAt(this.stateUndoStack.size() - 1);
                }
                if (this.cursorUndoStack.size() <= 0) break;
                int[] backParams = (int[])this.cursorUndoStack.elementAt(this.cursorUndoStack.size() - 1);
                this.cursorCol = backParams[0];
                this.cursorRow = backParams[1];
                this.cursorStyle = backParams[2];
                this.focusIndex = backParams[3];
                this.cursorUndoStack.removeElementAt(this.cursorUndoStack.size() - 1);
                this.unitUndoStack.removeElementAt(this.unitUndoStack.size() - 1);
            }
        }
    }

    private void dispatchPauseMenuKey(int keyCode) {
        // submenuIndex -1 is the pause menu itself, and 1, 2 and 3 are its submenus. Other values
        // ignore the key.
        switch (this.submenuIndex) {
            case -1: {
                this.handlePauseMenuKey(keyCode);
                break;
            }
            case 1: {
                this.handleVolumeKey(keyCode);
                break;
            }
            case 2: {
                this.handleHelpPageKey(keyCode);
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
                // While moveConfirmed is true the cursor and confirm keys are ignored. It is set
                // once a move is confirmed.
                if (this.moveConfirmed) break;
                this.moveCursor(1);
                this.scrollIntoView(1, 176, 220);
                break;
            }
            case 2: {
                if (this.moveConfirmed) break;
                this.moveCursor(2);
                this.scrollIntoView(2, 176, 220);
                break;
            }
            case 3: {
                if (this.moveConfirmed) break;
                this.moveCursor(3);
                this.scrollIntoView(3, 176, 220);
                break;
            }
            case 4: {
                if (this.moveConfirmed) break;
                this.moveCursor(4);
                this.scrollIntoView(4, 176, 220);
                break;
            }
            case 5: {
                // Only attackable and skillArea are cleared here; reachable stays.
                this.attackable = null;
                this.skillArea = null;
                if (this.moveConfirmed) break;
                if (!this.isCursorFree()) break;
                // Rebuilding pieces from boardLayout first syncs the draw order with the grid
                // before the walk starts.
                this.rebuildUnitOrder();
                // In battleState 5 only {5, 1} is pushed. Otherwise the unit snapshot is taken
                // before flags[0] is cleared, so undo restores that flag.
                if (this.battleState == 5) {
                    this.stateUndoStack.addElement(new int[]{5, 1});
                } else {
                    this.unitUndoStack.addElement(this.activeUnit.saveState());
                    this.activeUnit.flags[0] = false;
                    this.stateUndoStack.addElement(new int[]{1, 1});
                    this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                }
                this.animations.removeAllElements();
                // The walk is queued as one 110 record per step, then the effect at the
                // destination. stepPlayAnimation rebuilds boardLayout after each record during
                // playback.
                this.emitPathEvents(this.activeUnit, this.cursorCol, this.cursorRow);
                this.animations.addElement(new int[]{4, this.cursorCol, this.cursorRow, 8, 4});
                this.moveConfirmed = true;
                this.streamFormat = 1;
            }
        }
    }

    private void handleSkillListKey(int keyCode) {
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
                if (this.selectedSkill > 0) {
                    --this.selectedSkill;
                }
                // Three rows are visible, and menuScroll keeps selectedSkill within menuScroll to
                // menuScroll + 2. Moving down to row 5 with menuScroll 2 sets it to 3.
                if (this.selectedSkill >= this.menuScroll) break;
                --this.menuScroll;
                break;
            }
            case 2: {
                // Down stops at the last skill. menuCount comes from drawSkillMenu, which render
                // calls while actionType is 3.
                if (this.selectedSkill < this.menuCount - 1) {
                    ++this.selectedSkill;
                }
                if (this.selectedSkill <= this.menuScroll + 2) break;
                ++this.menuScroll;
                break;
            }
            case 5: {
                // Costs are looked up with selectedSkill + 1. Without enough mana, confirm does
                // nothing.
                if (this.activeUnit.mana < this.activeUnit.getCost(this.selectedSkill + 1)) break;
                this.unitUndoStack.addElement(this.activeUnit.saveState());
                // {1, 3} lets undo return to this list. selectedSkill then equals the value passed
                // to getCost, and undo reverses this through skillChosen.
                this.stateUndoStack.addElement(new int[]{1, 3});
                this.cursorUndoStack.addElement(new int[]{this.cursorCol, this.cursorRow, this.cursorStyle, this.focusIndex});
                this.actionType = ACTION_ATTACK;
                ++this.selectedSkill;
                this.skillChosen = true;
            }
        }
    }


    private void handleTargetKey(int keyCode) {
        int[] action;
        Vector queue;
        switch (keyCode) {
            case 0:
                return;
            case 1:
                if (actionConfirmed) return;
                moveCursor(1);
                scrollIntoView(1, 176, 220);
                return;
            case 2:
                if (actionConfirmed) return;
                moveCursor(2);
                scrollIntoView(2, 176, 220);
                return;
            case 3:
                if (actionConfirmed) return;
                moveCursor(3);
                scrollIntoView(3, 176, 220);
                return;
            case 4:
                if (actionConfirmed) return;
                moveCursor(4);
                scrollIntoView(4, 176, 220);
                return;
            case 5:
                // Confirm is accepted only on a cell that isValidTarget approves. Outside
                // battleState 5, the unit's saved state is queued together with the cursor
                // position, cursorStyle and focusIndex.
                if (actionConfirmed || !isValidTarget()) return;
                if (battleState == 5) {
                    queue = stateUndoStack;
                    action = new int[2];
                    action[0] = 5;
                    action[1] = 2;
                    queue.addElement(action);
                } else {
                    unitUndoStack.addElement(activeUnit.saveState());
                    stateUndoStack.addElement(new int[]{1, 2});
                    queue = cursorUndoStack;
                    action = new int[4];
                    action[0] = cursorCol;
                    action[1] = cursorRow;
                    action[2] = cursorStyle;
                    action[3] = focusIndex;
                    queue.addElement(action);
                }
                actionType = ACTION_TARGET_CHOSEN;
                // currentUnit is taken from the confirmed cell. isValidTarget already required a
                // unit there.
                currentUnit = (Player2) unitsById.get(String.valueOf(boardLayout[cursorCol][cursorRow]));
                skillAreaShown = true;
                return;
            default:
                return;
        }
    }

    private void advanceSpeechPage(int keyCode) {
        switch (keyCode) {
            // Any of keys 1 to 5 or back turns one page, and other codes are ignored. With 3
            // pages, the third press ends the speech.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                speechPage++;
                // Once speechPage reaches speechPageCount, currentCommand becomes -1, so
                // handleEvent stops routing events here.
                if (speechPage == speechPageCount) {
                    stepTimer = -1;
                    currentCommand = NO_INDEX;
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
    private static int computeScore(Player2 attacker, Player2 target, boolean isOffensive, int healthChange) {
        int attackerLevel = attacker.getLevelNumber();
        int delta = target.getLevelNumber() - attackerLevel;
        int i;
        // Offensive scoring uses the level gap, target minus attacker. A gap below 0 gives 10, a
        // gap of 0 to 2 gives 5 * gap + 12, 3 to 4 gives 5 * gap + 10, and above 4 gives 30. A
        // knock-out triples each, so a gap of 1 with a knock-out gives (5 + 12) * 3 = 51.
        if (isOffensive) {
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
            // In the support branch, a gap of 0 or below scores 10 for any nonzero change. Gaps 1
            // to 2 score change * gap / 5 and 3 to 4 score change * gap / 4, at least 10 in both
            // cases; above 4 the change itself counts. Example: +40 at a gap of 2 gives 16.
            if (healthChange != 0) {
                i = 10;
            } else {
                i = 0;
            }
        } else if (delta <= 2) {
            i = ((healthChange * delta) / 5) < 10 ? 10 : (healthChange * delta) / 5;
        } else if (delta <= 4) {
            i = ((healthChange * delta) / 4) < 10 ? 10 : (healthChange * delta) / 4;
        } else {
            i = healthChange;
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
                // skillArea is dropped so the next target selection rebuilds it.
                skillArea = null;
                if (battleState == 5) {
                    stateUndoStack.addElement(new int[]{5, ACTION_TARGET_CHOSEN});
                }
                // Skill types 11 and above are scored with the support branch of computeScore.
                boolean scoreByLevelGap = true;
                int skillTypeId = activeUnit.getTypeId(selectedSkill);
                int effectAnimation = activeUnit.getEffectAnimation(skillTypeId);
                if (skillTypeId >= 11) {
                    scoreByLevelGap = false;
                }
                // Mana is spent on getCost(selectedSkill). The skill list confirm already raised
                // selectedSkill by one, so this is the same cost it checked.
                activeUnit.addMana(-activeUnit.getCost(selectedSkill));
                // Clearing flags 1 and 2 disables attack and skill in the action menu for the rest
                // of the turn. resetTurn sets all six flags again.
                activeUnit.flags[1] = false;
                activeUnit.flags[2] = false;
                // commands is rebuilt for each use. beginPhase copies the first five ints of each
                // record into a format 1 stream, so the sixth int of a 111 record is not played.
                commands.removeAllElements();
                int dx = cursorCol - activeUnit.gridX;
                int dy = cursorRow - activeUnit.gridY;
                int dir = -1;
                boolean rowMatch = true;

                // dx and dy point from the caster to the cursor. When the column change is larger
                // in size the unit turns 2 or 3; otherwise it turns 1 for a row increase and 0 for
                // anything else. Examples: dx -3, dy 1 gives 2, and dx 1, dy -2 gives 0.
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

                if (dx == 0 && dy == 0) {
                    dir = -1;
                    // Casting on the caster's own cell keeps its facing. dir is reset so the
                    // directional block below is skipped.
                    commands.addElement(new int[]{110, activeUnit.index, 28, activeUnit.direction, 1});
                    // currentUnit here is still the target picked in handleTargetKey. The damage
                    // loop below reassigns it, so these reaction commands must be built first.
                    commands.addElement(new int[]{110, -1, effectAnimation, currentUnit.posX, currentUnit.posY});
                    commands.addElement(new int[]{110, -2, 1, 0, 1});
                }
                if (dir != -1) {
                    // Skill types 0 and 1 play a single caster animation, code 8. Higher types
                    // play code 28, then the effect sprite at currentUnit's position, then a
                    // record that hides the sprite.
                    if (skillTypeId < 2) {
                        commands.addElement(new int[]{110, activeUnit.index, 8, dir, 1});
                    } else {
                        commands.addElement(new int[]{110, activeUnit.index, 28, dir, 1});
                        commands.addElement(new int[]{110, -1, effectAnimation, currentUnit.posX, currentUnit.posY});
                        commands.addElement(new int[]{110, -2, 1, 0, 1});
                    }
                }

                for (int i = 0; i < damageList.size(); i++) {
                    int facing;
                    int knockedOut = 0;
                    int[] entry = (int[]) damageList.elementAt(i);
                    currentUnit = (Player2) unitsById.get(String.valueOf(entry[0]));
                    // Health changes are applied now. The 111 records only show them during
                    // playback.
                    currentUnit.addHealth(entry[1]);
                    commands.addElement(new int[]{111, currentUnit.index, entry[1], 0, 0, 0});
                    if (currentUnit.health == 0) knockedOut = 1;
                    // Only damage entries, which are negative, play a reaction. Healing entries
                    // only show the number.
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
                        // A knocked-out unit plays code 16 and is then removed by a 9 record. A
                        // surviving unit plays code 12, both facing back along dir.
                        if (knockedOut != 0) {
                            commands.addElement(new int[]{110, currentUnit.index, 16, facing, 1});
                            commands.addElement(new int[]{9, currentUnit.index, 0, 0, 0});
                        } else {
                            commands.addElement(new int[]{110, currentUnit.index, 12, facing, 1});
                        }
                    }
                }
                // The score sums computeScore over the same entries after their health has
                // changed, so a target at 0 counts as a knock-out.
                int score = 0;
                int size = damageList.size();
                for (int i = 0; i < size; i++) {
                    int[] entry = (int[]) damageList.elementAt(i);
                    Player2 target = (Player2) unitsById.get(String.valueOf(entry[0]));
                    score += computeScore(activeUnit, target, scoreByLevelGap, entry[1]);
                }
                // The total is clamped to 5 to 50 unless it is 0: 3 becomes 5 and 72 becomes 50.
                if (score != 0 && score < 5) {
                    score = 5;
                }
                if (score > 50) {
                    score = 50;
                }
                // Only team 1 units receive score as experience. A second command follows only
                // when addXp returns true.
                if (activeUnit.team == 1) {
                    commands.addElement(new int[]{113, activeUnit.index, score, 0, 0});
                    if (activeUnit.addXp(score)) {
                        commands.addElement(new int[]{114, activeUnit.index, 0, 0, 0});
                    }
                }
                // actionConfirmed set here makes handleTargetKey ignore cursor moves and further
                // confirms.
                skillAreaShown = false;
                attackable = null;
                actionConfirmed = true;
                streamFormat = 1;
                return;
            default:
                return;
        }
    }

    private void resetTurn(int step) {
        switch (step) {
            // Keys 1 to 4 turn the unit to directions 0 to 3 without ending the turn.
            case 1:
                activeUnit.playIdleFacing(0);
                return;
            case 2:
                activeUnit.playIdleFacing(1);
                return;
            case 3:
                activeUnit.playIdleFacing(2);
                return;
            case 4:
                activeUnit.playIdleFacing(3);
                return;
            case 5:
                reachable = null;
                attackable = null;
                skillArea = null;
                unitUndoStack.removeAllElements();
                cursorUndoStack.removeAllElements();
                stateUndoStack.removeAllElements();
                cursorStyle = 0;
                // All six action flags are set again for the unit's next turn.
                activeUnit.flags = new boolean[]{true, true, true, true, true, true};
                // checkBattleOutcome may set battleState itself. Only when it returns 0 does play
                // move on to battleState 3 with a gauge drop of 140.
                if (checkBattleOutcome() == 0) {
                    battleState = 3;
                    actionType = -2;
                    activeUnit.drainGauge(140);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void handleEvent(int event) {
        switch (event) {
            case 0:
                // Event 0 clears all delays, so the next press of any key is taken at once.
                directionKeyDelay = 0;
                confirmKeyDelay = 0;
                backKeyDelay = 0;
                break;
            case 1:
                // A key is accepted only while its group's delay is 0 and then blocks its group
                // for 4 rendered frames.
                if (directionKeyDelay != 0) return;
                directionKeyDelay = 4;
                break;
            case 2:
                if (directionKeyDelay != 0) return;
                directionKeyDelay = 4;
                break;
            case 3:
                if (directionKeyDelay != 0) return;
                directionKeyDelay = 4;
                break;
            case 4:
                if (directionKeyDelay != 0) return;
                directionKeyDelay = 4;
                break;
            case 5:
                if (confirmKeyDelay != 0) return;
                confirmKeyDelay = 4;
                break;
            case 7:
                if (backKeyDelay != 0) return;
                backKeyDelay = 4;
                break;
            default:
                break;
        }
        // Events reach the handlers only in GameCanvas.state 3, routed by battleState, or in state
        // 5 while currentCommand is 2.
        switch (GameCanvas.state) {
            case GameCanvas.levelPlay:
                switch (battleState) {
                    case 0:
                        handleSelect(event);
                        return;
                    case 1:
                        dispatchKey(event);
                        return;
                    case 2:
                        dispatchPauseMenuKey(event);
                        return;
                    case 5:
                        // During an AI turn keys are ignored, and only the fallback for the active
                        // unit runs.
                        ensureActiveUnit();
                        return;
                    default:
                        return;
                }
            case GameCanvas.triggerEvent:
                switch (currentCommand) {
                    case 2:
                        advanceSpeechPage(event);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void registerUnit(Player2 piece) {
        Random random = new Random();
        if (piece.gauge != null) {
            // A new unit starts with a random gauge from 0 to 139, below the 140 needed for a
            // turn.
            piece.gauge[0] = Math.abs(random.nextInt()) % 140;
        }
        Player2 other = null;
        int size;
        // The unit is inserted before the first unit with a greater gridX, or the same gridX and a
        // greater gridY, keeping pieces in the order that drawBoard and rebuildUnitOrder use.
        if ((size = pieces.size()) != 0) {
            boolean inserted = false;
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
            if (other.getTurnSpeed() > max) {
                max = other.getTurnSpeed();
            }
        }
        // The value is split into tens and ones digits and given to every piece, because a new
        // piece can change the maximum. Example: a max turn speed of 20 gives 100/50 = 2, which
        // becomes {0, 2}. Any max above 70 gives {0, 0}.
        int gaugeRateTenths = 100 / (max + 30);
        int[] gaugeRate = new int[]{gaugeRateTenths / 10, gaugeRateTenths % 10};
        for (int i = 0; i < pieces.size(); i++) {
            other = (Player2) pieces.elementAt(i);
            other.setGaugeRate(gaugeRate, 30);
        }
    }

    private void addTurnGauge(int[] gaugeEntry) {
        int size;
        if ((size = turnGauges.size()) != 0) {
            boolean inserted = false;
            // turnGauges stays ascending by element 2, and equal keys keep their insertion order.
            for (int i = 0; i < size; i++) {
                int[] element = (int[]) turnGauges.elementAt(i);
                if (element[2] > gaugeEntry[2]) {
                    turnGauges.insertElementAt(gaugeEntry, i);
                    inserted = true;
                    break;
                }
            }
            if (inserted) return;
        }
        turnGauges.addElement(gaugeEntry);
    }

    private boolean tryEnemyCountTrigger() {
        int[] data;
        if (actionType != -2) return false;
        // triggerTables element 2 is laid out as a stride, then a stride-sized header, then records
        // of stride ints. Example: stride 2 and length 9 give (9-3)/2 = 3 records. A record fires
        // when its first field is nonzero, a "2/i" entry exists in indexByKey, and fewer team 0
        // pieces remain than its second field.
        if (2 >= triggerTables.size()) return false;
        data = (int[]) triggerTables.elementAt(2);
        int stride = data[0];
        int count = (data.length - (1 + stride)) / stride;
        for (int i = 0; i < count; i++) {
            if (data[1 + stride + (stride * i)] != 0) {
                if (indexByKey.get(new StringBuffer().append("2/").append(i).toString()) != null) {
                    int limit = data[1 + stride + 1 + (stride * i)];
                    int alive = 0;
                    for (int j = 0; j < pieces.size(); j++) {
                        Player2 other = (Player2) pieces.elementAt(j);
                        if (other.team == 0) alive++;
                    }
                    if (alive < limit) {
                        chosenIndex = i;
                        // Clearing the record's first field disarms it, so it fires once unless
                        // stepSetTrigger arms it again.
                        data[1 + stride + (stride * i)] = 0;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean tryHealthTrigger() {
        int[] data;
        if (actionType != -2) return false;
        if (3 >= triggerTables.size()) return false;
        data = (int[]) triggerTables.elementAt(3);
        int stride = data[0];
        int count = (data.length - (1 + stride)) / stride;
        for (int i = 0; i < count; i++) {
            // Records here are read as three ints each: the armed flag, a unit id, and an index
            // into the threshold table in entries element 8.
            if (data[1 + stride + (3 * i)] != 0) {
                if (indexByKey.get(new StringBuffer().append("3/").append(i).toString()) != null) {
                    int unitId = data[1 + stride + 1 + (3 * i)];
                    int threshold = ((int[]) entries.elementAt(8))[data[1 + stride + 2 + (3 * i)]];
                    Player2 unit = (Player2) unitsById.get(String.valueOf(unitId));
                    // Compares health as a whole percentage of the maximum. Example: 30 of 120 is
                    // 25, so a threshold of 30 fires.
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
     * Consumes GameCanvas.levelStartPending, so beginPhase runs the level start script once.
     */
    private static boolean takeFlag() {
        if (GameCanvas.levelStartPending) {
            GameCanvas.levelStartPending = false;
            return true;
        }
        return false;
    }

    /**
     * Returns -1 and sets battleState to 7, or returns 1 and sets battleState to 6, or returns 0
     * when neither set of conditions holds. The second template and the level 11 check run last, so
     * a 1 overrides an earlier -1. stageNumber must be at least 1, because the templates are read
     * at stageNumber-1.
     */
    private int checkBattleOutcome() {
        int outcome = 0;
        int stageIndex = stageNumber - 1;
        int heroesLeft = 0;
        int enemiesLeft = 0;
        Player2 unit = null;
        // Counts the units of team 0 and team 1 still in pieces. Units of other teams count toward
        // neither side.
        for (int scanned = 0; scanned < pieces.size(); scanned++) {
            unit = (Player2) pieces.elementAt(scanned);
            if (unit.team == 0) {
                enemiesLeft++;
            }
            if (unit.team == 1) {
                heroesLeft++;
            }
        }
        int[] defeatPlan = (int[]) defeatConditions.elementAt(stageIndex);
        switch (defeatPlan[0]) {
            case 0:
                if (heroesLeft == 0) {
                    battleState = 7;
                    outcome = -1;
                    break;
                }
                break;
            case 1:
                boolean missing = false;
                // Plan 1 lists unit ids at every third int from index 1. Losing any of them from
                // unitsById is a defeat.
                for (int groupOffset = 1; groupOffset < defeatPlan.length; groupOffset += 3) {
                    if (unitsById.get(String.valueOf(defeatPlan[groupOffset])) == null) {
                        missing = true;
                        break;
                    }
                }
                if (missing) {
                    battleState = 7;
                    outcome = -1;
                    break;
                }
                break;
        }
        int[] victoryPlan = (int[]) victoryConditions.elementAt(stageIndex);
        switch (victoryPlan[0]) {
            case 0:
                if (enemiesLeft == 0) {
                    battleState = 6;
                    outcome = 1;
                    break;
                }
                break;
            case 1:
                // Plan 1 is won when unit victoryPlan[1] stands on cell (victoryPlan[2],
                // victoryPlan[3]).
                unit = (Player2) unitsById.get(String.valueOf(victoryPlan[1]));
                if (unit == null || unit.gridX != victoryPlan[2] || unit.gridY != victoryPlan[3]) {
                    break;
                } else {
                    battleState = 6;
                    outcome = 1;
                    break;
                }
        }
        // On level 11 the battle is also won once unit 10 is gone from unitsById.
        if (GameCanvas.level == 11 && (unit = (Player2) unitsById.get("10")) == null) {
            battleState = 6;
            outcome = 1;
        }
        return outcome;
    }

    private boolean isCursorFree() {
        Player2 unit;
        // A move target must be in reachable and either empty or the active unit's own cell, so
        // staying in place is allowed.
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
     * While isOffensiveSkill(selectedSkill) is true, only units of a different team qualify.
     * Otherwise only units of the same team do.
     */
    private boolean isValidTarget() {
        if (!attackable[cursorCol][cursorRow]) {
            return false;
        }
        Player2 unit = (Player2) unitsById.get(String.valueOf(boardLayout[cursorCol][cursorRow]));
        if (unit != null) {
            if (activeUnit.isOffensiveSkill(selectedSkill)) {
                if (unit.team != activeUnit.team) {
                    return true;
                }
            } else if (unit.team == activeUnit.team) {
                return true;
            }
        }
        return false;
    }

    /**
     * A range of -1 and an empty result both return null rather than an empty Vector. The active
     * unit is never matched by the scan, and is appended when omitSelf is false.
     */
    private Vector reachableUnits(Vector units, int startCol, int startRow, int range, boolean omitSelf) {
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
        // The spread from the given cell follows walkableTerrain and height, not unit positions.
        markConnectedTiles(reach, startCol, startRow, range);
        Vector result = new Vector();
        for (i = 0; i < units.size(); ++i) {
            Player2 unit = (Player2) units.elementAt(i);
            if (unit == this.activeUnit || !reach[unit.gridX][unit.gridY]) continue;
            result.addElement(unit);
        }
        if (!omitSelf) {
            result.addElement(this.activeUnit);
        }
        if (result.size() == 0) {
            return null;
        }
        return result;
    }

    /**
     * Returns {col, row, score, skill index} for the first unit with the strictly highest positive
     * score, or all -1 when none scores above 0. The column and row are the forced cell when that
     * cell lies within the unit's reach, or when the unit is the active one and excludeSelf is
     * false.
     */
    private int[] bestTarget(Vector units, boolean excludeSelf, int forcedCol, int forcedRow) {
        int j;
        int k;
        int[] result = new int[]{-1, -1, -1, -1};
        int bestScore = 0;
        int unitCount = units.size();
        for (int u = 0; u < unitCount; ++u) {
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
                // current cell. Every unit uses the active unit's area radius.
                this.markConnectedTiles(reach, forcedCol, forcedRow, this.activeUnit.getSkillArea(this.activeUnit.findAttackSkill()));
            } else {
                this.markConnectedTiles(reach, unit.gridX, unit.gridY, this.activeUnit.getSkillArea(this.activeUnit.findAttackSkill()));
                if (reach[forcedCol][forcedRow]) {
                    stand = true;
                }
            }
            // stand tells scoreTargets to count the forced cell as the active unit's own position.
            int[] scoreResult = this.scoreTargets(reach, excludeSelf, stand, forcedCol, forcedRow);
            // Only a strictly higher score replaces the best, so the earliest unit wins a tie, and
            // a null result from scoreTargets is skipped.
            if (scoreResult == null || bestScore >= scoreResult[0]) continue;
            bestScore = scoreResult[0];
            if (stand) {
                result[0] = forcedCol;
                result[1] = forcedRow;
            } else {
                result[0] = unit.gridX;
                result[1] = unit.gridY;
            }
            result[2] = scoreResult[0];
            result[3] = scoreResult[1];
        }
        return result;
    }


/**
 * Scores one area for the AI. With targetHeroes it sums the predicted attack damage on team 1
 * units; otherwise it sums the predicted heal on team 0 units and, when includeActive is set, on
 * the active unit at (x, y). Returns {score, skill index}.
 */
private int[] scoreTargets(boolean[][] tiles, boolean targetHeroes, boolean includeActive, int x, int y) {
        int[] result = {
            NO_INDEX, NO_INDEX
        };
        int score = 0;
        int currentIndex;
        if (targetHeroes) {
            Player2 unit;
            currentIndex = activeUnit.findAttackSkill();
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    if (!tiles[col][row]) {
                        continue;
                    }
                    unit = (Player2) unitsById.get(String.valueOf(boardLayout[col][row]));
                    if (unit == null || unit.team != 1) {
                        continue;
                    }
                    // Damage is predicted as if cast from (x, y), the cell being considered for
                    // the move.
                    int dmg = activeUnit.computeDamage(currentIndex, unit, new int[]{x, y});
                    score += dmg;
                    if (dmg >= unit.health) {
                        score += 50; // 预估伤害>=当前生命值，即将击杀
                    }
                    // A possible knock-out adds 50. A unit for which isHealthBelow(50) holds, and
                    // the unit with index 1, each add the damage again.
                    if (unit.isHealthBelow(50)) {
                        score += dmg;
                    }
                    if (unit.index == 1) {
                        score += dmg;
                    }
                }
            }
        } else {
            // With no heal skill there is nothing to score, and null makes bestTarget skip this
            // unit.
            if ((currentIndex = activeUnit.findHealSkill()) == -1) {
                return null;
            }
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    if (!tiles[col][row]) {
                        continue;
                    }
                    Player2 unit = (Player2) unitsById.get(String.valueOf(boardLayout[col][row]));
                    // The forced cell stands for the active unit after its move, even though
                    // boardLayout still shows its old position.
                    if (includeActive && col == x && row == y) {
                        unit = activeUnit; // 目标格视为当前单位所在位置
                    }
                    if (unit != null && (unit.team == 0 || includeActive && col == x && row == y)) {
                        int dmg = activeUnit.computeDamage(currentIndex, unit, new int[]{x, y});
                        score += dmg;
                        // Healing the active unit counts double, isHealthBelow(20) adds once more,
                        // and units 9 and 10 add two and three times the heal. Example: a 12-point
                        // heal on the active unit below that threshold scores 12 + 12 + 12 = 36.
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
    private static int doubledMeanDistance(Vector vector, int x, int y) {
        Player2 unit;
        int total = 0;
        int size = vector.size();
        for (int idx = 0; idx < size; idx++) {
            total += Math.abs((unit = (Player2) vector.elementAt(idx)).gridX - x) + Math.abs(unit.gridY - y);
        }
        // Example: two units at distances 3 and 4 give 7 * 2 / 2 = 7.
        return total * 2 / size;
    }

    // 找出最优移动与动作
    private int[] findBestMove() {
        int[] result = {
            -1, -1, -1, -1, -1
        };
        // scores holds the position value of each cell, and cellTargets the best {col, row, score,
        // skill} found from it, all zeros when none.
        int[][] scores = new int[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                scores[x][y] = 0;
            }
        }
        int[][][] cellTargets = new int[mapWidth][mapHeight][5];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                for (int k = 0; k < 5; k++) {
                    cellTargets[x][y][k] = 0;
                }
            }
        }
        int[] bestHeroTarget;
        int[] bestEnemyTarget;
        Vector enemiesInReach;
        Vector heroesInReach;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {

                // 被其他单位占据的格子得分为0
                if (!reachable[x][y]) {
                    continue;
                } else if (boardLayout[x][y] != -1 && boardLayout[x][y] != activeUnit.index) {
                    scores[x][y] = 0;
                    continue;
                }

                // dist is the doubled mean distance from this cell to the team 1 units.
                int dist = doubledMeanDistance(collectUnits(true), x, y);
                // Heroes within attack reach of this cell. The active unit is excluded from the
                // scan.
                heroesInReach = reachableUnits(collectUnits(true), x, y, activeUnit.getAttackSkillRange(), true);
                // Team 0 units within heal reach. Because the active unit is appended, this list
                // is null only when the heal range is -1.
                enemiesInReach = reachableUnits(collectUnits(false), x, y, activeUnit.getHealSkillRange(), false);
                bestEnemyTarget = null;
                if (enemiesInReach != null) {
                    bestEnemyTarget = bestTarget(enemiesInReach, false, x, y);
                }
                bestHeroTarget = null;
                if (heroesInReach != null) {
                    // A cell with a hero in reach scores its distance, so a farther cell scores
                    // higher. A cell without one scores the distance negated.
                    bestHeroTarget = bestTarget(heroesInReach, true, x, y);
                    scores[x][y] = dist;
                } else {
                    scores[x][y] = -dist;
                }
                if (bestHeroTarget != null && bestEnemyTarget != null) {
                    // On equal target scores, the hero result is kept. bestTarget results must
                    // have at least four ints, because index 3 is read below.
                    cellTargets[x][y] = bestEnemyTarget[2] > bestHeroTarget[2] ? bestEnemyTarget : bestHeroTarget;
                }
                if (bestHeroTarget == null && bestEnemyTarget != null) {
                    cellTargets[x][y] = bestEnemyTarget;
                }
                if (bestHeroTarget != null && bestEnemyTarget == null) {
                    cellTargets[x][y] = bestHeroTarget;
                }
            }
        }
        // best is the highest positive cell score.
        int best = 0;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (best < scores[x][y]) {
                    best = scores[x][y];
                }
            }
        }
        // With no positive score, best becomes the magnitude of the negative score nearest 0.
        // Example: with cells at -6 and -10, best is 6, and after the shift below they score 6 and
        // 2, so the cell nearer the heroes wins.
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
        // Negative scores are shifted up by 2 * best. With a positive best of 8, a cell at -6
        // becomes 10, so a cell with no hero in reach can outrank one with a hero in reach.
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (scores[x][y] < 0) {
                    scores[x][y] += 2 * best;
                }
            }
        }

        // Picks the reachable cell with the largest target score plus cell score. Ties go to the
        // first cell in column-major order.
        int bestValue = -1;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (!reachable[x][y]) {
                    continue;
                }
                if (bestValue < cellTargets[x][y][2] + scores[x][y]) {
                    bestValue = cellTargets[x][y][2] + scores[x][y];
                    result[0] = x;
                    result[1] = y;
                    // A zero target score means no action, so the target cell is -1. result[4]
                    // still copies element 3 of the entry.
                    if (cellTargets[x][y][2] != 0) {
                        result[2] = cellTargets[x][y][0];
                        result[3] = cellTargets[x][y][1];
                    } else {
                        result[2] = -1;
                        result[3] = -1;
                    }
                    result[4] = cellTargets[x][y][3];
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
        // scripts are keyed "slot/index", and activeSlot records which slot ran. Each load
        // resets commandPosition to 0 and sets state 5.
        if (takeFlag()) {
            // Slot 0 runs once per level, when takeFlag consumes GameCanvas.levelStartPending.
            commandStream = (int[]) scripts.elementAt(((int[]) indexByKey.get("0/0"))[0]);
            commandPosition = 0;
            GameCanvas.state = GameCanvas.triggerEvent;
            activeSlot = 0;
            streamFormat = 2;
            return;
        }
        if (tryEnemyCountTrigger()) {
            actionType = -2;
            int[] entry = (int[]) indexByKey.get(new StringBuffer().append("2/").append(chosenIndex).toString());
            commandStream = (int[]) scripts.elementAt(entry[0]);
            commandPosition = 0;
            GameCanvas.state = GameCanvas.triggerEvent;
            activeSlot = 2;
            streamFormat = 2;
            return;
        }
        if (tryHealthTrigger()) {
            int[] entry;
            actionType = -2;
            entry = (int[]) indexByKey.get(new StringBuffer().append("3/").append(chosenIndex).toString());
            commandStream = (int[]) scripts.elementAt(entry[0]);
            commandPosition = 0;
            GameCanvas.state = GameCanvas.triggerEvent;
            activeSlot = 3;
            streamFormat = 2;
            return;
        }
        if (moveConfirmed) {
            // Each vector entry is a record of at least five ints. Records are packed back to
            // back, so format 1 reads one command every 5 ints.
            commandStream = new int[animations.size() * 5];
            for (int idx = 0; idx < animations.size(); idx++) {
                int[] entry = (int[]) animations.elementAt(idx);
                System.arraycopy(entry, 0, commandStream, idx * 5, 5);
            }
            commandPosition = 0;
            GameCanvas.state = GameCanvas.triggerEvent;
            streamFormat = 1;
            return;
        }
        // streamFormat is left unchanged here and in the turnStarted branch, so the stride is
        // whatever the last stream used.
        if (actionConfirmed) {
            // commands holds the records from buildCommands. As with moveConfirmed, each 5-int
            // record becomes one command.
            commandStream = new int[commands.size() * 5];
            for (int idx = 0; idx < commands.size(); idx++) {
                int[] entry = (int[]) commands.elementAt(idx);
                System.arraycopy(entry, 0, commandStream, idx * 5, 5);
            }
            commandPosition = 0;
            GameCanvas.state = GameCanvas.triggerEvent;
            return;
        }
        if (turnStarted) {
            commandStream = new int[effects.size() * 5];
            for (int idx = 0; idx < effects.size(); idx++) {
                int[] entry = (int[]) effects.elementAt(idx);
                System.arraycopy(entry, 0, commandStream, idx * 5, 5);
            }
            commandPosition = 0;
            GameCanvas.state = GameCanvas.triggerEvent;
            return;
        }
        // Victory is checked last, so an action or turn-start stream still pending runs first.
        if (victoryScriptPending) {
            int[] entry;
            actionType = -2;
            entry = (int[]) indexByKey.get("1/0");
            // If "1/0" is missing, no stream is loaded. victoryScriptPending is still cleared, so
            // this branch does not repeat.
            if (entry != null) {
                commandStream = (int[]) scripts.elementAt(entry[0]);
                commandPosition = 0;
                GameCanvas.state = GameCanvas.triggerEvent;
            }
            activeSlot = 1;
            victoryScriptPending = false;
            streamFormat = 2;
            return;
        }
    }

    /**
     * 读取命令流中的下一条命令；命令流结束时按最后一个动作结束当前阶段。
     */
    public final void advanceScript() {
        int lastUndoState;
        if (currentCommand == NO_INDEX) {
            // Format 1 streams hold 5-int records, of which only the command is read here. Format 2
            // streams hold (command, argument) pairs, and the argument goes into commandArgument.
            if (commandPosition < commandStream.length) {
                if (streamFormat == 1) {
                    currentCommand = commandStream[commandPosition];
                    commandPosition += 5;
                } else {
                    currentCommand = commandStream[commandPosition];
                    commandArgument = commandStream[commandPosition + 1];
                    commandPosition += 2;
                }
                return;
            } else {
                // A stream set aside by startMoveSequence resumes once the path records are done.
                if (savedCommandStream != null) {
                    commandStream = savedCommandStream;
                    savedCommandStream = null;
                    commandPosition = 0;
                    streamFormat = 2;
                    return;
                }
                // After victory the state returns to levelPlay, where render case 9 moves on to
                // the next stage.
                if (battleState == 9) {
                    GameCanvas.state = GameCanvas.levelPlay;
                    return;
                }
                // The top undo entry tells whose stream just ended: 1 for the player, 5 for the
                // AI, 0 or none otherwise.
                lastUndoState = -2;
                if (stateUndoStack.size() > 0) {
                    lastUndoState = ((int[]) stateUndoStack.elementAt(stateUndoStack.size() - 1))[0];
                }
                if (lastUndoState == 1) {
                    // After a player move the turn stays in battle state 1 and the action menu
                    // returns, focused on the first enabled option.
                    switch (actionType) {
                        case ACTION_MOVE :
                            GameCanvas.state = GameCanvas.levelPlay;
                            moveConfirmed = false;
                            actionType = NO_INDEX;
                            for (int idx = 0; idx < activeUnit.flags.length; idx++) {
                                if (activeUnit.flags[idx]) {
                                    focusIndex = idx;
                                    break;
                                }
                            }
                            break;
                        // A stay returns to free cursor mode, with all flags reset and no active
                        // unit.
                        case ACTION_STAY :
                            GameCanvas.state = GameCanvas.levelPlay;
                            actionConfirmed = false;
                            battleState = 0;
                            actionType = NO_INDEX;
                            activeUnit.setAllFlags();
                            cursorStyle = 0;
                            activeUnit = null;
                            break;
                        // After a player's skill, dead units are removed, the board is rebuilt and
                        // the outcome is checked. The menu returns with the first option still
                        // enabled.
                        case ACTION_TARGET_CHOSEN :
                            GameCanvas.state = GameCanvas.levelPlay;
                            actionConfirmed = false;
                            actionType = NO_INDEX;
                            for (int idx = 0; idx < activeUnit.flags.length; idx++) {
                                if (activeUnit.flags[idx]) {
                                    focusIndex = idx;
                                    break;
                                }
                            }
                            // The unit lists are pruned before rebuildGrid. Reachability and the
                            // battle outcome are checked only after the grid is rebuilt.
                            cursorCol = activeUnit.gridX;
                            cursorRow = activeUnit.gridY;
                            reachable = null;
                            attackable = null;
                            unitUndoStack.removeAllElements();
                            cursorUndoStack.removeAllElements();
                            stateUndoStack.removeAllElements();
                            removeDeadFromUnitsById();
                            removeDeadUnits();
                            rebuildGrid();
                            updateReachability(activeUnit);
                            checkBattleOutcome();
                            break;
                    }
                }
                if (lastUndoState == 5) {
                    // On the AI turn, after the move the planned action follows, or nothing when
                    // findBestMove found no target.
                    switch (actionType) {
                        case ACTION_MOVE :
                            GameCanvas.state = GameCanvas.levelPlay;
                            moveConfirmed = false;
                            // With no target, 20 frames are taken off aiTimer so the turn ends
                            // sooner.
                            if (bestMove[2] == -1) {
                                actionType = -2;
                                aiTimer -= 20;
                            } else {
                                actionType = ACTION_ATTACK;
                                cursorCol = bestMove[2];
                                cursorRow = bestMove[3];
                                selectedSkill = bestMove[4];
                            }
                            break;
                        case ACTION_STAY :
                            GameCanvas.state = GameCanvas.levelPlay;
                            actionConfirmed = false;
                            battleState = 0;
                            actionType = NO_INDEX;
                            cursorStyle = 0;
                            activeUnit = null;
                            break;
                        // After the AI's skill, actionType 5 lets the countdown run out, and
                        // advanceAiTurn then ends the turn.
                        case ACTION_TARGET_CHOSEN :
                            GameCanvas.state = GameCanvas.levelPlay;
                            actionType = ACTION_STAY;
                            actionConfirmed = false;
                            unitUndoStack.removeAllElements();
                            cursorUndoStack.removeAllElements();
                            stateUndoStack.removeAllElements();
                            removeDeadFromUnitsById();
                            removeDeadUnits();
                            rebuildGrid();
                            updateReachability(activeUnit);
                            checkBattleOutcome();
                            break;
                    }
                }
                if (lastUndoState == -2) {
                    switch (actionType) {
                        // Scripts run with actionType -2. After the level start script, slot 0,
                        // the battle start image follows.
                        case -2 :
                            switch (activeSlot) {
                                case 0 :
                                    battleState = 4;
                                    break;
                            }
                            GameCanvas.state = GameCanvas.levelPlay;
                            break;
                        // With no undo entry, a turn-start effects stream has ended, either for
                        // the AI or after the player's stacks were cleared.
                        case NO_INDEX :
                        case ACTION_MOVE :
                            GameCanvas.state = GameCanvas.levelPlay;
                            effects.removeAllElements();
                            turnStarted = false;
                            break;
                    }
                }
                // The {0, -2} entry pushed at a player's turn start marks the end of its effects
                // stream.
                if (lastUndoState == 0) {
                    GameCanvas.state = GameCanvas.levelPlay;
                    effects.removeAllElements();
                    turnStarted = false;
                }
            }
        }
    }

    private void advanceReplay() {
        // animationSequence is read in 4-int records. With length 12, index 8 is the last record,
        // since 8 + 4 >= 12.
        if (animationSequenceOffset + 4 >= animationSequence.length) {
            currentCommand = NO_INDEX;
            animationSequence = null;
            rebuildGrid();
        } else {
            animationSequenceOffset += 4;
        }
    }

    private void jumpCamera() {
        // cameraJumps entries hold {col, row}. The camera snaps there in one call through
        // clampCameraToTile, which ignores cell height.
        int[] step = (int[]) cameraJumps.elementAt(commandArgument);
        clampCameraToTile(step[0], step[1]);
        currentCommand = NO_INDEX;
    }

    private void panCamera() {
        if (stepTimer == -1) {
            int[] step;
            if (actionType != -2) {
                step = new int[4];
                // The command word was already consumed and commandPosition moved 5 past it. So
                // commandPosition - 4 to commandPosition - 1 are its four arguments. For a record
                // at 10..14, commandPosition is 15 and ints 11..14 are copied.
                System.arraycopy(commandStream, commandPosition - 4, step, 0, 4);
            } else {
                step = (int[]) cameraPans.elementAt(commandArgument);
            }
            // Projects the tile centre without height and clamps it like clampCameraToTile.
            int baseY = 30 + tileHeight / 2 + layerHeight * layerCount;
            int baseX = 0 + mapHeight * tileWidth / 2 + (step[0] - step[1]) * tileWidth / 2;
            int screenY = baseY + 0 + (step[0] + step[1]) * tileHeight / 2;
            // The camera target centres a 176 by 220 view on the cell and is clamped to the map.
            // With mapPixelW 400, a baseX of 350 gives 350 + 88 > 400, so panTargetX becomes 224. A
            // baseX of 50 gives 0.
            panTargetX = baseX - 88 < 0 ? 0 : baseX + 88 > mapPixelW ? mapPixelW - 176 : baseX - 88;
            panTargetY = screenY - 110 < 0 ? 0 : screenY + 110 > mapPixelH ? mapPixelH - 220 : screenY - 110;
            // The axis that needs more frames sets stepTimer, and each axis snaps to its target on
            // its last frame. Example: 100 pixels at step 8 need 13 frames and 30 pixels at step 4
            // need 8, so the pan lasts 13 frames.
            if (Math.abs(panTargetX - offsetX) / step[2] > Math.abs(panTargetY - offsetY) / step[3]) {
                stepTimer = (panTargetX - offsetX) % step[2] == 0 ? Math.abs((panTargetX - offsetX) / step[2])
                    : Math.abs((panTargetX - offsetX) / step[2]) + 1;
                panFramesX = stepTimer;
                panFramesY = (panTargetY - offsetY) % step[3] == 0 ? Math.abs((panTargetY - offsetY) / step[3])
                    : Math.abs((panTargetY - offsetY) / step[3]) + 1;
            } else {
                stepTimer = (panTargetY - offsetY) % step[3] == 0 ? Math.abs((panTargetY - offsetY) / step[3])
                    : Math.abs((panTargetY - offsetY) / step[3]) + 1;
                panFramesY = stepTimer;
                panFramesX = (panTargetX - offsetX) % step[2] == 0 ? Math.abs((panTargetX - offsetX) / step[2])
                    : Math.abs((panTargetX - offsetX) / step[2]) + 1;
            }
            // Steps are signed toward the target, so step[2] and step[3] are given as positive
            // sizes.
            panStepX = panTargetX - offsetX > 0 ? step[2] : -step[2];
            panStepY = panTargetY - offsetY > 0 ? step[3] : -step[3];
            // The first call makes the first move. A pan that needs one frame or less snaps at
            // once and ends.
            if (stepTimer > 1) {
                --stepTimer;
                if (panFramesX > 0) {
                    offsetX = panFramesX > 1 ? offsetX + panStepX : panTargetX;
                    --panFramesX;
                }
                if (panFramesY > 0) {
                    offsetY = panFramesY > 1 ? offsetY + panStepY : panTargetY;
                    --panFramesY;
                }
            } else {
                stepTimer = -1;
                offsetX = panTargetX;
                offsetY = panTargetY;
                currentCommand = NO_INDEX;
            }
        } else {
            // On later calls each axis moves until its own count runs out, and the step ends when
            // stepTimer reaches 0.
            --stepTimer;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
                offsetX = panTargetX;
                offsetY = panTargetY;
            } else {
                if (panFramesX > 0) {
                    offsetX = panFramesX > 1 ? offsetX + panStepX : panTargetX;
                    --panFramesX;
                }
                if (panFramesY > 0) {
                    offsetY = panFramesY > 1 ? offsetY + panStepY : panTargetY;
                    --panFramesY;
                }
            }
        }
    }

    private void resetBoard() {
        if (stepTimer == -1) {
            // Removes every unit and empties the board. The step ends in this same call.
            pieces.removeAllElements();
            unitsById.clear();
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    boardLayout[x][y] = -1;
                }
            }
            stepTimer = 1;
            if (stepTimer != 1) {
                --stepTimer;
                return;
            }
        } else {
            --stepTimer;
            if (stepTimer != 0) {
                return;
            }
        }
        stepTimer = -1;
        currentCommand = NO_INDEX;
        transitionStep = 0;
    }

    private void removeUnit() {
        if (stepTimer == -1) {
            int[] info;
            // The arguments come from the stream in format 1 or from unitRemovals in format 2,
            // with [0] the unit id.
            if (actionType != -2) {
                info = new int[4];
                System.arraycopy(commandStream, commandPosition - 4, info, 0, 4);
            } else {
                info = (int[]) unitRemovals.elementAt(commandArgument);
            }
            Player2 unit = (Player2) unitsById.get(String.valueOf(info[0]));
            pieces.removeElement(unit);
            unitsById.remove(String.valueOf(info[0]));
            // Besides the unit's own cell, any other cell holding the same id is cleared as well.
            boardLayout[unit.gridX][unit.gridY] = -1;
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    if (boardLayout[x][y] == info[0]) {
                        boardLayout[x][y] = -1;
                    }
                }
            }
            stepTimer = 1;
            if (stepTimer != 1) {
                --stepTimer;
                return;
            }
            stepTimer = -1;
            currentCommand = NO_INDEX;
        } else {
            --stepTimer;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
            }
        }
    }

    private void showHealthChange() {
        if (stepTimer == -1) {
            int[] info = null;
            // Format 1 arguments: [0] is the unit id and [1] the health change.
            if (actionType != -2) {
                info = new int[4];
                System.arraycopy(commandStream, commandPosition - 4, info, 0, 4);
            }
            hpChange = info[1];
            Player2 unit = (Player2) unitsById.get(String.valueOf(info[0]));
            // animX and animY place the number 16 pixels right of the cell's screen x and 50 above
            // its y. drawHpChange reads them.
            animX = cellScreenX[unit.gridX][unit.gridY] + 16;
            animY = cellScreenY[unit.gridX][unit.gridY] - 50;
            // Lasts ten calls: it is set to 10, lowered to 9 here, and the step ends when it
            // reaches 0.
            stepTimer = 10;
            if (stepTimer != 1) {
                --stepTimer;
                return;
            }
            stepTimer = -1;
            currentCommand = NO_INDEX;
        } else {
            --stepTimer;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
            }
        }
    }

    private void startMoveSequence() {
        if (stepTimer == -1) {
            int[] info = null;
            if (actionType == -2) {
                // unitWalks entries hold {unit id, target x, target y}.
                info = (int[]) unitWalks.elementAt(commandArgument);
            }
            Player2 unit = (Player2) unitsById.get(String.valueOf(info[0]));
            animations.removeAllElements();
            // The rest of the current stream is saved to savedCommandStream. advanceScript resumes
            // it once the generated path records have played.
            savedCommandStream = new int[commandStream.length - commandPosition];
            System.arraycopy(commandStream, commandPosition, savedCommandStream, 0, savedCommandStream.length);
            // Reachability is rebuilt for the walking unit's team before the path is computed.
            updateReachability(unit);
            emitPathEvents(unit, info[1], info[2]);
            // The step ends in this same call, so advanceScript moves straight on to the path
            // records. runCurrentStep sets format 1 for them.
            stepTimer = 1;
            int size = animations.size();
            commandStream = null;
            commandStream = new int[size * 5];
            for (int idx = 0; idx < size; idx++) {
                int[] entry = (int[]) animations.elementAt(idx);
                System.arraycopy(entry, 0, commandStream, idx * 5, 5);
            }
            commandPosition = 0;
            if (stepTimer != 1) {
                --stepTimer;
                return;
            }
            stepTimer = -1;
            currentCommand = NO_INDEX;
        } else {
            --stepTimer;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
            }
        }
    }


    private void stepSetTrigger() {
        if (stepTimer == -1) {
            int[] triggerArgs = null;
            // triggerSettings entries hold {table, record, value}. The write below puts value into
            // the record's first field at 1 + stride + record * stride, so stride 2 and record 1
            // give index 5.
            if (actionType == -2) {
                triggerArgs = (int[]) triggerSettings.elementAt(commandArgument);
            }
            ((int[]) triggerTables.elementAt(triggerArgs[0]))[1 + ((int[]) triggerTables.elementAt(triggerArgs[0]))[0] + triggerArgs[1] * ((int[]) triggerTables.elementAt(triggerArgs[0]))[0]] = triggerArgs[2];
            stepTimer = 1;
            {
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                } else {
                    stepTimer = -1;
                    currentCommand = NO_INDEX;
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
            }
        }

    }

    private void stepShowLevelUp() {
        if (stepTimer == -1) {
            int[] levelUpArgs = null;
            if (actionType != -2) {
                levelUpArgs = new int[4];
                // Takes the four ints just before index commandPosition in commandStream, with [0]
                // as the unit id.
                System.arraycopy(commandStream, commandPosition - 4, levelUpArgs, 0, 4);
            }
            Player2 levelUpUnit = (Player2) unitsById.get(String.valueOf(levelUpArgs[0]));
            animX = cellScreenX[levelUpUnit.gridX][levelUpUnit.gridY] + 16;
            animY = cellScreenY[levelUpUnit.gridX][levelUpUnit.gridY] - 50;
            stepTimer = 20;
            {
                // stepTimer is a frame countdown, and -1 means the step has not started. The
                // first call does the work and sets the count. A count of 20 is lowered here to
                // 19, so the step ends on the 20th call. A count of 1 ends the step in the same
                // call.
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                } else {
                    stepTimer = -1;
                    currentCommand = NO_INDEX;
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
            }
        }

    }

    private void stepShowExperience() {
        if (stepTimer == -1) {
            int[] experienceArgs = null;
            if (actionType != -2) {
                experienceArgs = new int[4];
                System.arraycopy(commandStream, commandPosition - 4, experienceArgs, 0, 4);
            }
            // [1] is the score and [0] the unit whose cell sets the panel position.
            expGained = experienceArgs[1];
            Player2 experienceUnit = (Player2) unitsById.get(String.valueOf(experienceArgs[0]));
            animX = cellScreenX[experienceUnit.gridX][experienceUnit.gridY] + 16;
            animY = cellScreenY[experienceUnit.gridX][experienceUnit.gridY] - 50;
            stepTimer = 20;
            {
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                } else {
                    stepTimer = -1;
                    currentCommand = NO_INDEX;
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
            }
        }

    }

    private void stepNextLevel() {
        if (stepTimer == -1) {
            // Level 8 leads to the credits in battle state 8. Other levels stop the music, raise
            // GameCanvas.level and switch to loading with a save requested. The step ends in the
            // same call.
            if (GameCanvas.level == 8) {
                battleState = 8;
                GameCanvas.state = GameCanvas.levelPlay;
            } else {
                GameCanvas.stopMusic();

                GameCanvas.level++;
                GameCanvas.state = GameCanvas.loading;
                GameCanvas.loadProgress = 0;
                GameCanvas.saveRequested = true;
            }
            stepTimer = 1;
            {
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
            } else {
                return;
            }
        }
        stepTimer = -1;
        currentCommand = NO_INDEX;

    }

    private void stepSetMode() {
        if (stepTimer == -1) {
            int[] modeArgs = (int[]) screenModes.elementAt(commandArgument);
            // Mode 2 lasts 1 call, mode 3 five, and other modes sixteen, one call for each
            // transitionStep size.
            stepTimer = (modeArgs[0] == 2) ? 1 : ((modeArgs[0] == 3) ? 5 : 16);
            mode = modeArgs[0];
            {
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                } else {
                    stepTimer = -1;
                    currentCommand = NO_INDEX;
                    // transitionStep restarts whenever a mode change finishes.
                    this.transitionStep = 0;
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
                this.transitionStep = 0;
            }
        }

    }

    // Searches outward ring by ring for the closest tile that is empty and walkable.
    private int[] findNearestFreeTile(int x, int y) {
        if ((boardLayout[x][y] == -1) && walkableTerrain[x][y]) {
            return new int[]{x, y};
        }
        int ringDistance = 0;
        // The only exits are the returns below. At least one tile with boardLayout -1 and
        // walkableTerrain true must sit at one of the offsets (±k, ±(ringDistance-k)) tried here,
        // or this never returns. x and y must also lie inside the map, because the first check
        // indexes them without a bounds test.
        while (true) {
            ringDistance++;
            // The probe order for ring 2 is (x, y+2), (x, y-2) twice each, then (x+1, y+1), (x+1,
            // y-1), (x-1, y+1) and (x-1, y-1).
            for (int k = 0; k < ringDistance; k++) {
                if ((x + k >= 0) && (x + k < mapWidth) && (y + ringDistance - k >= 0)
                        && (y + ringDistance - k < mapHeight)
                        && (boardLayout[x + k][y + ringDistance - k] == -1) && walkableTerrain[x + k][y + ringDistance - k]) {
                    return new int[]{x + k, y + ringDistance - k};
                }
                if ((x + k >= 0) && (x + k < mapWidth) && (y - (ringDistance - k) >= 0)
                        && (y - (ringDistance - k) < mapHeight)
                        && (boardLayout[x + k][y - (ringDistance - k)] == -1) && walkableTerrain[x + k][y - (ringDistance - k)]) {
                    return new int[]{x + k, y - (ringDistance - k)};
                }
                if ((x - k >= 0) && (x - k < mapWidth) && (y + ringDistance - k >= 0)
                        && (y + ringDistance - k < mapHeight)
                        && (boardLayout[x - k][y + ringDistance - k] == -1) && walkableTerrain[x - k][y + ringDistance - k]) {
                    return new int[]{x - k, y + ringDistance - k};
                }
                if ((x - k >= 0) && (x - k < mapWidth) && (y - (ringDistance - k) >= 0)
                        && (y - (ringDistance - k) < mapHeight)
                        && (boardLayout[x - k][y - (ringDistance - k)] == -1) && walkableTerrain[x - k][y - (ringDistance - k)]) {
                    return new int[]{x - k, y - (ringDistance - k)};
                }
            }
        }
    }

    private void stepSpawnHero() {
        if (stepTimer == -1) {
            if (boardLayout == null) {
                boardLayout = new int[mapWidth][mapHeight];
                for (int i = 0; i < mapWidth; i++) {
                    for (int j = 0; j < mapHeight; j++) {
                        boardLayout[i][j] = -1;
                    }
                }
            }
            // Entry layout: [0] unit id, also the unitsById key; [1] sprite and skill key; [2],[3]
            // requested tile; [4],[5] playAnimationFacing arguments; [6] idle animation.
            int[] data = (int[]) heroSpawns.elementAt(commandArgument);
            // data[1] is the key for both the SpriteData in animCache and the SkillData cache.
            Player2 newHero = new Player2((SpriteData) animCache.get(String.valueOf(data[1])));
            // The unit lands on the requested cell when it is free and walkable, or otherwise on
            // the first cell the ring search finds.
            int[] heroTile = findNearestFreeTile(data[2], data[3]);
            newHero.gridX = heroTile[0];
            newHero.gridY = heroTile[1];
            boardLayout[heroTile[0]][heroTile[1]] = data[0];
            // The sprite position is the cell's screen position plus 16 to the right and 6 up.
            newHero.posX = cellScreenX[heroTile[0]][heroTile[1]] + 16;
            newHero.posY = cellScreenY[heroTile[0]][heroTile[1]] - 6;
            SkillData skill;
            // SkillData is cached in the static heroDataByKey under data[1], so every BattleScreen
            // shares one instance per key. stepSpawnEnemy builds a new one each time instead.
            if (heroDataByKey.containsKey(String.valueOf(data[1]))) {
                skill = (SkillData) heroDataByKey.get(String.valueOf(data[1]));
            } else {
                skill = new SkillData(data[1], 0, 0);
                heroDataByKey.put(String.valueOf(data[1]), skill);
            }
            newHero.loadLevel(skill, data[0], 1);
            newHero.repeat = true;
            newHero.active = true;
            newHero.playAnimationFacing(data[4], data[5], 1);
            newHero.setIdleAnimation(data[6]);
            // The step lasts as long as the spawn animation.
            stepTimer = newHero.getAnimationDuration();
            unitsById.put(String.valueOf(data[0]), newHero);
            // registerUnit inserts the unit in draw order and recomputes the gauge rate of every
            // unit.
            registerUnit(newHero);
            {
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                } else {
                    stepTimer = -1;
                    currentCommand = NO_INDEX;
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
            }
        }

    }

    private void stepSpawnEnemy() {
        if (stepTimer == -1) {
            if (boardLayout == null) {
                boardLayout = new int[mapWidth][mapHeight];
                for (int i = 0; i < mapWidth; i++) {
                    for (int j = 0; j < mapHeight; j++) {
                        boardLayout[i][j] = -1;
                    }
                }
            }
            int[] data = (int[]) enemySpawns.elementAt(commandArgument);
            // Enemies use a fresh SkillData each time, so no data carries over between battles.
            Player2 newEnemy = new Player2((SpriteData) animCache.get(String.valueOf(data[1])));
            int[] enemyTile = findNearestFreeTile(data[2], data[3]);
            newEnemy.gridX = enemyTile[0];
            newEnemy.gridY = enemyTile[1];
            boardLayout[enemyTile[0]][enemyTile[1]] = data[0];
            newEnemy.posX = cellScreenX[enemyTile[0]][enemyTile[1]] + 16;
            newEnemy.posY = cellScreenY[enemyTile[0]][enemyTile[1]] - 6;
            // data[7] is used only here. loadLevel gets 0 as its last argument, where
            // stepSpawnHero passes 1.
            newEnemy.loadLevel(new SkillData(data[1], data[7]), data[0], 0);
            newEnemy.repeat = true;
            newEnemy.active = true;
            newEnemy.playAnimationFacing(data[4], data[5], 1);
            newEnemy.setIdleAnimation(data[6]);
            stepTimer = newEnemy.getAnimationDuration();
            unitsById.put(String.valueOf(data[0]), newEnemy);
            registerUnit(newEnemy);
            {
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                } else {
                    stepTimer = -1;
                    currentCommand = NO_INDEX;
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
            }
        }

    }

    private void stepPlayAnimation() {
        if (stepTimer == -1) {
            int[] animationArgs = new int[4];
            System.arraycopy(commandStream, commandPosition - 4, animationArgs, 0, 4);
            // animationArgs[0] selects the target. -1 moves magicSprite to pixel position
            // animationArgs[2],animationArgs[3]. -2 hides it for one frame. Any other value is a
            // unit id in unitsById.
            if (animationArgs[0] == -1) {
                magicSprite.visible = true;
                magicSprite.playAnimation(animationArgs[1], 1);
                magicSprite.posX = animationArgs[2];
                magicSprite.posY = animationArgs[3];
                stepTimer = magicSprite.getAnimationDuration();
            } else if (animationArgs[0] == -2) {
                magicSprite.visible = false;
                stepTimer = 1;
            } else {
                Player2 animatedUnit = (Player2) unitsById.get(String.valueOf(animationArgs[0]));
                animatedUnit.playAnimationFacing(animationArgs[1], animationArgs[2], animationArgs[3]);
                stepTimer = animatedUnit.getAnimationDuration();
            }
            {
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                } else {
                    stepTimer = -1;
                    currentCommand = NO_INDEX;
                    // The grid is rebuilt when each animation ends, so boardLayout follows any
                    // change to unit cells made while it played.
                    rebuildGrid();
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
                stepTimer = -1;
                currentCommand = NO_INDEX;
                rebuildGrid();
            }
        }

    }

    private void stepRunSequence() {
        if (animationSequence == null) {
            // Loaded once per sequence. While animationSequence is non-null,
            // animationSequenceOffset is the read offset into it, with four ints per move: the unit
            // id, then three playAnimationFacing arguments.
            animationSequence = (int[]) unitAnimations.elementAt(commandArgument);
            animationSequenceOffset = 0;
        }

        if (stepTimer == -1) {
            // Each record's unit is made active and repeating before its animation starts. The
            // next record starts only after this one's duration.
            Player2 sequenceUnit = (Player2) unitsById.get(String.valueOf(animationSequence[animationSequenceOffset]));
            sequenceUnit.active = true;
            sequenceUnit.repeat = true;
            sequenceUnit.playAnimationFacing(animationSequence[animationSequenceOffset + 1], animationSequence[animationSequenceOffset + 2], animationSequence[animationSequenceOffset + 3]);
            stepTimer = sequenceUnit.getAnimationDuration();
            {
                if (stepTimer != 1) {
                    stepTimer--;
                    return;
                } else {
                    stepTimer = -1;
                    // Unlike the other steps, this one leaves currentCommand alone and hands
                    // control to advanceReplay.
                    advanceReplay();
                }
            }
        } else {
            stepTimer--;
            if (stepTimer == 0) {
                stepTimer = -1;
                advanceReplay();
            }
        }

    }

    private void stepShowText() {
        if (stepTimer == -1) {
            String[] speech = (String[]) speeches.elementAt(commandArgument);
            speechText = speech[1];
            // Setting 0 rather than a countdown keeps the text from being reloaded on later calls.
            // currentCommand is not cleared, so the step stays current until something else moves
            // on.
            stepTimer = 0;
            // The text wraps at 110 pixels in menuFont with no extra separator.
            speechLines = GameCanvas.wrapText(speechText, menuFont, 110, "");
            speakerId = Integer.parseInt(speech[0]);
            speechPage = 0;
            // Pages are the line count divided by 3, rounded up: 7 lines give 3 pages.
            speechPageCount = ((speechLines.size() % 3 == 0) ? (speechLines.size() / 3)
                    : (speechLines.size() / 3 + 1));
        }
    }

    public final void runCurrentStep() {
        // Command codes: 0 spawn hero, 1 spawn enemy, 2 speech, 3 camera jump, 4 camera pan, 5
        // unit sequence, 6 screen mode, 7 board reset, 8 next level, 9 remove unit, 10 scripted
        // walk, 11 trigger write, 110 animation, 111 health change, 113 experience, 114 level up.
        switch (currentCommand) {
            case NO_INDEX:
            default:
                return;
            case 0:
                stepSpawnHero();
                break;
            case 1:
                stepSpawnEnemy();
                break;
            case 2:
                stepShowText();
                break;
            case 3:
                jumpCamera();
                break;
            case 4:
                panCamera();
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
                stepNextLevel();
                return;
            case 9:
                removeUnit();
                break;
            case 11:
                stepSetTrigger();
                break;
            case 110:
                stepPlayAnimation();
                return;
            case 114:
                stepShowLevelUp();
                return;
            case 111:
                showHealthChange();
                return;
            case 113:
                stepShowExperience();
                return;
            case 10:
                startMoveSequence();
                streamFormat = 1;
                return;
        }

        // Only the cases that break clear savedCommandStream. The cases that return, and the idle
        // -1 case, keep it.
        savedCommandStream = null;
    }

    private void markConnectedTiles(boolean[][] tiles, int col, int row, int depth) {
        // The start cell is marked even if it is not walkable.
        if (!tiles[col][row]) {
            tiles[col][row] = true;
        }
        if (depth == 0) {
            return;
        }
        boolean[] dirOpen = {false, false, false, false};
        // A neighbour is joined when walkableTerrain is true and its height differs by at most
        // layerHeight. Depth 0 marks only the start tile.
        if (col > 0 && walkableTerrain[col - 1][row]
                && Math.abs(heightMap[col - 1][row] - heightMap[col][row]) <= layerHeight) {
            tiles[col - 1][row] = true;
            dirOpen[0] = true;
        }
        if (col < mapWidth - 1 && walkableTerrain[col + 1][row]
                && Math.abs(heightMap[col + 1][row] - heightMap[col][row]) <= layerHeight) {
            tiles[col + 1][row] = true;
            dirOpen[1] = true;
        }
        if (row > 0 && walkableTerrain[col][row - 1]
                && Math.abs(heightMap[col][row - 1] - heightMap[col][row]) <= layerHeight) {
            tiles[col][row - 1] = true;
            dirOpen[2] = true;
        }
        if (row < mapHeight - 1 && walkableTerrain[col][row + 1]
                && Math.abs(heightMap[col][row + 1] - heightMap[col][row]) <= layerHeight) {
            tiles[col][row + 1] = true;
            dirOpen[3] = true;
        }
        // Neighbours opened at depth 1 are marked but not expanded, and each level of recursion
        // spends one step. Example: depth 2 from (5,5) on open flat ground marks every cell within
        // Manhattan distance 2.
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
     * Spreads the same way as markConnectedTiles, but tests passableCells and writes into
     * reachable. There is no depth 0 check, so depth 0 and depth 1 both mark the start tile and its
     * open neighbours.
     */
    private void markReachableTiles(int col, int row, int depth) {
        if (!reachable[col][row]) {
            reachable[col][row] = true;
        }
        boolean[] dirOpen = {false, false, false, false};
        if (col > 0 && passableCells[col - 1][row]
                && Math.abs(heightMap[col - 1][row] - heightMap[col][row]) <= layerHeight) {
            reachable[col - 1][row] = true;
            dirOpen[0] = true;
        }
        if (col < mapWidth - 1 && passableCells[col + 1][row]
                && Math.abs(heightMap[col + 1][row] - heightMap[col][row]) <= layerHeight) {
            reachable[col + 1][row] = true;
            dirOpen[1] = true;
        }
        if (row > 0 && passableCells[col][row - 1]
                && Math.abs(heightMap[col][row - 1] - heightMap[col][row]) <= layerHeight) {
            reachable[col][row - 1] = true;
            dirOpen[2] = true;
        }
        if (row < mapHeight - 1 && passableCells[col][row + 1]
                && Math.abs(heightMap[col][row + 1] - heightMap[col][row]) <= layerHeight) {
            reachable[col][row + 1] = true;
            dirOpen[3] = true;
        }
        // Any depth of 1 or less stops after the neighbours, so depth 0 behaves like depth 1.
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
     * Rectangles are {x, y, w, h}, and the tests are strict, so rectangles that only touch do not
     * overlap. Example: {0, 0, 10, 10} and {10, 0, 5, 5} give false.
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
    private void clampCameraToTile(int tileCol, int tileRow) {
        // Projects the tile centre without cell height, using tileHeight / 2 and the full layer
        // stack as the base.
        int startY = 30 + tileHeight / 2 + layerHeight * layerCount;
        int tx = 0 + mapHeight * tileWidth / 2 + (tileCol - tileRow) * tileWidth / 2;
        int ty = startY + 0 + (tileCol + tileRow) * tileHeight / 2;
        // Centres a 176 by 220 view and clamps it to the map. Example: mapPixelW 400 and tx 350
        // give 350 + 88 > 400, so offsetX is 224, while tx 50 gives 0.
        offsetX = (tx - 88 < 0) ? 0 : ((tx + 88 > mapPixelW) ? (mapPixelW - 176) : (tx - 88));
        offsetY = (ty - 110 < 0) ? 0 : ((ty + 110 > mapPixelH) ? (mapPixelH - 220) : (ty - 110));
    }
}
