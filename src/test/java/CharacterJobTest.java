/*
 * Drives the game by simulated key presses from play into the player menu and its character
 * screen, checks the status and attribute labels, then spends the single bonus point on vitality.
 * With 120 max hp before, one point brings max hp and hp to 124, and both menus' labels change to
 * match.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Player menu -> 人物 shows the stats; a bonus point raises an attribute. */
public class CharacterJobTest {
    @Test
    public void characterScreenSpendsABonusPoint() {
        GameHarness.newRole("hero");
        GameCanvas g = GameHarness.game;
        Actor p = GameCanvas.player;
        p.bonusPoints = 1; // set-up: a level-up gives points
        GameHarness.press(-7);
        GameHarness.waitFor(16);
        GameHarness.press(-5);
        GameHarness.waitFor(17);
        assertEquals("\u7b49\u7ea7:0", g.statusMenu.labels[0]);
        assertEquals("\u751f\u547d:120/120", g.statusMenu.labels[3]);
        assertEquals("\u5269\u4f59\u70b9\u6570:1", g.statusMenu.labels[9]);
        assertEquals("\u6d3b\u529b - 0", g.attributeMenu.labels[2]);

        // Two downs select index 2 of the attribute menu, the label checked above.
        GameHarness.press(-6, -2, -2, -5); // attributes, 活力
        // The press is handled apart from this thread, so this polls for up to about a second
        // until the point is spent.
        for (int i = 0; i < 50 && p.bonusPoints > 0; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(1, p.vitality);
        assertEquals(124, p.maxHp);
        assertEquals(124, p.hp);
        assertEquals("\u6d3b\u529b - 1", g.attributeMenu.labels[2]);
        assertEquals("\u751f\u547d:124/124", g.statusMenu.labels[3]);
        // With no point left, a second fire must change nothing.
        GameHarness.press(-5); // no point left
        GameHarness.sleep(200);
        assertEquals(1, p.vitality);
        assertEquals(0, p.bonusPoints);

        GameHarness.press(-7);
        GameHarness.waitFor(16);
        GameHarness.press(-7);
        GameHarness.waitFor(11);
    }
}
