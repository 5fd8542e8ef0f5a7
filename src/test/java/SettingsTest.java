/*
 * Round-trips the static options and learned skill slots through the FTG4 record store. After the
 * store is deleted, loading changes nothing; values that are saved and then overwritten come back
 * on load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The options and learned skills kept in the record store "FTG4". */
public class SettingsTest {
    @Test
    public void savedSettingsComeBack() throws Exception {
        Host.start();
        GameCanvas canvas = new GameCanvas();
        try {
            // The store may not exist yet; the exception is ignored so the test always starts from
            // no store.
            RecordStore.deleteRecordStore("FTG4");
        } catch (Exception none) {
        }
        GameCanvas.difficulty = 0;
        canvas.loadSettings();                  // nothing saved yet: nothing changes
        assertEquals(0, GameCanvas.difficulty);

        GameCanvas.difficulty = 2;
        GameCanvas.battleTimeIndex = 0;
        GameCanvas.autoDefend = true;
        GameCanvas.musicOn = false;
        GameCanvas.skillSlots[0][1] = 6;
        GameCanvas.saveSettings();
        GameCanvas.difficulty = 1;
        GameCanvas.battleTimeIndex = 2;
        GameCanvas.autoDefend = false;
        GameCanvas.musicOn = true;
        GameCanvas.skillSlots[0][1] = -1;
        canvas.loadSettings();
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(0, GameCanvas.battleTimeIndex);
        assertTrue(GameCanvas.autoDefend);
        assertFalse(GameCanvas.musicOn);
        assertEquals(6, GameCanvas.skillSlots[0][1]);
        // A slot that was never set reads -1 after loading.
        assertEquals(-1, GameCanvas.skillSlots[5][0]);
        // skillSlots is static; restoring it keeps later tests from seeing this learned skill.
        GameCanvas.skillSlots[0][1] = -1;
    }
}
