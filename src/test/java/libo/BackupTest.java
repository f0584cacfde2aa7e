/*
 * Fills two record stores, one with a gap left by a deleted record, and runs Backup from the menu.
 * It then deletes one store and changes the other before running Import. Both stores must come
 * back with the record ids and contents they had at backup time.
 */
package libo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Backup writes every record store to the backup file; Import brings them back. */
public class BackupTest
{
  @Test
  public void importRestoresEveryStoreWithItsIds() throws Exception
  {
    Phone.wipe();
    Phone.start();
    RecordStore a = RecordStore.openRecordStore("a", true);
    a.addRecord(new byte[] { 1 }, 0, 1);
    a.addRecord(new byte[] { 2 }, 0, 1);
    a.addRecord(new byte[] { 3, 3 }, 0, 2);
    // Ids 1 and 3 remain, so the restore has to keep the ids rather than number the records
    // afresh.
    a.deleteRecord(2);
    a.closeRecordStore();
    RecordStore b = RecordStore.openRecordStore("b", true);
    b.addRecord(new byte[] { 9 }, 0, 1);
    b.addRecord(new byte[0], 0, 0);
    
    Phone.menu(4);
    assertTrue(new File(Phone.E, "opera5.rms").length() > 0);
    RecordStore.deleteRecordStore("a");
    b.setRecord(1, new byte[] { 8 }, 0, 1);
    b.closeRecordStore();
    
    Phone.menu(3);
    a = RecordStore.openRecordStore("a", false);
    assertArrayEquals(new byte[] { 1 }, a.getRecord(1));
    assertArrayEquals(new byte[] { 3, 3 }, a.getRecord(3));
    b = RecordStore.openRecordStore("b", false);
    assertArrayEquals(new byte[] { 9 }, b.getRecord(1));
    // The empty record counts too.
    assertEquals(2, b.getNumRecords());
  }
}
