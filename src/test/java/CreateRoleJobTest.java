import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** 开始游戏 -> role list -> 新建角色 saves the name in RLS and lists it; blank or stored names save nothing. */
public class CreateRoleJobTest {
    @Test
    public void createRole() throws Exception {
        GameCanvas game = GameHarness.start();
        GameHarness.press(-5);
        GameHarness.waitFor(104);
        GameHarness.press(-5);
        GameHarness.waitFor(38);
        assertArrayEquals(new String[] {"新建角色"}, game.roleMenu.labels);
        GameHarness.press(-5);
        GameHarness.submit("甲", "确定");
        GameHarness.waitForCanvas();
        assertArrayEquals(new String[] {"新建角色", "甲"}, game.roleMenu.labels);
        assertEquals(1, count("RLS"));
        assertEquals("甲", new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameHarness.record("RLS"))).readUTF());
        // a blank name and the same name again leave the form up and save nothing
        GameHarness.press(-5);
        GameHarness.submit("  ", "确定");
        GameHarness.submit("甲", "确定");
        assertTrue(GameHarness.current() instanceof Form);
        GameHarness.submit(null, "返回");
        GameHarness.waitForCanvas();
        assertEquals(1, count("RLS"));
        assertEquals(2, game.roleMenu.labels.length);
    }

    private static int count(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }
}
