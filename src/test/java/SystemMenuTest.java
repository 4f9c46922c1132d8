import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the system menu from 系统 and from an empty cell: continue, settings, help and exit. */
public class SystemMenuTest {
    @Test
    public void systemMenuContinuesShowsSettingsAndHelpAndExitsToTheTitle() {
        BattleScreen s = Game.newGameToHeroTurn();
        Player2 hero = s.activeUnit;
        int x0 = hero.gridX, y0 = hero.gridY;
        BattleDriver.moveTowardsBandit();
        BattleDriver.choose(BattleDriver.SYSTEM); // 系统
        assertEquals(2, s.battleState);
        Game.press(Game.BACK); // back resumes the turn
        assertEquals(1, s.battleState);
        assertEquals(-1, s.actionType);
        Game.press(Game.BACK); // then undoes the move
        assertEquals(x0, hero.gridX);
        assertEquals(y0, hero.gridY);

        Game.press(Game.BACK, 2); // leaves the move cursor, then the action menu for the map cursor
        assertEquals(0, s.battleState);
        int col = s.cursorCol;
        while (s.boardLayout[col][s.cursorRow] != -1) {
            col--;
        }
        BattleDriver.cursorTo(col, s.cursorRow);
        Game.press(Game.FIRE); // confirm on an empty cell
        assertEquals(2, s.battleState);
        assertEquals(-1, s.submenuIndex);
        Game.press(Game.FIRE); // 继续
        assertEquals(0, s.battleState);
        assertEquals(col, s.cursorCol);

        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // 设置
        assertEquals(1, s.submenuIndex);
        int volume = GameCanvas.volume;
        Game.press(Game.LEFT);
        assertEquals(volume - 20, GameCanvas.volume);
        Game.press(Game.BACK);
        assertEquals(-1, s.submenuIndex);

        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // 帮助
        assertEquals(2, s.submenuIndex);
        Game.press(Game.DOWN);
        assertEquals(1, GameCanvas.pageIndex);
        Game.press(Game.BACK);
        assertEquals(-1, s.submenuIndex);

        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // 退出 asks 是否返回主菜单
        assertEquals(3, s.submenuIndex);
        Game.press(Game.BACK); // 否: stays in the level
        assertEquals(-1, s.submenuIndex);
        assertEquals(3, GameCanvas.state);
        Game.press(Game.FIRE);
        assertEquals(3, s.submenuIndex);
        Game.press(Game.FIRE); // 是
        assertEquals(2, GameCanvas.state);
    }
}
