/*
 * Creates one role, which makes its ROLE and SCENE record stores, then saves and quits to the
 * title. It adds a second role from the role list and deletes the first. RLS must then hold one
 * record, the menu must list only the survivor, and the deleted role's stores must be gone.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** 删除角色 removes the role from RLS together with its ROLE and SCENE stores, keeping the others. */
public class DeleteRoleJobTest {
    @Test
    public void deleteRole() throws Exception {
        GameCanvas game = GameHarness.start();
        GameHarness.newRole("删");
        assertTrue(stores().contains("ROLE删"));
        assertTrue(stores().contains("SCENE删"));
        // 保存退出, then add a second role 留 and delete 删 (listed newest first)
        GameHarness.press(-6);
        GameHarness.waitFor(18);
        GameHarness.press(-2, -2, -2, -5);
        GameHarness.waitFor(101);
        GameHarness.press(-5);
        GameHarness.waitFor(104);
        GameHarness.press(-5);
        GameHarness.waitFor(38);
        GameHarness.press(-5);
        GameHarness.submit("留", "确定");
        GameHarness.waitFor(38);
        // The new-role entry plus two roles; the newer role sits at index 1.
        assertEquals(3, game.roleMenu.labels.length);
        assertEquals("留", game.roleMenu.labels[1]);
        // Two downs reach the older role at index 2.
        GameHarness.press(-2, -2, -5);
        GameHarness.waitFor(50);
        GameHarness.press(-2, -5);
        GameHarness.waitFor(38);
        // Gives the list time to refresh before its labels are read.
        GameHarness.sleep(200);
        assertArrayEquals(new String[] {"新建角色", "留"}, game.roleMenu.labels);
        RecordStore rs = RecordStore.openRecordStore("RLS", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        assertFalse(stores().contains("ROLE删"));
        assertFalse(stores().contains("SCENE删"));
    }

    /**
     * listRecordStores returns null when no store exists, so this maps that case to an empty list
     * for contains.
     */
    private static List stores() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? Arrays.asList(new String[0]) : Arrays.asList(names);
    }
}
