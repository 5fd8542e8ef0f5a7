/*
 * Runs the shipped fight scripts through Fighter for fighter 0 against fighter 7, each set as the
 * other's opponent, with keys cleared before every test. controller finds a state's controllers in
 * the fighter's own table, or else in the common one, and points the fighter at the matching
 * trigger and data tables. It must therefore run before an entry is evaluated or executed.
 * changesTo and executeAll build on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The shipped fight scripts, run through Fighter as GameCanvas loads them. */
public class FightScriptTest {
    Fighter guanYu;

    @Before
    public void fight() throws Exception {
        guanYu = Host.fighter(0);
        guanYu.opponent = Host.fighter(7);
        guanYu.opponent.opponent = guanYu;
        GameCanvas.keyState = GameCanvas.prevKeyState = 0;
    }

    /**
     * Linear search on column 0; a null result means the state is absent, which the tests use as
     * the existence check.
     */
    static short[] row(short[][] defs, int state) {
        for (int i = 0; i < defs.length; i++) {
            if (defs[i][0] == state) {
                return defs[i];
            }
        }
        return null;
    }

    /** The table entry of the nth controller of a kind in a state; the fighter reads that state's tables. */
    static int controller(Fighter f, int state, int kind, int nth) {
        // A fighter's own row takes precedence over the common row for the same state number.
        short[] own = row(f.stateDefs, state);
        short[] r = own != null ? own : row(GameCanvas.defIndex, state);
        f.currentTable = own != null ? f.triggerTable : GameCanvas.triggerData;
        f.currentData = own != null ? f.dataTable : GameCanvas.commonData;
        for (int c = 0; c < r[2]; c++) {
            // Pairs are (entry, kind) from column 3; nth counts down through matches of the kind,
            // so nth 1 returns the second match.
            if (r[4 + 2 * c] == kind && nth-- == 0) {
                return r[3 + 2 * c];
            }
        }
        // executeAll catches this error to stop after the last controller of the kind.
        throw new AssertionError("no controller " + kind + " in state " + state);
    }

    /** The stand state's ChangeState to a state, and whether it fires now. */
    static boolean changesTo(Fighter f, int from, int to) {
        // Tries each ChangeState of the state in turn; if none targets the state, controller
        // throws and the test fails.
        for (int n = 0; ; n++) {
            int entry = controller(f, from, 4, n);
            // Argument 2 is the target state, stored shifted left by 2, so >> 2 recovers a number
            // such as 1000.
            if (f.evaluateArgs(f.currentData[entry], new int[3])[2] >> 2 == to) {
                return f.evaluateTrigger(entry) != 0;
            }
        }
    }

    @Test
    public void everyStateTheCodeNamesExists() throws Exception {
        int[] common = {0, 20, 41, 42, 43, 52, 100, 105, 130, 150, 151, 152, 180, 190, 5000, 5010, 5020, 5110, 5150,
                6000, 6010, 6020, 6030, 6040, 6060, 6070};
        for (int i = 0; i < common.length; i++) {
            assertTrue("state " + common[i], row(GameCanvas.defIndex, common[i]) != null);
        }
        int[][] own = { // Fighter.update: the states 7, 9 and 0 start for each fighter
                {0, 3100, 7100, 4100}, {2, 3100, 4100, 4200}, {4, 3100, 7100, 4100},
                {5, 4200, 4100, 4300}, {6, 3100, 4100, 4200}, {7, 3100, 7100, 4100}};
        for (int i = 0; i < own.length; i++) {
            Fighter f = Host.fighter(own[i][0]);
            // Every listed fighter must own states 1000, 1010, 1020 and 2000 plus its three states
            // from the row.
            int[] states = {1000, 1010, 1020, 2000, own[i][1], own[i][2], own[i][3]};
            for (int s = 0; s < states.length; s++) {
                assertTrue(own[i][0] + ": state " + states[s], row(f.stateDefs, states[s]) != null);
            }
            assertEquals(100, f.maxLife);
        }
    }

    @Test
    public void standingReadsTheKeysOfThePlayerAndOfTheComputer() {
        guanYu.keyX = 4;                     // 5 is down ...
        GameCanvas.keyState = 0x1000;        // ... and was just pressed
        assertTrue(changesTo(guanYu, 0, 1000));
        assertFalse(changesTo(guanYu, 0, 2000));
        GameCanvas.prevKeyState = 0x1000;    // held since the last frame
        assertFalse(changesTo(guanYu, 0, 1000));
        guanYu.vars[9] = 50;                 // the computer holds a key for one frame
        assertTrue(changesTo(guanYu, 0, 1000));
        guanYu.keyX = 0;
        guanYu.keyUp = 4;                    // 6: forward when facing right, back when facing left
        assertTrue(changesTo(guanYu, 0, 20));
        guanYu.facing = -1;
        // Runs each kind-56 controller of state 20 while facing left, which leaves velX at -3.
        executeAll(guanYu, 20, 56);
        assertEquals(-3, guanYu.velX);
    }

    @Test
    public void aSuperNeedsAFullPowerBarAndSomeSkillsNeedPower() {
        // At 999 the state 4100 changes back to 0; a full bar of 1000 keeps it.
        guanYu.powerLevel = 999;
        assertTrue(changesTo(guanYu, 4100, 0));
        guanYu.powerLevel = 1000;
        assertFalse(changesTo(guanYu, 4100, 0));
        guanYu.vars[45] = 2;                 // the heal learned on *
        guanYu.keyStart = 4;
        GameCanvas.keyState = 0x40000;
        // The heal's cost is 500: 499 blocks the change to 6020, and 500 allows it.
        guanYu.powerLevel = 499;
        assertFalse(changesTo(guanYu, 0, 6020));
        guanYu.powerLevel = 500;
        assertTrue(changesTo(guanYu, 0, 6020));
        guanYu.vars[45] = 4;                 // the teleport is free
        guanYu.powerLevel = 0;
        assertTrue(changesTo(guanYu, 0, 6040));
    }

    static void executeAll(Fighter f, int state, int kind) {
        for (int n = 0; ; n++) {
            int entry;
            try {
                entry = controller(f, state, kind, n);
            } catch (AssertionError end) {
                return;
            }
            f.executeState(entry, (byte) kind, -1);
        }
    }

    @Test
    public void controllersChangeLifePowerAndRunOncePersistent() {
        // With the same stateVars the second run adds nothing, so 50 becomes 58, not 66.
        guanYu.life = 50;
        guanYu.stateVars = new int[4];
        int heal = controller(guanYu, 6020, 21, 0);
        guanYu.executeState(heal, (byte) 21, 0);
        guanYu.executeState(heal, (byte) 21, 0);
        assertEquals(58, guanYu.life);       // 8 % once
        guanYu.stateVars = new int[4];
        // Fresh stateVars let it run again, but life stops at 100: 95 plus 8 gives 100.
        guanYu.life = 95;
        guanYu.executeState(heal, (byte) 21, 0);
        assertEquals(100, guanYu.life);
        // Each run of state 6060's kind-46 controllers drains the opponent's power by 500,
        // stopping at 0: 800, then 300, then 0.
        guanYu.opponent.powerLevel = 800;
        executeAll(guanYu, 6060, 46);
        assertEquals(300, guanYu.opponent.powerLevel);
        executeAll(guanYu, 6060, 46);
        assertEquals(0, guanYu.opponent.powerLevel);
    }

    @Test
    public void aHitDefinitionArmsOnlyInAnAttack() {
        // The kind-15 controllers of state 1000 arm nothing with stateType 16, but do arm with
        // stateType 8.
        guanYu.stateType = 16;
        executeAll(guanYu, 1000, 15);
        assertFalse(guanYu.grabbed);
        guanYu.stateType = 8;
        executeAll(guanYu, 1000, 15);
        assertTrue(guanYu.grabbed);
        assertEquals(4, guanYu.grabAttrs[11]);     // damage
        assertEquals(1, guanYu.grabAttrs[66]);     // may KO
        assertEquals(10, guanYu.grabAttrs[26]);    // the opponent's hit time
        assertEquals(200, guanYu.defaultAttrs[1]); // a normal attack, not a throw
    }
}
