import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Attack: the experience it earns taking a hero to 100 shows the level-up image and raises stats. */
public class LevelUpTest {
    @Test
    public void reaching100ExperienceShowsTheLevelUpImageAndRaisesStats() {
        BattleScreen s = Game.newGameToHeroTurn();
        Player2 hero = s.activeUnit;
        Player2 bandit;
        while ((bandit = BattleDriver.stepNextToBandit()) == null) {
            BattleDriver.stay();
            hero = BattleDriver.nextHeroTurn(hero);
        }
        // Level 1 gives too little experience to level up by play in a short test: start at 99.
        hero.addXp(99 - hero.getXp());
        int level = hero.getLevelNumber();
        int maxHp = hero.getMaxHealth();
        int attack = hero.getAttack();
        BattleDriver.choose(BattleDriver.ATTACK);
        BattleDriver.cursorTo(bandit.gridX, bandit.gridY);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        boolean imageShown = false;
        long end = System.currentTimeMillis() + 30000;
        while (!Game.heroMenuOpen()) {
            imageShown |= GameCanvas.state == 5 && s.currentCommand == 114 && s.levelUpTimer > 0;
            assertTrue("the attack ends", System.currentTimeMillis() < end);
            Game.sleep(5);
        }
        assertTrue("the level-up image is shown", imageShown);
        assertEquals(level + 1, hero.getLevelNumber());
        assertTrue(hero.getMaxHealth() > maxHp);
        assertTrue(hero.getAttack() > attack);
    }
}
