/*
 * Checks DataLoader against the shipped script resources under the headless host. The common state
 * table's rows must point at trigger and data entries that exist, constants must read back as
 * expected, and a fighter without its own tables must read as null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** DataLoader reads each of its formats from the shipped scripts. */
public class DataLoaderTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void readsTheStateTableAndTheTablesItPointsInto() {
        short[][] defs = DataLoader.readStateDefs("/SanGuoCommondefIndex.bin");
        short[][][] triggers = DataLoader.readTriggers("/SanGuoCommontrigger.bin");
        short[][][] data = DataLoader.readDataTable("/SanGuoCommondata.bin");
        assertEquals(triggers.length, data.length);
        for (int i = 0; i < defs.length; i++) {
            // Each row is three header values and then one pair per controller, so 2 controllers
            // give a length of 7.
            assertEquals(3 + 2 * defs[i][2], defs[i].length);
            // Column 1 of a state row indexes the data table.
            assertEquals(11, data[defs[i][1]].length); // the statedef's arguments
            for (int c = 0; c < defs[i][2]; c++) {
                // The first value of each controller pair is an index into the trigger table.
                assertTrue(defs[i][3 + 2 * c] < triggers.length);
            }
        }
        assertEquals(0, defs[0][0]);
        for (int i = 0; i < triggers.length; i++) {
            for (int r = 0; r < triggers[i].length; r++) {
                assertTrue("trigger group", triggers[i][r][0] >= 0 && triggers[i][r][0] < 6);
            }
        }
    }

    @Test
    public void readsConstants() {
        int[] constants = DataLoader.readConstants("/GuanYuconst.bin");
        // Constants are stored shifted left by 2, so 100 reads as 400.
        assertEquals(100 << 2, constants[0]);
        assertEquals(50 << 2, constants[7]);
    }

    @Test
    public void aMissingTableReadsAsNull() {
        assertNull(DataLoader.readConstants("/CaoCaoconst.bin"));
        assertNull(DataLoader.readTriggers("/CaoCaotrigger.bin"));
    }
}
