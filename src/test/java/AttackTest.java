/*
 * Drives the heroes' turns until a bandit is knocked out. On each turn the hero tries to step next
 * to a bandit and attack it, checking the shown HP change and experience against computeDamage and
 * getXp; otherwise it stays and play moves to the next hero. Once a struck bandit's health reaches
 * zero, the test checks that it is gone from pieces, from the id lookup and from the board layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Attack (攻击): heroes close in and strike bandits until one is knocked out and leaves the board. */
public class AttackTest {
    @Test
    public void attacksTakeOffTheComputedDamageUntilABanditIsKnockedOut() {
        BattleScreen s = Game.newGameToHeroTurn();
        Player2 hero = s.activeUnit;
        Player2 bandit = null;
        while (true) {
            bandit = BattleDriver.stepNextToBandit();
            if (bandit != null) {
                BattleDriver.choose(BattleDriver.ATTACK);
                assertEquals("the cells in range are shown", 2, s.actionType);
                assertTrue(s.attackable[bandit.gridX][bandit.gridY]);
                BattleDriver.cursorTo(bandit.gridX, bandit.gridY);
                Game.press(Game.FIRE);
                assertEquals("the bandit is picked", 6, s.actionType);
                int hp = bandit.health;
                int xp = hero.getXp();
                // The damage is computed before the strike confirms, from the hero's current cell,
                // while the bandit's health and facing are still unchanged.
                int damage = hero.computeDamage(0, bandit, new int[]{hero.gridX, hero.gridY});
                Game.press(Game.FIRE);
                boolean hpShown = false;
                int expShown = -1;
                // The HP panel (command 111) and the experience panel (command 113) show only
                // briefly, so they are sampled every 5 ms until the menu is back.
                while (!Game.heroMenuOpen()) {
                    hpShown |= GameCanvas.state == 5 && s.currentCommand == 111 && s.hpChange == -damage;
                    if (GameCanvas.state == 5 && s.currentCommand == 113) {
                        expShown = s.expGained;
                    }
                    Game.sleep(5);
                }
                assertTrue("the HP number is shown", hpShown);
                assertEquals(hp - damage, bandit.health);
                assertTrue("the experience panel is shown", expShown > 0);
                assertEquals(xp + expShown, hero.getXp());
                if (bandit.health == 0) {
                    break;
                }
            }
            // A hero that attacked without knocking the bandit out still has to stay to end its
            // turn.
            BattleDriver.stay();
            // The next hero may be the other one, so hero is reassigned for the experience check.
            hero = BattleDriver.nextHeroTurn(hero);
        }
        assertFalse("knocked out, off the board", s.pieces.contains(bandit));
        assertNull(BattleDriver.unit(bandit.index));
        // -1 marks a free cell, as in stepNextToBandit's checks.
        assertEquals(-1, s.boardLayout[bandit.gridX][bandit.gridY]);
    }
}
