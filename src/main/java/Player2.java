/*
 * A grid-based unit that plays sprite animations, moving its pixel position by per-frame deltas
 * and, during jump animations, its grid cell. It also reads skill data from a SkillData level to
 * give costs, ranges and names, picks affordable skills, and computes damage or healing against
 * another Player2. It tracks health, mana, experience and a turn gauge. loadLevel must run before
 * any method that reads level, and playAnimation before advanceFrame or painting, since animIndex
 * starts at -1. saveState and restore share one int-array layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Player2
{
    public boolean visible = true;

    /**
     * Base indices of the animation groups treated as jumps; matchesType compares animIndex minus
     * direction against each of them.
     */
    public static final int[] JUMP_TYPES = new int[] { 4, 20, 24, };
    private boolean restoreOnLoop = false;
    /**
     * Indexed by a part's flip byte; index 0 is drawn with drawImage instead of drawRegion.
     */
    public static final int[] FLIP_TRANSFORMS = new int[] { Sprite.TRANS_NONE,
							   Sprite.TRANS_ROT90,
							   Sprite.TRANS_ROT180,
							   Sprite.TRANS_ROT270,
							   Sprite.TRANS_MIRROR,
							   Sprite.TRANS_MIRROR_ROT90,
							   Sprite.TRANS_MIRROR_ROT180,
							   Sprite.TRANS_MIRROR_ROT270,
							   
    };

    public boolean repeat = true;
    private boolean jumping = false;
    public boolean active = false;
    /**
     * Set by playAnimation to 1 to 4 for top, bottom, left or right jumps; advanceFrame reads it
     * to shift the grid cell for top and left moves.
     */
    private int moveDirection = -1;
    private int idleAnimation = -1;
    private int savedX = 0;
    private int savedY = 0;
    private SkillData level;
    private SpriteData sprites;
    public int direction = -1;

    public int posX = 0;
    public int posY = 0;

    public int gridX = 0;
    public int gridY = 0;
    /**
     * Second cell a jump occupies, or -1 when no jump is in progress; advanceFrame resets it to -1
     * when the jump ends.
     */
    public int otherGridX = -1;
    public int otherGridY = -1;

    public Player2(SpriteData data)
    {
	sprites = data;
	flags = new boolean[6];
	visible = true;
    }

    /**
     * Reads the saveState layout: grid x and y, pixel x and y, direction, then one int per flag
     * where only 1 means true. With 6 flags the array needs 11 elements.
     */
    public final void restore(int[] data)
    {
	gridX = data[0];
	gridY = data[1];
	posX = data[2];
	posY = data[3];
	direction = data[4];

	for ( int i = 0; i < flags.length; i++ ) {
	    flags[i] = ( data[5 + i] == 1 );
	}
    }

    public final int[] saveState()
    {
	int[] data = new int[5 + flags.length];

	data[0] = gridX;
	data[1] = gridY;
	data[2] = posX;
	data[3] = posY;
	data[4] = direction;

	for ( int i = 0; i < flags.length; i++ ) {
	    data[5 + i] = flags[i] ? 1 : 0;
	}

	return data;
    }

    /**
     * Frames per pass times repeatCount, so a looping animation (repeatCount 0) gives 0 and a
     * stopped one gives a negative value.
     */
    public final int getAnimationDuration()
    {
	return sprites.frameEntries[animIndex].length * repeatCount;
    }

    public final void setIdleAnimation(int index)
    {
	// Out-of-range indices are ignored and the previous idle animation stays.
	if (index >= 0 && index < sprites.frameEntries.length)
	    idleAnimation = index;
    }

    /**
     * Each cost is stored at i - 1 in an array one shorter than the entry count, so entry 1 lands
     * in slot 0.
     */
    public final int[] getCostsFrom(int start)
    {
	int[] costs = new int[level.entries.size() - 1];

	for ( int i = start; i < level.entries.size(); i++ ) {
	    int[] item = (int[]) level.entries.elementAt( i );

	    costs[i - 1] = SkillData.manaCosts[item[0]];
	}

	return costs;
    }

    /**
     * An index past the last entry gives 0 instead of throwing.
     */
    public final int getCost( int index )
    {
		if (index >= level.entries.size())
			return 0;
		
		int[] item = (int[]) level.entries.elementAt( index );

		return SkillData.manaCosts[item[0]];
    }

    /**
     * Only the empty-list case is guarded; a nonempty list with a bad index throws from elementAt.
     */
    public final int getSkillRange(int index)
    {
    	if (level.entries.size() == 0)
    	{
			return 0;
    	}
    	
	int[] item = (int[]) level.entries.elementAt(index);
	
	return SkillData.skillRanges[item[0]];
    }

    public final boolean isOffensiveSkill( int index )
    {
		if (level.entries.size() <= index)
			throw new ArrayIndexOutOfBoundsException();
		
		int[] item = (int[]) level.entries.elementAt(index);
		
		return SkillData.isOffensive[item[0]];
    }

    public final int getSkillArea(final int index)
    {
    	if (level.entries.size() == 0)
    	{
			return 0;
    	}
    	
	int[] item = (int[]) level.entries.elementAt(index);
	
	return SkillData.areaRadii[item[0]];
    }

    public final int getTypeId(final int index)
    {
    	if (level.entries.size() == 0)
    	{
    		return 0;
    	}
	else
	{
	    return ((int[]) level.entries.elementAt(index))[0];
	}
    }

    /**
     * Effect animations are offset by two: skill ids 0 and 1 give -1, and id 2 reads
     * effectAnimations[0].
     */
    public final int getEffectAnimation(int skillId)
    {
    	if (level.entries.size() == 0 || skillId - 2 < 0)
    	{
    		return -1;
    	}
    	else
    	{
    		return SkillData.effectAnimations[skillId - 2];
    	}
    }

    /**
     * Returns 1 or -1 when the attacker lies strictly inside the cone along the defender's facing
     * axis, otherwise 0. Example: defender facing 0 at (5,5), attacker at (5,7) gives dy 2, dx 0,
     * so 1; an attacker at (7,7) has abs(dx) equal to dy and gives 0.
     */
    private static int attackSide( Player2 defender, int[] attackerCell)
    {
		int dx = attackerCell[0] - defender.gridX;
		int dy = attackerCell[1] - defender.gridY;

	switch ( defender.direction ) {
	case 0:   // top
	    if ( dy > 0 && Math.abs( dx ) < dy ) {

		return 1;
	    }
	    else if ( dy < 0 && Math.abs( dx ) < -dy ) {

		return -1;
	    }
	    break;
	case 1:   // bottom
	    if ( dy > 0 && Math.abs( dx ) < dy ) {

		return -1;
	    }
	    else if ( dy < 0 && Math.abs( dx ) < -dy ) {

		return 1;
	    }
	    break;
	case 2:   // left
	    if ( dx > 0 && Math.abs( dy ) < dx ) {

		return 1;
	    }
	    else if ( dx < 0 && Math.abs( dy ) < -dx ) {

		return -1;
	    }
	    break;
	case 3:  // right
	    if ( dx > 0 && Math.abs( dy ) < dx ) {

		return -1;
	    }
	    else if ( dx < 0 && Math.abs( dy ) < -dx ) {

		return 1;
	    }
	    break;
	}
	
	return 0;
    }

    /**
     * The result starts at entry start, so names[0] is the name of that entry.
     */
    public final String[] getNamesFrom(int start)
    {
	int count = level.entryCount();

	String[] names = new String[count - start];

	for ( int i = start; i < count; i++ ) {
	    int[] item = level.getEntry( i );

	    names[i - start] = SkillData.skillNames[item[0]];
	}

	return names;
    }
    private byte getFrameWidth()
    {
	return sprites.frameEntries[animIndex][frameIndex][2];
    }
    private byte getFrameOffsetX()
    {
	return sprites.frameEntries[animIndex][frameIndex][0];
    }
    private byte getFrameOffsetY()
    {
	return sprites.frameEntries[animIndex][frameIndex][1];
    }
    /**
     * Returns x, y, width, height, where the top-left corner is the position minus the current
     * frame's offset.
     */
    public final int[] getFrameBounds()
    {
	return new int[] { posX - getFrameOffsetX(), posY - getFrameOffsetY(),
			   getFrameWidth(), getFrameHeight(), };
    }
    public final byte getFrameHeight()
    {
	return sprites.frameEntries[animIndex][frameIndex][3];
    }
    /**
     * playAnimation recomputes direction as animation % 4, so animationGroup must be a multiple of
     * 4 for the given direction to be kept.
     */
    public final void playAnimationFacing( int animationGroup, int direction, int numRepeats )
    {
	this.direction = direction;

	playAnimation( animationGroup + direction, numRepeats );
    }
    /**
     * Animations come in groups of four, one per direction, so animation % 4 is the facing.
     * frameIndex starts at -1 so the advanceFrame call below lands on frame 0.
     */
    public final void playAnimation( int animation, int numRepeats )
    {
	if (animation >= 0 && animation < sprites.frameEntries.length)
	{
	    direction = animation % 4;
	    animIndex = animation;
	    repeatCount = numRepeats;
	    frameIndex = -1;
	    currentPass = 1;
	    // Saved so restoreOnLoop can snap back to this position when a loop wraps.
	    savedX = posX;
	    savedY = posY;

	    // Only active units change grid cells; inactive ones just animate.
	    if ( active && isJumpAnimation())
	    {
		// For bottom and right, the grid cell advances now and otherGrid keeps the old cell. For
		// top and left, otherGrid marks the target and the grid only moves near the end of the
		// animation.
		switch (animation % 4)
		{
		case 0: // top
		    otherGridX = gridX;
		    otherGridY = gridY - 1;
		    jumping = true;
		    moveDirection = 1;
		    break;
		case 1: // bottom
		    otherGridX = gridX;
		    otherGridY = gridY;
		    ++gridY;
		    jumping = true;
		    moveDirection = 2;
		    break;
		case 2: // left
		    otherGridX = gridX - 1;
		    otherGridY = gridY;
		    jumping = true;
		    moveDirection = 3;
		    break;
		case 3: // right
		    otherGridX = gridX;
		    otherGridY = gridY;
		    ++gridX;
		    jumping = true;
		    moveDirection = 4;
		    break;
		}
	    }
	}
	// Runs even when the index was rejected, stepping whichever animation was already set.
	advanceFrame();
    }
    /**
     * repeatCount 0 loops forever, a positive value plays the animation that many times, and -1
     * leaves the frame untouched.
     */
    public final void advanceFrame()
    {
	// Looping mode: frameIndex wraps with modulo, and no pass counting or idle fallback happens.
	if ( repeatCount == 0 )
	{
	    frameIndex++;
	    frameIndex %= sprites.frameEntries[animIndex].length;

	    if ( active )
	    {
		// Bytes 4 and 5 of a frame entry are pixel deltas applied each time that frame becomes
		// current.
		posX += sprites.frameEntries[animIndex][frameIndex][4];
		posY += sprites.frameEntries[animIndex][frameIndex][5];

		if ( frameIndex == 0 && restoreOnLoop )
		{
		    posX = savedX;
		    posY = savedY;
		}
	    }
	}

	if ( repeatCount > 0 )
	{
	    // On the last pass, either fall back to the idle animation for this facing or stop with
	    // repeatCount -1. An unset idleAnimation (-1) with direction 0 is clamped to animation 0.
	    if ( currentPass == repeatCount )
	    {
		if ( isLastFrame() )
		{
		    if ( repeat )
		    {
			frameIndex = 0;
			// Idle groups are also four facings wide, so adding direction picks the one matching
			// the finished animation.
			animIndex = idleAnimation + direction;

			if (animIndex < 0)
			    animIndex = 0;

			repeatCount = 0;
			currentPass = -1;
		    }
		    else {
			repeatCount = -1;
		    }

		    if ( jumping )
		    {
			jumping = false;
			otherGridX = -1;
			otherGridY = -1;
		    }

		    return;
		}
		else if ( isNearEnd() && jumping )
		{
		    switch ( moveDirection )
		    {
		    case 1: // top
			otherGridY++;
			gridY--;
			break;
		    case 3: // left
			otherGridX++;
			gridX--;
			break;
		    default:
			break;
		    }
		}

		// Not yet on the last frame, so only step forward; the final-pass return above skips the
		// delta step below.
		frameIndex += 1;
	    }
	    else {
		// Earlier passes wrap to frame 0 and count one more pass instead of stopping.
		if ( isLastFrame() )
		{
		    frameIndex = 0;

		    currentPass += 1;
		}
		else {
		    if ( isNearEnd() && jumping )
		    {
			switch ( moveDirection )
			{
			case 1: // top
			    otherGridY++;
			    gridY--;
			break;
		    case 3: // left
			otherGridX++;
			gridX--;
			break;
			default:
			    break;
			}
		    }

		    frameIndex += 1;
		}
	    }

	    // Deltas come from the frame just chosen, so frame 0 of a new pass also moves the unit.
	    if ( active )
	    {
		posX += sprites.frameEntries[animIndex][frameIndex][4];
		posY += sprites.frameEntries[animIndex][frameIndex][5];
	    }
	}
    }

    private boolean isLastFrame()
    {
	if ( frameIndex == sprites.frameEntries[animIndex].length - 1 )
	{
	    return true;
	}
	else {
	    return false;
	}
    }
    /**
     * True only on the second-to-last frame; animations with fewer than two frames never qualify.
     */
    private boolean isNearEnd()
    {
	if ( sprites.frameEntries[animIndex].length < 2 )
	{
	    return false;
	}
	else if ( frameIndex == sprites.frameEntries[animIndex].length - 2 )
	{
	    return true;
	}
	else {
	    return false;
	}
    }

    public final void paint( Graphics g, int x, int y )
    {
	drawFrame( g, posX + x, posY + y );
    }
    public final void paintAt( Graphics g, int centerX, int centerY, int x, int y )
    {
	drawFrame( g, centerX + x, centerY + y );
    }

    /**
     * Draws each part of the current frame as a clipped slice of one of the sprite images at the
     * part's offset from (x, y).
     */
    private void drawFrame( Graphics g, int x, int y )
    {
	if ( !visible )
	    return;

	for ( int part = 0; part < sprites.frameParts[animIndex][frameIndex].length;
	      part++ )
	{
	    byte imageIndex = sprites.frameParts[animIndex][frameIndex][part][0];
	    byte sliceIndex = sprites.frameParts[animIndex][frameIndex][part][1];
	    byte partX = sprites.frameParts[animIndex][frameIndex][part][2];
	    byte partY = sprites.frameParts[animIndex][frameIndex][part][3];
	    byte flipIndex = sprites.frameParts[animIndex][frameIndex][part][4];
	    int srcX = sprites.spriteSlices[imageIndex][sliceIndex][0];

	    // Slice coordinates are stored as signed bytes; adding 256 recovers 128 to 255, so -56
	    // becomes 200.
	    if ( srcX < 0 ) {
		srcX += 256;
	    }

	    int srcY = sprites.spriteSlices[imageIndex][sliceIndex][1];

	    if ( srcY < 0 ) {
		srcY += 256;
	    }

	    byte srcWidth = sprites.spriteSlices[imageIndex][sliceIndex][2];
	    byte srcHeight = sprites.spriteSlices[imageIndex][sliceIndex][3];
	    
	    g.setClip(x + partX, y + partY, srcWidth, srcHeight );

	    // Unflipped parts draw the whole image shifted so the slice lands at the part position,
	    // and the clip cuts away the rest.
	    if ( flipIndex == 0 )
	    {
		g.drawImage(sprites.images[imageIndex],
			    ( x ) + partX - srcX, ( y ) + partY - srcY, 0 );
	    }
	    else {
		g.drawRegion(sprites.images[imageIndex], srcX, srcY, srcWidth, srcHeight,
			     FLIP_TRANSFORMS[flipIndex], ( x ) + partX, ( y ) + partY, 0 );
	    }
	}
    }

    /**
     * gaugeRate becomes inc scaled by turn speed plus speedOffset through GameCanvas's two-int
     * decimal helpers.
     */
    public final void setGaugeRate( int[] inc, int speedOffset )
    {
	gaugeRate = GameCanvas.multiplyDecimal( inc, getTurnSpeed() + speedOffset );
    }
    public final void drainGauge( int d )
    {
	gauge[0] -= d;
    }
    /**
     * setGaugeRate must have run first, since gaugeRate starts null.
     */
    public final void fillGauge()
    {
	gauge = GameCanvas.addDecimal( gauge, gaugeRate );

	// A zero rate is replaced after adding so later fills still advance the gauge.
	if ( gaugeRate[0] == 0 && gaugeRate[1] == 0 )
	    gaugeRate[0] = 4;
    }
    /**
     * repeat count 0 makes the idle animation loop.
     */
    public final void playIdleFacing( int idx )
    {
	playAnimationFacing( idleAnimation, idx, 0 );
    }
    /**
     * Health stays within 0..maxHealth.
     */
    public final void addHealth( int d )
    {
	health += d;

	if ( health < 0 )
	    health = 0;
	if ( health > level.maxHealth )
	    health = level.maxHealth;
    }
    /**
     * Mana stays within 0..maxMana.
     */
    public final void addMana( int d )
    {
	mana += d;

	if ( mana < 0 )
	    mana = 0;

	if ( mana > level.maxMana )
	    mana = level.maxMana;
    }
    /**
     * Team 1 sets every flag; any other team is stored as 0 and clears them. Health and mana start
     * full.
     */
    public final void loadLevel(SkillData level, int index, int team)
    {
	this.index = index;
	this.team = team;

	if (team == 1)
	{
	    this.team = 1;

	    for (int i = 0; i < flags.length; ++i)
	    {
		flags[i] = true;
	    }
	}
	else
	{
	    this.team = 0;

	    for (int i = 0; i < flags.length; ++i)
	    {
		flags[i] = false;
	    }
	}

	// Health and mana start at the new level's maxima.
	this.level = level;
	this.health = level.maxHealth;
	this.mana = level.maxMana;
    }
    /**
     * Bottom and right jumps move the grid cell at the start, so frame 0 marks the change; top and
     * left move it at the end, so the last frame does.
     */
    public final boolean isCellChangeFrame()
    {
	if ( isJumpAnimation() )
	{
	    if ( ( direction == 3 || direction == 1 ) && frameIndex == 0 )
	    {
		return true;
	    }
	    else if ( ( direction == 2 || direction == 0 ) && isLastFrame() )
	    {
		return true;
	    }
	    else {
		return false;
	    }
	}
	else {
	    return false;
	}
    }
    private boolean isJumpAnimation()
    {
	for ( int i = 0; i < JUMP_TYPES.length; i++ ) {
	    if ( matchesType( JUMP_TYPES[i] ) ) {
		return true;
	    }
	}
	
	return false;
    }
    /**
     * -1 for facings 0 and 2, 1 for 1 and 3.
     */
    public final int getDirectionSign()
    {
	return ( direction == 0 || direction == 2 ) ? -1 : 1;
    }
    /**
     * Valid only when animIndex equals a group base plus the current direction.
     */
    private boolean matchesType( int type )
    {
	return ( animIndex - direction == type );
    }
    public final int getMoveRange()
    {
	return level.movement;
    }
    public final int getTurnSpeed()
    {
	return level.turnSpeed;
    }

    public final int getMaxHealth()
    {
	return level.maxHealth;
    }
    public final int getMaxMana()
    {
	return level.maxMana;
    }
    public final int getMagicAttack()
    {
	return level.magicAttack;
    }
    public final int getMagicDefense()
    {
	return level.magicDefense;
    }
    public final int getAttack()
    {
	return level.damage;
    }
    public final int getLevelNumber()
    {
	return level.level;
    }
    public final int getDefense()
    {
	return level.physicalDefense;
    }
    public final int getCategory()
    {
	return level.category;
    }
    /**
     * Health and mana grow by the rise in their maxima rather than being refilled. For example,
     * maxHealth 50 to 60 with health 30 gives 40.
     */
    private void nextLevel()
    {
	level.level++;

	int oldMaxHealth = level.maxHealth;
	int oldMaxMana = level.maxMana;

	// The entry list is emptied before level.load runs with the category and the new level number.
	level.entries.removeAllElements();
	level.load( getCategory(), level.level );

	int dHealth = level.maxHealth - oldMaxHealth;
	int dMana = level.maxMana - oldMaxMana;

	health += dHealth;
	mana += dMana;
    }

    /**
     * Below level 19, 100 experience raises one level and carries the rest: 90 plus 25 gives level
     * up with 15 left. Only one level is gained per call. At level 19 experience is capped at 99
     * and never levels.
     */
    public final boolean addXp(int gained)
    {
	level.experience += gained;

	int xp = level.experience;

	if (level.level != 19)
	{
	    if (xp >= 100)
	    {
		level.experience = xp - 100;

		nextLevel();
		return true;
	    }
	}
	else
	{
	    if (xp >= 99)
	    {
		level.experience = 99;
	    }
	}

	return false;
    }
    public final int getXp()
    {
	return level.experience;
    }
    public final String getTitle()
    {
	// Units with index 20 or higher get a fixed title instead of the level name.
	if (index >= 20)
	    return "獄卒";
	else
	    return level.name;
    }
    private int getEntryRange(int index)
    {
	if (index == -1)
	    return -1;
	else
	{
	    int[] item = (int[]) level.entries.elementAt(index);

	    return SkillData.skillRanges[item[0]];
	}
    }
    private int getHealEntryRange(int index)
    {
	if (index == -1)
	    return -1;
	else
	{
	    int[] item = (int[]) level.entries.elementAt(index);
	    return SkillData.skillRanges[item[0]];
	}
    }
    public final int getAttackSkillRange()
    {
	return getEntryRange(findAttackSkill());
    }
    public final int getHealSkillRange()
    {
	return getHealEntryRange(findHealSkill());
    }
    /**
     * Scans down from highTierIndex and returns the highest-index entry whose type is 11 or more
     * and whose cost fits current mana, or -1.
     */
    public final int findHealSkill()
    {
	if (level.highTierIndex == -1)
	    return -1;

	for (int i = level.highTierIndex; i >= 0; --i)
	{
	    int type = ( ( int[] ) level.entries.elementAt( i ) )[0];

	    if (type >= 11 && SkillData.manaCosts[type] <= mana)
		return i;
	}

	return -1;
    }

    /**
     * Integer percent, so maxHealth must be nonzero. Health 1 of 3 gives 33, which is below 34.
     */
    public final boolean isHealthBelow(int percent)
    {
	// Integer division truncates, so health 1 of maxHealth 3 gives 33.
	if ((health * 100) / level.maxHealth < percent)
	    return true;
	else
	    return false;
    }
    public final int computeDamage(int index, Player2 targetUnit, int[] attackerCell)
    {
	int dealt;
	// Type ids below 2 use physical stats, below 11 magic stats, and the rest heal.
	int[] item = (int[]) level.entries.elementAt(index);
	
	// types below 2 are plain attacks, below 11 offensive skills, the rest restore health
	if (item[0] < 2)
	{
	    // The side bonus uses the defender's facing, so the same attacker deals different damage
	    // depending on where the target looks.
	    int sign = attackSide(targetUnit, attackerCell);
	    // Example: amount 5 becomes 7 from one side (sign 1) and 2 from the other (sign -1). A
	    // minimum of 1 becomes 2 or stays 1.
	    int amount = getAttack() - targetUnit.getDefense();

	    if (amount <= 0)
		amount = 1;

	    switch (sign)
	    {
	    case 1:
		if (amount == 1)
		    amount = 2;
		else
		    amount = (amount * 3) / 2;
		break;
	    case -1:
		if (amount != 1)
		    amount /= 2;
		break;
	    default:
		break;
	    }

	    dealt = amount;

	    // Damage never exceeds the target's remaining health.
	    if (targetUnit.health < dealt)
	    {
		dealt = targetUnit.health;
	    }
	}
	else if (item[0] < 11)
	{
	    // Unlike the physical case, the minimum is not protected here: amount 1 halves to 0 and
	    // grows to 1 under sign 1.
	    int sign = attackSide(targetUnit, attackerCell);
	    int amount = SkillData.powers[item[0]] + getMagicAttack() - targetUnit.getMagicDefense();

	    if (amount <= 0)
		amount = 1;

	    switch (sign)
	    {
	    case -1:
		amount /= 2;
		break;
	    case 1:
		amount = (amount * 3) / 2;
		break;
	    }

	    dealt = amount;

	    if (targetUnit.health < dealt)
	    {
		dealt = targetUnit.health;
	    }
	}
	else
	{
	    // Healing uses no defense or side and is capped at the target's missing health.
	    dealt = SkillData.powers[item[0]] + getMagicAttack();

	    if (targetUnit.getMaxHealth() - targetUnit.health < dealt)
	    {
		dealt = targetUnit.getMaxHealth() - targetUnit.health;
	    }
	}

	return dealt;
    }
    /**
     * Like findHealSkill but starts at lowTierIndex and accepts any type.
     */
    public final int findAttackSkill()
    {
	if (level.lowTierIndex == -1)
	    return -1;

	for (int i = level.lowTierIndex; i >= 0; --i)
	{
	    int type = ((int[]) level.entries.elementAt(i))[0];

	    if (SkillData.manaCosts[type] <= mana)
		return i;
	}

	return -1;
    }
    /**
     * Same effect as loading with team 1, without touching the team field.
     */
    public final void setAllFlags()
    {
	for ( int i = 0; i < flags.length; ++i ) {
	    flags[i] = true;
	}
    }
    /**
     * Null until setGaugeRate; fillGauge dereferences it.
     */
    private int[] gaugeRate = null;
    /**
     * Two-int decimal value handled by GameCanvas's add helper; drainGauge subtracts only from the
     * first element.
     */
    public int[] gauge = { 0, 0, };
    public int health = -1;
    public int mana = -1;
    private int animIndex = -1;
    private int frameIndex = -1;
    private int currentPass = -1;
    /**
     * 0 loops, a positive value counts passes, and -1 means stopped; advanceFrame changes nothing
     * at -1.
     */
    private int repeatCount = -1;
    /**
     * Set by loadLevel; getTitle treats 20 or more specially.
     */
    public int index;
    /**
     * Stored as 1 or 0 only, as loadLevel maps any other value to 0.
     */
    public int team;
    /**
     * Six entries, created in the constructor; saveState and restore encode each as 1 or 0.
     */
    public boolean[] flags;
}
