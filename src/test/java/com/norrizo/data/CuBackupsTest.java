/*
 * Writes backups through CuBackups' static methods and reads them back by name, running under
 * Robolectric. Each backup is stored under its name and carries the unit's MAC and its data.
 */
package com.norrizo.data;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A backup written to the phone (SET-08) and read back for a restore (the first user's screen). */
@RunWith(RobolectricTestRunner.class)
public class CuBackupsTest {
    @Test
    public void aBackupIsKeptUnderItsNameWithTheUnitsMac() {
        CuBackups.saveBackup("spring", "02:00:00:00:00:01", "{\"cu\":{}}");
        // Saving under a name already used replaces both the MAC and the data, so the list holds
        // two names, not three.
        CuBackups.saveBackup("home.v2", "02:00:00:00:00:01", "old");
        CuBackups.saveBackup("home.v2", "02:00:00:00:00:07", "new");

        List<String> names = CuBackups.getBackupList();
        assertEquals(2, names.size());
        assertTrue(names.containsAll(List.of("spring", "home.v2")));

        CuBackups.BackupInfo spring = CuBackups.getBackupData("spring");
        assertEquals("02:00:00:00:00:01", spring.mac);
        assertEquals("{\"cu\":{}}", spring.data);
        CuBackups.BackupInfo replaced = CuBackups.getBackupData("home.v2");
        assertEquals("02:00:00:00:00:07", replaced.mac);
        assertEquals("new", replaced.data);
    }

    @Test
    public void aMissingBackupReadsAsNone() {
        // An unknown name reads as null, and a test that saved nothing sees an empty list.
        assertNull(CuBackups.getBackupData("never"));
        assertTrue(CuBackups.getBackupList().isEmpty());
    }
}
