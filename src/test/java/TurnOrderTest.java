/*
 * Loops turn by turn, snapshotting each piece's gauge into a Hashtable keyed by the Player2 object
 * and comparing it with the previous snapshot. The active unit must always hold the fullest gauge,
 * above 140. Bandit turns are left to the game. On hero turns the test checks the camera and the
 * six-item menu, casts a skill once, and stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/**
 * Turn order: gauges fill, the fullest past 140 takes the turn with "+5" mana and the camera on it;
 * a hero gets the six-item menu, a bandit plays by itself. Played until a bandit has had a turn
 * and a hero that cast a skill has come round again.
 */
public class TurnOrderTest {
    @Test
    public void theFullestGaugeTakesTheTurnWithFiveManaAndTheCamera() {
        BattleScreen s = Game.newGameToHeroTurn();
        Player2 unit = s.activeUnit;
        Hashtable gauges = null;
        Player2 caster = null;
        int casterMana = -1;
        boolean banditPlayed = false;
        // Runs until a bandit has played and the caster has had its next turn. casterMana goes
        // back to -1 once its +5 has been checked, and this is the last condition to clear.
        while (!banditPlayed || caster == null || casterMana >= 0) {
            Hashtable now = new Hashtable();
            for (int i = 0; i < s.pieces.size(); i++) {
                Player2 p = (Player2) s.pieces.elementAt(i);
                now.put(p, Integer.valueOf(p.gauge[0]));
                assertTrue("the fullest gauge has the turn", p.gauge[0] <= unit.gauge[0]);
                // On the first pass, or for a piece missing from the last snapshot, the growth
                // check is skipped.
                if (gauges != null && gauges.get(p) != null) {
                    int before = ((Integer) gauges.get(p)).intValue();
                    assertTrue("every gauge filled meanwhile", p.gauge[0] > before);
                }
            }
            assertTrue(unit.gauge[0] > 140);
            if (unit.team == 0) {
                assertEquals("a bandit's turn is the AI's", 5, s.battleState);
                assertTrue("\"+5\" shows above it", s.showGainText);
                banditPlayed = true;
            } else {
                // This is the screen x of the unit's cell centre; the centre of the 176-pixel view
                // is 88. The camera passes if it is within one tile of that, or if it is clamped
                // at a map edge, where offsetX is 0 or mapPixelW - 176.
                int x = s.cellScreenX[unit.gridX][unit.gridY] + s.tileWidth / 2 - s.offsetX;
                assertTrue("the camera is on the hero", Math.abs(x - 88) <= s.tileWidth || s.offsetX == 0
                        || s.offsetX == s.mapPixelW - 176);
                assertEquals(1, s.battleState);
                assertEquals(-1, s.actionType);
                for (int i = 0; i < 6; i++) {
                    assertTrue(s.actionLabels[i], unit.flags[i]);
                }
                if (unit == caster) {
                    assertEquals("+5 mana", casterMana + 5, unit.mana);
                    casterMana = -1;
                }
                if (caster == null && BattleDriver.castFirstSkill()) {
                    caster = unit;
                    casterMana = unit.mana;
                }
                BattleDriver.stay();
            }
            gauges = now;
            // The unit whose turn ends is stored with 140 taken off, so the next pass expects its
            // gauge above that lower value; for example, 150 is stored as 10.
            gauges.put(unit, Integer.valueOf(unit.gauge[0] - 140));
            unit = BattleDriver.nextTurn(unit);
        }
    }
}
