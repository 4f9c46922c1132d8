import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Player2.computeDamage for a plain attack, with the real SkillData rows of a hero and a bandit. */
public class DamageRuleTest {
    @Test
    public void plainAttackHitsHardestFromBehindAndSoftestFromTheFront() {
        SkillData heroRow = new SkillData(0, 1);
        SkillData banditRow = new SkillData(7, 1);
        Player2 hero = new Player2(null);
        hero.loadLevel(heroRow, 0, 1);
        Player2 bandit = new Player2(null);
        bandit.loadLevel(banditRow, 2, 0);
        bandit.gridX = 5;
        bandit.gridY = 5;
        bandit.direction = 1; // facing down (+y)
        int base = heroRow.damage - banditRow.physicalDefense;

        assertEquals(base / 2, hero.computeDamage(0, bandit, new int[]{5, 6}));     // in front
        assertEquals(base, hero.computeDamage(0, bandit, new int[]{6, 5}));         // at its side
        assertEquals(base * 3 / 2, hero.computeDamage(0, bandit, new int[]{5, 4})); // behind
    }
}
