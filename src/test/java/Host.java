import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** The tests' host: MicroEmulator's default device without a window, record stores in memory; the game as after its splash. */
final class Host {
    static void start() throws Exception {
        // The device is made once per JVM. Later calls only set the stage again.
        if (DeviceFactory.getDevice() == null) {
            // Headless is used only for its private emulator, so no window opens.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(new Headless())).initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        Field stage = GameCanvas.class.getDeclaredField("startupStage");
        stage.setAccessible(true);
        // Stage 2 is where the game stands after its splash.
        stage.setInt(null, 2);
    }

    /** A fighter loaded as GameCanvas loads it for a fight. */
    static Fighter fighter(int id) throws Exception {
        start();
        // The first GameCanvas loads the shared tables; later fighters reuse them.
        if (GameCanvas.defIndex == null) {
            new GameCanvas();
        }
        Fighter fighter = new Fighter(id);
        fighter.load(GameCanvas.characterNames[id]);
        return fighter;
    }
}
