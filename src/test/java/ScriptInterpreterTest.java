/*
 * Feeds hand-built bytecode to Fighter's trigger and expression evaluator. trigger installs its
 * rows as the only entry of currentTable and evaluates entry 0, and eval turns ints into a short
 * program. Values are shifted left by 2, so true is 4. The cases show group 0 as a condition that
 * must hold and the other groups as alternatives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fighter's script interpreter: trigger groups, operators, and the values an expression reads. */
public class ScriptInterpreterTest {
    /**
     * Opcode 0 pushes the value after it, so {0, 4} is true and {0, 0} is false.
     */
    static final short[] TRUE = {0, 4};
    static final short[] FALSE = {0, 0};

    static short[] row(int group, short[] expr) {
        short[] row = new short[expr.length + 1];
        row[0] = (short) group;
        System.arraycopy(expr, 0, row, 1, expr.length);
        return row;
    }

    static int trigger(Fighter f, short[]... rows) {
        f.currentTable = new short[][][]{rows};
        return f.evaluateTrigger(0);
    }

    static int eval(Fighter f, int... code) {
        short[] s = new short[code.length];
        for (int i = 0; i < code.length; i++) {
            s[i] = (short) code[i];
        }
        return f.evaluateExpression(s, false);
    }

    @Test
    public void triggerallMustHoldAndAnyOtherGroupBeTrue() throws Exception {
        Fighter f = Host.fighter(0);
        // Group 0 holds and group 2 is true, so the result is 4 even though group 1 is false.
        assertEquals(4, trigger(f, row(0, TRUE), row(1, FALSE), row(2, TRUE)));
        assertEquals(0, trigger(f, row(0, FALSE), row(1, TRUE)));
        assertEquals(0, trigger(f, row(0, TRUE), row(0, FALSE), row(1, TRUE)));
        assertEquals(0, trigger(f, row(1, TRUE), row(1, FALSE), row(2, FALSE)));
        // Group 0 alone is not enough: some other group must also be true.
        assertEquals(0, trigger(f, row(0, TRUE)));
        // Rows of one group must all hold: two true rows in group 3 fire, while a true row and a
        // false row in group 1 do not.
        assertEquals(4, trigger(f, row(3, TRUE), row(3, TRUE)));
    }

    @Test
    public void operatorsWorkOnShiftedNumbers() throws Exception {
        Fighter f = Host.fighter(0);
        int[][] cases = { // left, right, operator, result (numbers shifted left by 2; true is 4)
                {4, 8, 0, 4}, {0, 8, 0, 0}, {0, 8, 1, 4}, {0, -4, 1, 0}, {8, 8, 2, 4}, {8, 4, 2, 0}, {8, 4, 3, 4},
                {4, 8, 4, 4}, {8, 8, 4, 0}, {8, 8, 5, 4}, {8, 4, 6, 4}, {4, 4, 6, 0}, {4, 4, 7, 4},
                {12, 8, 8, 20}, {12, 8, 9, 4}, {8, 12, 10, 24}, {24, 8, 11, 12}, {20, 8, 12, 4}};
        for (int i = 0; i < cases.length; i++) {
            // Each case pushes left and right, then opcode 4 applies the operator; 12 and 8 with
            // operator 8 give 20, that is 3 + 2 in shifted form.
            assertEquals("case " + i, cases[i][3], eval(f, 0, cases[i][0], 0, cases[i][1], 4, cases[i][2]));
        }
        assertEquals(20, eval(f, 0, 8, 0, 12, 4, 8, 0, 4, 4, 10, 0, 0, 4, 8)); // (2 + 3) * 1 + 0, postfix
    }

    @Test
    public void expressionsReadConstantsVariablesAndKeys() throws Exception {
        Fighter f = Host.fighter(0);
        f.constTable = new int[]{400, 0, 0, 48};
        f.life = 37;
        f.opponent = new Fighter(7);
        f.opponent.life = 12;
        f.vars[45] = 6;
        // A constant comes back as stored, without a further shift: entry 3 holds 48 and reads as
        // 48.
        assertEquals(48, eval(f, 2, 1, 3));             // const(3)
        // Life is shifted on reading, so 37 gives 148; opcode 7 reads the same value from the
        // opponent.
        assertEquals(37 << 2, eval(f, 1, 16));           // life
        assertEquals(12 << 2, eval(f, 7, 16));           // the opponent's life
        // The variable number is itself a shifted operand, 45 << 2, and the value 6 comes back as
        // 24.
        assertEquals(6 << 2, eval(f, 2, 11, 8, 45 << 2)); // var(45)
        f.keyX = 4;                                      // the 5 key
        GameCanvas.prevKeyState = 0;
        GameCanvas.keyState = 0x1000;
        assertEquals(4, eval(f, 2, 12, 8, 5 << 2));      // newly pressed
        assertEquals(4, eval(f, 2, 13, 8, 5 << 2));      // held
        GameCanvas.prevKeyState = 0x1000;
        assertEquals(0, eval(f, 2, 12, 8, 5 << 2));      // held since the last frame: not newly pressed
        assertEquals(4, eval(f, 2, 13, 8, 5 << 2));
        assertEquals(0, eval(f, 2, 13, 8, 8 << 2));      // the 8 key is up
    }
}
