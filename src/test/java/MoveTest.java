/*
 * Opens the move action for the first hero and checks the reachable grid: the hero's own cell is
 * in it, while level 1's wall cells and the bandits' cells are not. It picks the free reachable
 * cell farthest away by Manhattan distance. It then shows that confirming on the ally's cell, then
 * backing out, leaves the cursor and the hero where they were. Finally it confirms the move while
 * a watcher thread records each cell the hero stands on; the path must end on the target, one cell
 * a step, inside the reach shown at the pick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Move (移动): the cells in reach are shown, back drops a pick, confirm walks there cell by cell. */
public class MoveTest {
    @Test
    public void heroWalksToAPickedCellAlongAPath() {
        BattleScreen s = Game.newGameToHeroTurn();
        Player2 hero = s.activeUnit;
        int x0 = hero.gridX, y0 = hero.gridY;
        BattleDriver.choose(BattleDriver.MOVE);
        assertEquals("the cells in reach are shown", 1, s.actionType);
        assertTrue(s.reachable[x0][y0]);
        int[][] blocking = {{6, 6}, {6, 7}, {7, 6}}; // level 1's wall (/work/shared/level-data.md)
        for (int i = 0; i < blocking.length; i++) {
            assertFalse(s.reachable[blocking[i][0]][blocking[i][1]]);
        }
        int targetX = x0, targetY = y0;
        Player2 ally = null;
        for (int i = 0; i < s.pieces.size(); i++) {
            Player2 p = (Player2) s.pieces.elementAt(i);
            // Heroes are team 1 here, so only team-1 pieces may stand on cells marked reachable.
            assertTrue("bandits block the way", p.team == 1 || !s.reachable[p.gridX][p.gridY]);
            if (p.team == 1 && p != hero) {
                ally = p;
            }
        }
        // Because the comparison is a strict greater-than, the first cell found at a given
        // distance, scanning x then y, is kept. If no free cell lies farther than zero, the target
        // stays on the hero's own cell.
        for (int x = 0; x < s.mapWidth; x++) { // the free cell in reach farthest from the hero
            for (int y = 0; y < s.mapHeight; y++) {
                int far = Math.abs(x - x0) + Math.abs(y - y0);
                if (s.reachable[x][y] && s.boardLayout[x][y] == -1 && far > Math.abs(targetX - x0) + Math.abs(targetY - y0)) {
                    targetX = x;
                    targetY = y;
                }
            }
        }

        BattleDriver.cursorTo(ally.gridX, ally.gridY);
        Game.press(Game.FIRE); // the other hero's cell can be passed but not stopped on
        assertEquals(1, s.actionType);
        BattleDriver.cursorTo(targetX, targetY);
        Game.press(Game.BACK);
        assertEquals("back drops the pick", -1, s.actionType);
        assertEquals(x0, s.cursorCol);
        assertEquals(y0, s.cursorRow);
        assertEquals(x0, hero.gridX);
        assertEquals(y0, hero.gridY);

        BattleDriver.choose(BattleDriver.MOVE);
        // The grid is saved before confirming, so each step of the path is judged against the
        // reach shown when the cell was picked.
        boolean[][] inReach = s.reachable;
        BattleDriver.cursorTo(targetX, targetY);
        final Player2 walker = hero;
        final Vector path = new Vector();
        final boolean[] walking = {true};
        path.addElement(new int[]{x0, y0});
        // Polls every 2 ms and appends a cell only when gridX or gridY differs from the last
        // entry. The flag lives in a one-element array so that the anonymous thread can see the
        // test clear it.
        Thread watch = new Thread() { // notes each cell the hero stands on while it walks
            public void run() {
                while (walking[0]) {
                    int[] last = (int[]) path.lastElement();
                    if (walker.gridX != last[0] || walker.gridY != last[1]) {
                        path.addElement(new int[]{walker.gridX, walker.gridY});
                    }
                    Game.sleep(2);
                }
            }
        };
        watch.start();
        Game.press(Game.FIRE);
        Game.waitForHeroTurn();
        walking[0] = false;
        int[] last = (int[]) path.lastElement();
        assertEquals(targetX, last[0]);
        assertEquals(targetY, last[1]);
        // Every recorded step covers exactly one cell, so the path can't be shorter than the
        // Manhattan distance; a detour around the wall makes it longer.
        assertTrue(path.size() - 1 >= Math.abs(targetX - x0) + Math.abs(targetY - y0));
        for (int i = 1; i < path.size(); i++) {
            int[] a = (int[]) path.elementAt(i - 1), b = (int[]) path.elementAt(i);
            assertEquals("one cell a step", 1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
            assertTrue(inReach[b[0]][b[1]]);
        }
        // After the walk, the hero's first action flag is off and the board cursor has followed
        // the hero to the target column.
        assertFalse("move is spent for this turn", hero.flags[0]);
        assertEquals(targetX, s.cursorCol);
    }
}
