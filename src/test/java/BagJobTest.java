import static org.junit.Assert.*;

import org.junit.Test;

/** * and # drink potions in play; 装备: sort with #, use a potion, equip, unequip, discard. */
public class BagJobTest {
    @Test
    public void potionsEquipmentAndBag() {
        GameHarness.newRole("hero");
        Actor p = GameCanvas.player;
        byte[] bag = GameCanvas.bagItems;
        for (int i = 0; i < 60 && Math.abs(p.posY - 48) > 3; i++) {
            GameHarness.hold(p.posY < 48 ? -2 : -1, 60);
        }
        for (int i = 0; i < 60 && bag[3] != 13; i++) {
            GameHarness.hold(-3, 100); // into the villager, whose script gives items 0, 2, 5 and 13
        }
        GameHarness.settle();
        assertEquals("[0, 2, 5, 13, -1]", java.util.Arrays.toString(java.util.Arrays.copyOf(bag, 5)));

        p.hp = p.maxHp - 10; // set-up: hurt and out of mana
        p.mp = 5;
        GameHarness.press(42);
        GameHarness.waitEmpty(0);
        assertEquals("capped", p.maxHp, p.hp);
        GameHarness.press(35);
        GameHarness.waitEmpty(1);
        assertTrue("mp " + p.mp, p.mp >= 35 && p.mp < 45);

        bag[4] = 0; // set-up: one more small hp potion
        p.hp = 20;
        GameHarness.press(-7);
        GameHarness.waitFor(16);
        GameHarness.press(-4, -5);
        GameHarness.waitFor(24);
        GameHarness.press(-4, 35); // to the bag, sort
        for (int i = 0; i < 50 && bag[0] != 0; i++) {
            GameHarness.sleep(20);
        }
        assertEquals("[0, 5, 13, -1]", java.util.Arrays.toString(java.util.Arrays.copyOf(bag, 4)));
        GameHarness.press(-5, -5); // use the potion
        GameHarness.waitEmpty(0);
        assertTrue("hp " + p.hp, p.hp >= 70 && p.hp < 75);

        GameHarness.press(-4, -4, -5, -5); // equip the sword: attack +4
        GameHarness.waitEmpty(2);
        assertEquals(13, GameCanvas.equipItems[0]);
        assertEquals(16, p.attack);
        GameHarness.press(-3, -3, -3, -5, -5); // to the equipment, take it off
        for (int i = 0; i < 50 && bag[0] != 13; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(-1, GameCanvas.equipItems[0]);
        assertEquals(12, p.attack);
        GameHarness.press(-4, -3, -5, -2, -5); // back to bag slot 0, discard
        GameHarness.waitEmpty(0);
        assertEquals(12, p.attack);
        GameHarness.press(-7);
        GameHarness.waitFor(16);
    }
}
