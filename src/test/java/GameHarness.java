import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the game in MicroEmulator headless, in this JVM, and plays it through the host's key path. */
public class GameHarness {
    static GameCanvas game;

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class) and waits for the title. */
    static GameCanvas start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitFor(101);
            game = GameMidlet.canvas;
            waitForCanvas(); // the host shows the canvas a moment after the game thread starts
        }
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases keys as the phone does, letting the game thread run between them. */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            display().keyReleased(keys[i]);
            sleep(60);
        }
    }

    /** Holds a key for some frames (walking). */
    static void hold(int key, int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        sleep(60);
    }

    /** Holds an arrow until x (left/right) or y (up/down) passes target, play is left, or the player stops. */
    static void walk(int key, int target) {
        Actor p = GameCanvas.player;
        display().keyPressed(key);
        int last = -1;
        for (int i = 0; i < 300 && GameCanvas.gameState == 11; i++) {
            int at = key == -4 || key == -3 ? p.posX : p.posY;
            if ((key == -4 || key == -2) ? at >= target : at <= target) {
                break;
            }
            if (i % 15 == 0) {
                if (at == last) {
                    break;
                }
                last = at;
            }
            sleep(20);
        }
        display().keyReleased(key);
        sleep(100);
    }

    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.gameState + ", expected " + state);
            }
            sleep(20);
        }
    }

    /** Waits until the scripts have run to their end (scriptState 5) in play (11). */
    static void settle() {
        waitFor(11);
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.scriptState != 5 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        sleep(100);
    }

    /** The shown screen; null while the host has none (starting, or after the MIDlet ends). */
    static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    static void waitForCanvas() {
        for (int i = 0; i < 100 && current() != game; i++) {
            sleep(20);
        }
        org.junit.Assert.assertSame(game, current());
    }

    static void waitEmpty(int slot) {
        for (int i = 0; i < 50 && GameCanvas.bagItems[slot] != -1; i++) {
            sleep(20);
        }
        org.junit.Assert.assertEquals(-1, GameCanvas.bagItems[slot]);
    }

    /** Types into the current form's first text field and chooses the command with this label. */
    static void submit(String text, String label) {
        for (int i = 0; i < 250 && !(current() instanceof Form); i++) {
            sleep(20);
        }
        Form form = (Form) current();
        if (text != null) {
            ((TextField) form.get(0)).setString(text);
        }
        Command[] commands = {game.okCommand, game.backCommand, game.actionCommand, game.exitCommand};
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] != null && commands[i].getLabel().equals(label)) {
                display().commandAction(commands[i], form);
                sleep(100);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** From the title prompt: opens 开始游戏, creates the role, enters it and waits for play. */
    static GameCanvas newRole(String name) {
        start();
        if (GameCanvas.gameState == 101) {
            press(-5);
        }
        waitFor(104);
        press(-5);
        waitFor(38);
        press(-5);
        submit(name, "确定");
        waitFor(38);
        while (!game.roleMenu.labels[game.roleMenu.getSelectedIndex()].startsWith(name)) {
            press(-2);
        }
        press(-5);
        waitFor(50);
        press(-5);
        // With help tips on, the map script ends in the key help (39); a key closes it.
        long end = System.currentTimeMillis() + 15000;
        while (GameCanvas.gameState != 39 && (GameCanvas.gameState != 11 || GameCanvas.scriptState != 5)
                && System.currentTimeMillis() < end) {
            sleep(20);
        }
        if (GameCanvas.gameState == 39) {
            press(-7);
        }
        settle();
        return game;
    }

    // Fighting: the field, the nearest monster, closing in and striking.
    static void toField() {
        for (int i = 0; i < 60 && Math.abs(GameCanvas.player.posX - 96) > 3; i++) {
            hold(GameCanvas.player.posX < 96 ? -4 : -3, 60);
        }
        for (int i = 0; i < 60 && !"/2.s".equals(game.currentMapName); i++) {
            hold(-2, 100); // onto the exit tile
        }
        settle();
    }

    static Actor nearest() {
        Actor best = null;
        for (int i = 1, d = 1 << 30; i < GameCanvas.actors.size(); i++) {
            Actor a = (Actor) GameCanvas.actors.elementAt(i);
            int ad = Math.abs(a.posX - GameCanvas.player.posX) + Math.abs(a.posY - GameCanvas.player.posY);
            if (a.attack > 0 && ad < d) {
                best = a;
                d = ad;
            }
        }
        return best;
    }

    static boolean near(Actor m) {
        int ax = Math.abs(m.posX - GameCanvas.player.posX), ay = Math.abs(m.posY - GameCanvas.player.posY);
        return ax <= 24 && ay < 10 || ay <= 24 && ax < 10;
    }

    /** A step toward the monster, or a turn to face it when near. */
    static void closeIn(Actor m) {
        int dx = m.posX - GameCanvas.player.posX, dy = m.posY - GameCanvas.player.posY;
        int ax = Math.abs(dx), ay = Math.abs(dy), h = dx > 0 ? -4 : -3, v = dy > 0 ? -2 : -1;
        hold(near(m) ? (ay < 10 ? h : v) : ax < ay ? (ax >= 10 ? h : v) : (ay >= 10 ? v : h), near(m) ? 40 : 80);
    }

    /** Strikes until the monster falls; returns the exp of all killed (a neighbour may fall too). */
    static int kill(Actor m) {
        java.util.Vector before = (java.util.Vector) GameCanvas.actors.clone();
        for (long end = System.currentTimeMillis() + 40000; GameCanvas.actors.contains(m) && System.currentTimeMillis() < end;) {
            closeIn(m);
            if (near(m)) {
                press(-5);
                sleep(300);
            }
        }
        org.junit.Assert.assertFalse("killed", GameCanvas.actors.contains(m));
        int exp = 0;
        for (int i = 0; i < before.size(); i++) {
            Actor a = (Actor) before.elementAt(i);
            exp += GameCanvas.actors.contains(a) ? 0 : a.maxHp / 2;
        }
        return exp;
    }

    /** Stands by the monster (walking into it would hold its strikes back). */
    static void waitBy(Actor m) {
        if (near(m)) {
            sleep(100);
        } else {
            closeIn(m);
        }
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
