import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Save: level 1 is never saved; loading level 2 writes RS_Angel (category, level, xp; level). */
public class SaveTest {
    @Test
    public void loadingLevelTwoSavesTheHeroesAndTheLevel() throws Exception {
        Game.newGameToHeroTurn();
        assertNull(CourseDriver.savedRecord());
        final Player2 zhang = BattleDriver.unit(0);
        final Player2 second = BattleDriver.unit(1);

        Game.type("1739"); // 200 experience and the level won
        Game.waitState("the level-2 title", 8, 40000);
        byte[] record = CourseDriver.savedRecord();
        assertEquals(7, record.length);
        assertEquals(2, record[6]);
        for (int i = 0; i < 6; i += 3) {
            Player2 hero = record[i] == 0 ? zhang : second;
            assertArrayEquals(new byte[]{(byte) hero.getCategory(), (byte) hero.getLevelNumber(), 100},
                    new byte[]{record[i], record[i + 1], record[i + 2]});
        }
        assertEquals(1, record[0] + record[3]); // one triple for each hero
    }
}
