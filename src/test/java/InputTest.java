/*
 * Drives a fresh GameCanvas with key codes and touch points and reads the static pressedBits and
 * releasedBits it sets. It then checks that hiding the canvas pauses the game, and that showing it
 * again moves to a state chosen from the one it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Keys, touch areas, and leaving and coming back to the game. */
public class InputTest {
    GameCanvas canvas;

    @Before
    public void host() throws Exception {
        Host.start();
        canvas = new GameCanvas();
        // The key bits are static and shared across canvases, so each test starts from zero.
        GameCanvas.pressedBits = GameCanvas.releasedBits = 0;
    }

    int pressed(int keyCode) {
        // Cleared before each press so that only the bits of this one event are returned.
        GameCanvas.pressedBits = 0;
        canvas.keyPressed(keyCode);
        return GameCanvas.pressedBits;
    }

    int touched(int x, int y) {
        GameCanvas.pressedBits = 0;
        canvas.pointerPressed(x, y);
        return GameCanvas.pressedBits;
    }

    @Test
    public void keysAndTouchAreasSetTheGamesKeyFlags() {
        assertEquals(0x1, pressed(-1));         // up
        assertEquals(0x10, pressed(-5));        // fire
        assertEquals(0x200000, pressed(-6));    // left soft key
        assertEquals(0x400000, pressed(-7));    // right soft key
        assertEquals(0x1000, pressed('5'));
        assertEquals(0x40000, pressed('*'));
        assertEquals(0x80000, pressed('#'));
        assertEquals(0x20000, pressed('0'));
        assertEquals(0, pressed('a'));
        // Each touch point must give the same bits as its key: (40, 100) matches '5', which is
        // 0x1000.
        int[][] areas = {{40, 30, '1'}, {120, 30, '#'}, {200, 30, '3'}, {40, 100, '5'}, {120, 100, '*'},
                {200, 100, '8'}, {40, 250, '7'}, {200, 250, '9'}, {120, 310, '0'}, {20, 310, -6}, {220, 310, -7}};
        for (int i = 0; i < areas.length; i++) {
            assertEquals("area " + i, pressed(areas[i][2]), touched(areas[i][0], areas[i][1]));
        }
        // (120, 250) lies outside every area and sets no bit.
        assertEquals(0, touched(120, 250));
        canvas.pointerReleased(40, 100);
        assertEquals(0x1000, GameCanvas.releasedBits);
    }

    @Test
    public void leavingPausesAndComingBackAsks() {
        GameCanvas.state = 5;
        canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        canvas.showNotify();
        assertEquals(21, GameCanvas.state);     // "左软键返回游戏", then back to the menu
        assertEquals(5, GameCanvas.resumeState);
        assertEquals(false, GameCanvas.paused);
        GameCanvas.state = 11;                  // in a fight: the pause menu
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals(16, GameCanvas.state);
        // The state is static; resetting it keeps later tests from starting in the pause menu.
        GameCanvas.state = 0;
    }
}
