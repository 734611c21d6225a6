import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules: equipment bonuses come off exactly as they went on; regeneration stops at the maximum. */
public class ItemRulesTest {
    @Test
    public void equipSwapUnequipDiscardRestoreStats() {
        Actor p = GameCanvas.player;
        p.hitRate = 99; // set-up: as agility points give; and found items: sword, fine sword, charm
        GameCanvas.bagItems[0] = 13;
        GameCanvas.bagItems[1] = 13;
        GameCanvas.bagGrades[1] = 4;
        GameCanvas.bagItems[2] = 32;
        String stats = stats();
        GameHarness.press(-7);
        GameHarness.waitFor(16);
        GameHarness.press(-4, -5);
        GameHarness.waitFor(24);
        GameHarness.press(-4, -5, -5); // bag slot 1: fine sword, +4 x 150% at grade 4
        GameHarness.waitEmpty(1);
        assertEquals(12 + 6, p.attack);
        GameHarness.press(-3, -5, -5); // slot 0: the plain sword takes its place
        for (int i = 0; i < 50 && GameCanvas.bagGrades[0] != 4; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(12 + 4, p.attack);
        assertEquals(4, GameCanvas.bagGrades[0]);
        GameHarness.press(-4, -4, -5, -5); // slot 2: charm, hit rate +2
        GameHarness.waitEmpty(2);
        GameHarness.press(-3, -3, -3, -2, -2, -2, -2, -2, -2, -5, -5); // equipment: take the charm off
        for (int i = 0; i < 50 && GameCanvas.equipItems[6] != -1; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(99, p.hitRate);
        GameHarness.press(-1, -1, -1, -1, -1, -1, -5, -2, -5); // discard the worn sword
        for (int i = 0; i < 50 && GameCanvas.equipItems[0] != -1; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(stats, stats());
        GameHarness.press(-7, -7);
        GameHarness.waitFor(11);
    }

    @Test
    public void regenerationStopsAtMaximum() {
        GameHarness.waitFor(11);
        Actor p = GameCanvas.player;
        p.hp = p.maxHp - 1;
        p.mp = p.maxMp - 1;
        p.energy = p.maxEnergy - 1;
        GameHarness.sleep(2000);
        assertEquals(stats(), p.maxHp + "/" + p.maxMp + "/" + p.maxEnergy, p.hp + "/" + p.mp + "/" + p.energy);
    }

    private static String stats() {
        Actor p = GameCanvas.player;
        return "atk " + p.attack + " def " + p.defense + " hit " + p.hitRate + " hp " + p.maxHp + " mp " + p.maxMp + " en " + p.maxEnergy;
    }

    @BeforeClass
    public static void enter() {
        GameHarness.newRole("hero");
    }
}
