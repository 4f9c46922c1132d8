/*
 * Lets the heroes stay on every turn and watches each bandit turn. A bandit that changes cell must
 * end nearer the two heroes by summed steps, and a hurt hero must be one step from that bandit.
 * The test passes once both a move and an attack are seen within three minutes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: while the heroes stay, a bandit walks towards them and attacks once one is in reach. */
public class EnemyTurnTest {
    @Test
    public void banditMovesTowardsTheHeroesThenAttacks() {
        final BattleScreen s = Game.newGameToHeroTurn();
        Player2 hero0 = BattleDriver.unit(0);
        Player2 hero1 = BattleDriver.unit(1);
        boolean moved = false;
        boolean attacked = false;
        long end = System.currentTimeMillis() + 180000;
        while (!attacked && System.currentTimeMillis() < end) {
            Game.waitFor("a turn", new Game.Check() {
                public boolean ok() {
                    // && binds tighter than ||, so this wakes on an enemy turn (state 3,
                    // battleState 5) or on an open hero menu.
                    return GameCanvas.state == 3 && s.battleState == 5 || Game.heroMenuOpen();
                }
            }, 30000);
            if (s.battleState == 1) {
                BattleDriver.stay();
                continue;
            }
            Player2 bandit = s.activeUnit;
            // The sum of the step counts to both heroes: for example 4 + 6 = 10 before the turn,
            // so after a move it must be below 10.
            int before = BattleDriver.distance(bandit, hero0) + BattleDriver.distance(bandit, hero1);
            int x = bandit.gridX, y = bandit.gridY, hp0 = hero0.health, hp1 = hero1.health;
            BattleDriver.nextTurn(bandit); // another bandit may act straight after, with battleState still 5
            int after = BattleDriver.distance(bandit, hero0) + BattleDriver.distance(bandit, hero1);
            if (bandit.gridX != x || bandit.gridY != y) {
                assertTrue("moves towards the heroes", after < before);
                moved = true;
            }
            // hero0 is checked first, so if both heroes lost health only hero0's distance is
            // tested.
            Player2 hit = hero0.health < hp0 ? hero0 : hero1.health < hp1 ? hero1 : null;
            if (hit != null) {
                // The distance is taken after the turn, from the cell the bandit ended on.
                assertEquals("attacks from the next cell", 1, BattleDriver.distance(bandit, hit));
                attacked = true;
            }
        }
        assertTrue(moved);
        assertTrue(attacked);
    }
}
