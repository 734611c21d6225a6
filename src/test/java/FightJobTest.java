import static org.junit.Assert.*;

import org.junit.Test;

/** Monsters spawn, chase and hit; a kill gives exp and a level; key 1 heals for mp; regeneration. */
public class FightJobTest {
    @Test
    public void fightKillLevelHealAndRegenerate() {
        GameHarness.newRole("hero");
        GameHarness.toField();
        Actor p = GameCanvas.player;
        Actor m = GameHarness.nearest();
        assertTrue("monsters spawned", GameCanvas.actors.size() >= 6 && m != null);
        for (long end = System.currentTimeMillis() + 40000; p.hp == p.maxHp && System.currentTimeMillis() < end;) {
            GameHarness.waitBy(m);
        }
        assertTrue("a monster hit", p.hp < p.maxHp);
        p.exp = 99; // set-up: one kill short of level 1
        assertEquals(99 + GameHarness.kill(m), p.exp);
        assertEquals(1, p.level);

        p.hp = 60; // set-up: hurt
        GameHarness.press(49); // skill 1 heals 30 (strikes may land too)
        for (int i = 0; i < 50 && p.hp < 80; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(0, p.selectedSkill);
        assertTrue("healed", p.hp >= 80);
        assertTrue("mp spent", p.mp < p.maxMp);

        int energy = p.energy;
        boolean hpRose = false;
        for (int i = 0, hp = p.hp; i < 30; i++, hp = p.hp) {
            GameHarness.sleep(100);
            hpRose |= p.hp > hp;
        }
        assertTrue("hp regenerates", hpRose);
        assertEquals(p.maxMp, p.mp);
        assertTrue("stamina regenerates", p.energy > energy || p.energy == p.maxEnergy);
    }
}
