import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    public static final int[] specialIds = {7, 8, 9, 10, 14, 15, 19, 21, 22, 38, 39, 54, 55, 60, 61, 81};
    public static int[][] sharedGrid;
    public Hashtable resourceTable;
    public int pendingIndex = -1;
    /** Current input mode of the battle screen */
    public int inputMode = 0;
    public int lastIndex = -1;
    public Image overlayImage;
    /** Effect value of the selected skill on the unit under the cursor */
    public int cursorEffectValue;
    /** Tile chosen by the AI as its target */
    public int[] aiTarget;
    /** Currently highlighted skill in the skill menu */
    public int skillCursor = 0;
    /** First visible row of the skill menu */
    public int skillScroll = 0;
    /** Number of skills in the skill menu */
    public int skillCount = 0;
    public int markedIndex = -1;
    public int stepCounter = 0;
    public boolean busy = false;
    /** Current battle state (3 = gauges running, 1 = player turn, 5 = AI turn) */
    public int actionState = -1;
    public int gameMode = -2;
    public int choiceIndex = -1;
    /** Countdown for the "+5" gain text */
    public int gainTextTimer = 0;
    public boolean showGainText = false;
    /** Countdown for the HP change text */
    public int hpTextTimer = 0;
    /** Countdown for the experience panel */
    public int expPanelTimer = 0;
    /** Countdown for the level-up image */
    public int levelUpTimer = 0;
    /** Unit the map pointer is shown above */
    public Player pointedUnit = null;
    /** Screen position of the current floating effect */
    public int effectX;
    public int effectY;
    /** Units hit by the selected skill, as {unit id, value} */
    public Vector skillTargets = new Vector<>();
    public int hpChange = -1;
    public int expGained = -1;
    /** Map cursor position */
    public int cursorX = 8;
    public int cursorY = 8;
    public int aiStep = 0;
    /** Countdown for the battle start image */
    public int battleStartTimer = 0;
    public Image pointerImage = null;
    /** Frame counter of the AI turn */
    public int aiTimer = 0;
    public Image scrollArrowImage = null;
    /** Current animation frame (0-3) */
    public int animFrame = 0;
    public static final Font boldFont = Font.getFont(0, 1, 8);
    public Player currentHero = null;
    public int browseIndex = -1;
    public boolean[][] moveRangeMap = (boolean[][]) null;
    public boolean[][] skillRangeMap = (boolean[][]) null;
    public boolean[][] skillAreaMap = (boolean[][]) null;
    public boolean turnStarted = false;
    public Vector effects = new Vector<>();
    public Vector planObjects = new Vector<>();
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    /** Screen coordinates of each map tile */
    public int[][] tileScreenX;
    public int[][] tileScreenY;
    /** Map scroll offset */
    public int scrollX;
    public int scrollY;
    public Image levelUpImage;
    /** Arrow images shown around the current unit */
    public Image[] directionArrows;
    public int arrowFrame;
    public Image battleStartImage;
    public boolean canMove;
    /** Portrait images by class id */
    public static Hashtable portraitsByClass;
    public Vector actionResults;
    /** Units by id (as string) */
    public Hashtable playerMap;
    public Vector allUnits;
    /** Id of the unit on each tile, -1 if empty */
    public int[][] unitIdAt;

    /** Advances every unit's gauge and starts the turn of the first unit whose gauge is full. */
    private void processHitResults(Graphics graphics) {
        // In state 3 the results are cleared and rebuilt every frame after applyGravity, so each
        // entry holds {id, class id, gravityVelocity[0], side} as it stands after this frame's
        // advance.
        if (actionState == 3) {
            canMove = false;
            actionResults.removeAllElements();
            for (int i = 0; i < allUnits.size(); i++) {
                ((Player) allUnits.elementAt(i)).applyGravity();
            }
            for (int i = 0; i < allUnits.size(); i++) {
                Player unit = (Player) allUnits.elementAt(i);
                addBattleResult(new int[]{unit.id, unit.getClassId(), unit.gravityVelocity[0], unit.side});
            }
        }
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < actionResults.size(); i++) {}
        if (actionState == 3) {
            for (int i = actionResults.size() - 1; i >= 0; i--) {
                int[] result;
                // Results are scanned from last to first, so if several gauges pass 140 in the
                // same frame, the unit latest in allUnits takes the turn. A gauge of exactly 140
                // does not start a turn.
                if ((result = (int[]) actionResults.elementAt(i))[2] > 140) {
                    canMove = true;
                    currentHero = (Player) playerMap.get(String.valueOf(result[0]));
                    // Side 0 is played by the AI (state 5, gameMode 1). Any other side gets player
                    // input (state 1) with the gem list and a fresh plan entry.
                    if (currentHero.side == 0) {
                        actionState = 5;
                        gameMode = 1;
                    } else {
                        browseIndex = 0;
                        initGemList(true);
                        planObjects.addElement(new int[]{0, -2});
                        actionState = 1;
                        gameMode = -1;
                    }
                    showGainText = true;
                    currentHero.addMana(5);
                    calculateMoveRange(currentHero);
                    cursorX = currentHero.mapX;
                    cursorY = currentHero.mapY;
                    effects.addElement(new int[]{4, cursorX, cursorY, 8, 4});
                    turnStarted = true;
                    inputMode = 1;
                    // Only one turn starts per frame; the return leaves the remaining results
                    // unchecked until the gauges run again.
                    return;
                }
            }
        }
    }

    /** Draws the rising "+5" text above the current unit at the start of its turn. */
    private void drawDamageText(Graphics graphics) {
        // A timer of 0 means the text has not started, so the first call sets it to 10. Timers 10
        // to 6 draw the text from baseY up to baseY-4, and 5 to 1 hold it at baseY-5. After 10
        // frames showGainText is cleared.
        if (gainTextTimer == 0) {
            gainTextTimer = 10;
        }
        int tileX = tileScreenX[currentHero.mapX][currentHero.mapY];
        int tileY = tileScreenY[currentHero.mapX][currentHero.mapY];
        int width = tileWidth;
        int centerX = tileX + tileWidth / 2;
        int baseY = tileY - 50;
        graphics.setClip(tileX, tileY - 70, width, 70);
        int textY;
        if (gainTextTimer > 5) {
            textY = baseY - 10 + gainTextTimer;
        } else {
            textY = baseY - 5;
        }
        GameCanvas.drawOutlinedString(graphics, new StringBuffer().append("+").append(String.valueOf(5)).toString(),
                0, 0, 255, 255, 255, 255, centerX, textY, 17);
        if (--gainTextTimer == 0) {
            showGainText = false;
        }
    }

    /** Draws the experience panel. */
    private void drawExpGain(Graphics graphics) {
        if (expPanelTimer == 0) {
            expPanelTimer = 19;
        }
        int height = boldFont.getHeight() * 2 + 20;
        int top = (220 - height) / 2;
        graphics.setClip(58, top, 60, height);
        drawFrameBorder(graphics, 58, top, 60, height, 1);
        graphics.setColor(50, 50, 50);
        graphics.drawString("\u7ecf\u9a8c", 88, top + 10, 17);
        graphics.setColor(255, 50, 50);
        graphics.drawString(String.valueOf(expGained), 88, top + 10 + boldFont.getHeight(), 17);
        hpTextTimer--;
    }

    /** Draws the level-up image rising out of the effect position. */
    private void drawXpNumber(Graphics graphics) {
        // The first call sets 19. The timer is decremented on every call and is set to 19 again
        // when a later call finds it at 0.
        if (levelUpTimer == 0) {
            levelUpTimer = 19;
        }
        int width = levelUpImage.getWidth();
        int height = levelUpImage.getHeight();
        int left = effectX - width / 2;
        int bottom = effectY + 20;
        graphics.setClip(left, bottom, width, height);
        int rise;
        if (levelUpTimer > 10) {
            // While the timer runs from 19 to 11, the image rises by height*(20-timer)/10. With a
            // height of 40 and a timer of 15, it rises 20. From 10 down it stays a full height up.
            // Clip and image move together.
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
    private void drawHpChangeNumber(Graphics graphics) {
        // The first call sets 9. Timer 9 draws at effectY-1 and timer 6 at effectY-4; from 5 down
        // the text holds at effectY-5.
        if (hpTextTimer == 0) {
            hpTextTimer = 9;
        }
        int width = tileWidth;
        graphics.setClip(effectX - width / 2, effectY - 35, width, 70);
        String text;
        int outlineRed;
        // String.valueOf already adds the minus sign to losses. Zero and gains get "+", so 0 shows
        // as "+0". Only the red outline component differs between the two cases.
        if (hpChange < 0) {
            text = String.valueOf(hpChange);
            outlineRed = 0;
        } else {
            text = new StringBuffer().append("+").append(String.valueOf(hpChange)).toString();
            outlineRed = 255;
        }
        int textY;
        if (hpTextTimer > 5) {
            textY = effectY - 10 + hpTextTimer;
        } else {
            textY = effectY - 5;
        }
        GameCanvas.drawOutlinedString(graphics, text, 255, 255, 255, outlineRed, 0, 0, effectX, textY, 17);
        hpTextTimer--;
    }

    /** Shows the battle start image, then starts the gauges. */
    private void drawUseStartPrompt(Graphics graphics) {
        // On the first frame the results are built from the units without applying gravity. After
        // 10 frames the gauges start in state 3.
        if (battleStartTimer == 0) {
            battleStartTimer = 10;
            actionResults.removeAllElements();
            for (int i = 0; i < allUnits.size(); i++) {
                allUnits.elementAt(i);
            }
            for (int i = 0; i < allUnits.size(); i++) {
                Player unit = (Player) allUnits.elementAt(i);
                addBattleResult(new int[]{unit.id, unit.getClassId(), unit.gravityVelocity[0], unit.side});
            }
        }
        // Anchor 3 centres the image on (88, 110), the middle of the 176 by 220 area used
        // throughout.
        graphics.drawImage(battleStartImage, 88, 110, 3);
        if (--battleStartTimer == 0) {
            actionState = 3;
            GameCanvas.playSound(1, true);
        }
    }

    /** Builds the move range of the current unit and drives the AI's move step. */
    private void prepareMoveRange() {
        // The range is built once while moveRangeMap is null. It must be set back to null before
        // another unit's range can be built.
        if (moveRangeMap == null) {
            moveRangeMap = new boolean[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    moveRangeMap[x][y] = false;
                }
            }
            fillMoveRange(currentHero.mapX, currentHero.mapY, currentHero.getMoveRange());
        }
        if (actionState == 5) {
            // The target and cursor are set on the frame where aiTimer is 34, and the move step
            // runs on the frame where it is 25. Each runs only on its matching frame.
            if (aiTimer == 34) {
                aiTarget = chooseAiTarget();
                cursorX = aiTarget[0];
                cursorY = aiTarget[1];
                aiStep = 2;
            }
            if (aiTimer == 25) {
                aiMoveStep(5);
            }
        }
    }

    /** Draws the skill menu with names and costs, at most three rows at a time. */
    private void drawSkillMenu(Graphics graphics) {
        Font font = graphics.getFont();
        String[] names = currentHero.getSkillNames(1);
        int[] costs = currentHero.getSkillCosts(1);
        skillCount = names.length;
        int rowHeight = boldFont.getHeight() + 5;
        // At most three rows are shown. With a row height of 17 and five skills, the height is 81
        // and top is 69. With no skills the frame is 30 high and no rows are drawn.
        int visibleRows = skillCount > 2 ? 3 : skillCount;
        int height = rowHeight * visibleRows + 30;
        int top = (220 - height) / 2;
        // The arrow sheet holds 4 frames side by side, and animFrame (0 to 3) picks one.
        int arrowWidth = scrollArrowImage.getWidth() / 4;
        int arrowHeight = scrollArrowImage.getHeight();
        drawFrameBorder(graphics, 26, top, 123, height, 1);
        graphics.setClip(26, top, 123, height);
        for (int row = 0; row < 3 && row + skillScroll < skillCount; row++) {
            int index = row + skillScroll;
            int rowY = top + 18 + rowHeight * row;
            if (index == skillCursor) {
                // The cursor sheet stacks 4 frames vertically, so its height is divided by 4.
                int cursorHeight = GameCanvas.menuCursorImage.getHeight() / 4;
                int cursorWidth = GameCanvas.menuCursorImage.getWidth();
                if (currentHero.mana >= costs[index]) {
                    GameCanvas.drawOutlinedString(graphics, names[index], 255, 255, 0, 255, 153, 0, 55, rowY, 20);
                    GameCanvas.drawOutlinedString(graphics, String.valueOf(costs[index]), 255, 255, 0, 255, 153, 0, 119, rowY, 20);
                } else {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(names[index], 55, rowY, 20);
                    graphics.drawString(String.valueOf(costs[index]), 119, rowY, 20);
                }
                // The clip is narrowed to one cursor frame and then restored to the panel, so
                // later rows stay clipped to the frame.
                graphics.setClip(41, rowY + 3, cursorWidth, cursorHeight);
                graphics.drawImage(GameCanvas.menuCursorSheet, 41, rowY + 3 - animFrame * cursorHeight, 0);
                graphics.setClip(26, top, 123, height);
            } else {
                // affordable skills in black, others in red
                graphics.setColor(currentHero.mana >= costs[index] ? 0 : 255, 0, 0);
                graphics.drawString(names[index], 55, rowY, 20);
                // A cost of 0 shows as "-" only on rows that are not highlighted.
                graphics.drawString(costs[index] == 0 ? "-" : String.valueOf(costs[index]), 119, rowY, 20);
            }
        }
        if (skillScroll > 0) {
            graphics.setClip(26 + (123 - arrowWidth) / 2, top + 7, arrowWidth, arrowHeight);
            // Transform 3 is a 180-degree rotation, so the upper arrow is the lower arrow's frame
            // turned over.
            graphics.drawRegion(scrollArrowImage, animFrame * arrowWidth, 0, arrowWidth, arrowHeight, 3,
                    26 + (123 - arrowWidth) / 2, top + 5, 0);
        }
        // The lower arrow shows only while rows remain below the three visible ones.
        if (skillScroll + 3 < skillCount) {
            graphics.setClip(26 + (123 - arrowWidth) / 2, top + height - 15, arrowWidth, arrowHeight);
            graphics.drawImage(scrollArrowImage, 26 + (123 - arrowWidth) / 2 - animFrame * arrowWidth, top + height - 15, 0);
        }
        // Restores the font that was current on entry.
        graphics.setFont(font);
    }

    /** Builds the area of the selected skill around the cursor and collects the units it affects. */
    private void prepareSkillTargets() {
        // The area and target list are built only while skillAreaMap is null. cursorEffectValue
        // changes only when a matching unit stands on the cursor tile; otherwise it keeps its
        // previous value.
        if (skillAreaMap == null) {
            skillAreaMap = new boolean[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    skillAreaMap[x][y] = false;
                }
            }
            markArea(skillAreaMap, cursorX, cursorY, currentHero.getSkillArea(skillCursor));
            skillTargets.removeAllElements();
            int skillType = currentHero.getSkillType(skillCursor);
            if (skillAreaMap != null) {
                // types from 11 on act on allies, the others on enemies
                if (skillType >= 11) {
                    for (int x = 0; x < mapWidth; x++) {
                        for (int y = 0; y < mapHeight; y++) {
                            if (skillAreaMap[x][y] && unitIdAt[x][y] != -1) {
                                // Ids in unitIdAt are looked up as strings, so every id on the map
                                // must have an entry in playerMap.
                                Player target = (Player) playerMap.get(String.valueOf(unitIdAt[x][y]));
                                if (currentHero.side == target.side) {
                                    // The effect is computed from the hero's own tile, not from
                                    // the cursor tile.
                                    int value = currentHero.computeSkillEffect(skillCursor, target,
                                            new int[]{currentHero.mapX, currentHero.mapY});
                                    if (x == cursorX && y == cursorY) {
                                        cursorEffectValue = value;
                                    }
                                    skillTargets.addElement(new int[]{unitIdAt[x][y], value});
                                }
                            }
                        }
                    }
                    return;
                }
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        if (skillAreaMap[x][y] && unitIdAt[x][y] != -1) {
                            Player target = (Player) playerMap.get(String.valueOf(unitIdAt[x][y]));
                            if (currentHero.side != target.side) {
                                int value;
                                if ((value = currentHero.computeSkillEffect(skillCursor, target,
                                        new int[]{currentHero.mapX, currentHero.mapY})) < 1) {
                                    value = 1;
                                }
                                if (x == cursorX && y == cursorY) {
                                    cursorEffectValue = -value;
                                }
                                skillTargets.addElement(new int[]{unitIdAt[x][y], -value});
                            }
                        }
                    }
                }
            }
        }
    }

    /** Builds the range of the selected skill and drives the AI's skill step. */
    private void prepareSkillRange() {
        // The range is centred on the hero, while the skill area is centred on the cursor.
        if (skillRangeMap == null) {
            skillRangeMap = new boolean[mapWidth][mapHeight];
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    skillRangeMap[x][y] = false;
                }
            }
            markArea(skillRangeMap, currentHero.mapX, currentHero.mapY, currentHero.getSkillRange(skillCursor));
        }
        if (actionState == 5 && aiTimer == 15) {
            aiSkillStep(5);
        }
    }

    /** Draws the four arrows around the current unit, the one it faces moving outwards. */
    private void drawDirectionArrows(Graphics graphics) {
        int x = currentHero.screenX;
        // getLift raises the arrows by the unit's lift.
        int y = currentHero.screenY - currentHero.getLift();
        // arrowFrame cycles 0 to 3, so offset is 0, 0, 1, 1. When offset is 1, the facing arrow
        // moves out 4 px sideways and 2 px vertically. Shifting the image left by 14 under a
        // 14-wide clip shows its second 14-pixel column.
        int offset = arrowFrame / 2;
        if (currentHero.facing == 1) {
            graphics.setClip(x - 14 - offset * 4, y + offset * 2, 14, 11);
            graphics.drawImage(directionArrows[1], x - offset * 14 - offset * 4 - 14, y + offset * 2, 0);
            graphics.setClip(x, y, 14, 11);
            graphics.drawImage(directionArrows[3], x, y, 0);
            graphics.setClip(x, y - 11, 14, 11);
            graphics.drawImage(directionArrows[0], x, y - 11, 0);
            graphics.setClip(x - 14, y - 11, 14, 11);
            graphics.drawImage(directionArrows[2], x - 14, y - 11, 0);
        }
        if (currentHero.facing == 0) {
            graphics.setClip(x + offset * 4, y - 11 - offset * 2, 14, 11);
            graphics.drawImage(directionArrows[0], x - offset * 14 + offset * 4, y - 11 - offset * 2, 0);
            graphics.setClip(x - 14, y, 14, 11);
            graphics.drawImage(directionArrows[1], x - 14, y, 0);
            graphics.setClip(x - 14, y - 11, 14, 11);
            graphics.drawImage(directionArrows[2], x - 14, y - 11, 0);
            graphics.setClip(x, y, 14, 11);
            graphics.drawImage(directionArrows[3], x, y, 0);
        }
        if (currentHero.facing == 2) {
            graphics.setClip(x - 14 - offset * 4, y - 11 - offset * 2, 14, 11);
            graphics.drawImage(directionArrows[2], x - offset * 14 - offset * 4 - 14, y - 11 - offset * 2, 0);
            graphics.setClip(x, y - 11, 14, 11);
            graphics.drawImage(directionArrows[0], x, y - 11, 0);
            graphics.setClip(x - 14, y, 14, 11);
            graphics.drawImage(directionArrows[1], x - 14, y, 0);
            graphics.setClip(x, y, 14, 11);
            graphics.drawImage(directionArrows[3], x, y, 0);
        }
        if (currentHero.facing == 3) {
            graphics.setClip(x + offset * 4, y + offset * 2, 14, 11);
            graphics.drawImage(directionArrows[3], x - offset * 14 + offset * 4, y + offset * 2, 0);
            graphics.setClip(x, y - 11, 14, 11);
            graphics.drawImage(directionArrows[0], x, y - 11, 0);
            graphics.setClip(x - 14, y, 14, 11);
            graphics.drawImage(directionArrows[1], x - 14, y, 0);
            graphics.setClip(x - 14, y - 11, 14, 11);
            graphics.drawImage(directionArrows[2], x - 14, y - 11, 0);
        }
        arrowFrame++;
        arrowFrame %= 4;
    }

    /** Draws the info panel and the pointer above the pointed unit; on the AI turn it confirms the action. */
    private void drawMapCursor(Graphics graphics) {
        graphics.setClip(0, 100, 10, 10);
        graphics.setClip(0, 0, 176, 220);
        drawInfoPanel(graphics, boldFont, 0, 0, 128, 45, false, true);
        // On the AI turn the action is confirmed when aiTimer is 5 and no pointer is drawn.
        // Otherwise pointedUnit must be set.
        if (actionState == 5) {
            if (aiTimer == 5) {
                aiConfirmStep(5);
                return;
            }
        } else {
            int width = pointerImage.getWidth() / 4;
            int height = pointerImage.getHeight();
            int x = pointedUnit.screenX;
            int y = pointedUnit.screenY - pointedUnit.getLift() - height;
            // Unit screen coordinates are in map space, so the scroll offset is applied and then
            // undone, leaving later drawing unshifted.
            graphics.translate(-scrollX, -scrollY);
            graphics.setClip(x - width / 2, y, width, height);
            graphics.drawImage(pointerImage, x - width / 2 - animFrame * width, y, 0);
            graphics.translate(scrollX, scrollY);
        }
    }

    /** Draws the status panel of the current unit with portrait and stats. */
    private void drawStatusPanel(Graphics graphics) {
        Font font;
        // Line spacing comes from the current font, while boldFont only sizes the panel height.
        int lineHeight = (font = graphics.getFont()).getHeight();
        // There must be a portrait entry for the class id, as a string, with at least one image.
        Image[] portraits = (Image[]) portraitsByClass.get(String.valueOf(currentHero.getClassId()));
        int rankWidth;
        // The panel is seven rank-name widths plus 40. With a rankWidth of 18, the width is 166
        // and left is 5. The stats column starts two rank widths left of the name column.
        int width = (rankWidth = font.stringWidth(rankNames[1])) * 7 + 40;
        int height = boldFont.getHeight() * 8 + 30;
        int left = (176 - width) / 2;
        int top = (220 - height) / 2;
        int textX = left + 50;
        int textY = top + 15;
        int portraitX = left + 20;
        int portraitY = textY + 2 * lineHeight;
        int statsX = textX - rankWidth * 2;
        int portraitCenterX = portraitX + portraits[0].getWidth() / 2;
        drawFrameBorder(graphics, left, top, width, height, 1);
        graphics.setClip(left, top, width, height);
        graphics.setColor(50, 50, 50);
        // Anchor 36 places the portrait's bottom left corner at the given point.
        graphics.drawImage(portraits[0], portraitX, portraitY, 36);
        graphics.drawString("\u7b49\u7ea7", portraitCenterX, textY + lineHeight * 2, 17);
        // getLevel() must be a valid index into rankNames.
        graphics.drawString(rankNames[currentHero.getLevel()], portraitCenterX, textY + lineHeight * 3, 17);
        graphics.drawString(new StringBuffer().append("\u59d3\u540d:").append(String.valueOf(currentHero.getName())).toString(),
                textX, textY, 20);
        graphics.drawString(new StringBuffer().append("\u751f\u547d\u503c:").append(String.valueOf(currentHero.getHp())).toString(),
                textX, textY + lineHeight, 20);
        graphics.drawString(new StringBuffer().append("\u9b54\u6cd5\u503c:").append(String.valueOf(currentHero.getMp())).toString(),
                textX, textY + lineHeight * 2, 20);
        graphics.drawString(new StringBuffer().append("\u7ecf\u9a8c\u503c:").append(String.valueOf(currentHero.getExp())).toString(),
                textX, textY + lineHeight * 3, 20);
        graphics.drawString(new StringBuffer().append("\u7269\u7406\u653b\u51fb\u529b:").append(String.valueOf(currentHero.getAttack()))
                .toString(), statsX, textY + lineHeight * 4, 20);
        graphics.drawString(new StringBuffer().append("\u9b54\u6cd5\u653b\u51fb\u529b:").append(String.valueOf(currentHero.getMagicAttack()))
                .toString(), statsX, textY + lineHeight * 5, 20);
        graphics.drawString(new StringBuffer().append("\u7269\u7406\u9632\u5fa1\u529b:").append(String.valueOf(currentHero.getDefense()))
                .toString(), statsX, textY + lineHeight * 6, 20);
        graphics.drawString(new StringBuffer().append("\u9b54\u6cd5\u9632\u5fa1\u529b:").append(String.valueOf(currentHero.getMagicDefense()))
                .toString(), statsX, textY + lineHeight * 7, 20);
    }
}
