import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stay (停留): arrows round the hero, the arrow keys turn it, confirm ends the turn facing that way. */
public class StayTest {
    @Test
    public void stayKeepsTheChosenFacingAndPassesTheTurnOn() {
        BattleScreen s = Game.newGameToHeroTurn();
        Player2 hero = s.activeUnit;
        BattleDriver.choose(BattleDriver.STAY);
        assertEquals("the facing arrows are shown", 5, s.actionType);
        int[] keyForFacing = {Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT};
        int facing = hero.direction == 3 ? 1 : 3; // turn to face right, or down if it already does
        Game.press(keyForFacing[facing]);
        assertEquals(facing, hero.direction);
        Game.press(Game.FIRE);

        Player2 next = BattleDriver.nextTurn(hero);
        assertTrue("another unit has the turn", next != hero);
        assertEquals(facing, hero.direction);
        assertTrue("its gauge was spent", hero.gauge[0] < next.gauge[0]);
    }
}
