/*
 * Opens the status panel for the active hero and records its level and stats. It then types the
 * cheat sequence 1379 and waits up to five seconds for the level to rise by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Status (状态): the panel of the hero's name, level, HP, MP, experience, attack and defence; 100 experience (cheat 1379) raises them a level. */
public class StatusTest {
    @Test
    public void statusPanelShowsTheHeroAndALevelUpRaisesItsStats() {
        BattleScreen s = Game.newGameToHeroTurn();
        // Declared final so the anonymous Check can read the hero and its level.
        final Player2 hero = s.activeUnit;
        BattleDriver.choose(BattleDriver.STATUS);
        assertEquals("the status panel is open", 4, s.actionType);
        final int level = hero.getLevelNumber();
        int hp = hero.getMaxHealth(), mp = hero.getMaxMana();
        int attack = hero.getAttack(), defence = hero.getDefense(), xp = hero.getXp();

        Game.type("1379");
        Game.waitFor("the level-up", new Game.Check() {
            public boolean ok() {
                return hero.getLevelNumber() == level + 1;
            }
        }, 5000);
        // The panel stays open through the level-up; max health, max mana, attack and defence must
        // all rise, while the experience reads the same as before the cheat.
        assertEquals(4, s.actionType);
        assertTrue(hero.getMaxHealth() > hp && hero.getMaxMana() > mp);
        assertTrue(hero.getAttack() > attack && hero.getDefense() > defence);
        assertEquals(xp, hero.getXp());

        Game.press(Game.BACK);
        assertEquals("back closes the panel", -1, s.actionType);
    }
}
