/*
 * Walks a hero through the skill action. It first checks the list from getNamesFrom and
 * getCostsFrom, and a refusal when mana is one short of the first cost. It then plays turns of
 * moving towards a bandit until one lies in the skill's range. Confirming on that bandit shows the
 * skill's area and a damage list. Confirming again must charge the cost and apply that damage,
 * with health clamped at zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: a hero's skill list with costs, a refused skill, the range and area, damage and mana. */
public class SkillUseTest {
    @Test
    public void skillShowsCostsRangeAndAreaThenHurtsTheBanditAndSpendsMana() {
        BattleScreen s = Game.newGameToHeroTurn();
        Player2 hero = s.activeUnit;
        BattleDriver.choose(BattleDriver.SKILL); // 绝招
        assertEquals(3, s.actionType);
        String[] names = hero.getNamesFrom(1);
        int[] costs = hero.getCostsFrom(1);
        assertEquals("风咒", names[0]);
        assertEquals(10, costs[0]);
        // Level 1 heroes can pay for every skill; with the mana run low the skill is refused.
        int mana = hero.mana;
        // With the cost at 10, mana is set to 9, and the screen must stay on action type 3; the
        // real mana is put back before backing out.
        hero.mana = costs[0] - 1;
        Game.press(Game.FIRE);
        assertEquals("refused", 3, s.actionType);
        hero.mana = mana;
        Game.press(Game.BACK);

        Player2 bandit = null;
        while (bandit == null) { // hero turns, closing in, until a bandit stands in the skill's range
            hero = s.activeUnit;
            mana = hero.mana;
            BattleDriver.moveTowardsBandit();
            BattleDriver.choose(BattleDriver.SKILL);
            Game.press(Game.FIRE);
            assertEquals("the skill's range is shown", 2, s.actionType);
            bandit = BattleDriver.nearestBandit(hero, s.attackable);
            if (bandit == null) {
                // Two back presses leave the range view and then the skill list, before the hero
                // stays and the next hero turn comes.
                Game.press(Game.BACK, 2);
                BattleDriver.stay();
                BattleDriver.nextHeroTurn(hero);
            }
        }
        costs = hero.getCostsFrom(1);
        int hp = bandit.health;
        BattleDriver.cursorTo(bandit.gridX, bandit.gridY);
        Game.press(Game.FIRE);
        assertEquals("the skill's area is shown", 6, s.actionType);
        assertTrue(s.skillArea[bandit.gridX][bandit.gridY]);
        // Entry 0 of damageList is an int pair: the target's index and a signed change, negative
        // for damage.
        int[] hit = (int[]) s.damageList.elementAt(0);
        assertEquals(bandit.index, hit[0]);
        assertTrue(hit[1] < 0);
        assertEquals(hit[1], s.cursorEffectValue);

        Game.press(Game.FIRE);
        Game.waitForHeroTurn();
        assertEquals(mana - costs[0], hero.mana);
        // For example, 30 health and a change of -45 give max(0, -15) = 0, and a bandit at zero
        // must no longer be found by its index.
        assertEquals(Math.max(0, hp + hit[1]), bandit.health);
        assertTrue(hero.getXp() > 0);
        if (bandit.health == 0) {
            assertEquals(null, BattleDriver.unit(bandit.index));
        }
        assertArrayEquals(new boolean[]{false, false, false, true, true, true}, hero.flags);
    }
}
