/** 脚本解释器的整数栈：push/pop 在栈顶，next() 从栈底按压入顺序读取 */
final class ExprStack {
    /**
     * Starts empty; reset replaces it only when a larger capacity is asked for, and otherwise
     * reuses it.
     */
    int[] items = new int[0];
    int count;
    int readPos;
    /** 本组已有结果（触发器分组用） */
    boolean active;

    final void reset(int capacity) {
        if (items.length < capacity) {
            items = new int[capacity];
        }
        count = 0;
        readPos = 0;
        active = false;
    }

    /**
     * Callers must size the array through reset first; a push beyond its length throws
     * ArrayIndexOutOfBoundsException.
     */
    final void push(int value) {
        items[count++] = value;
    }

    final int pop() {
        return items[--count];
    }

    final int size() {
        return count;
    }

    /**
     * next reads from the bottom, separately from pop: after push(1) and push(2) it returns 1,
     * then 2.
     */
    final int next() {
        return items[readPos++];
    }

    /** 栈顶的值，不取出 */
    final int pending() {
        return items[count - 1];
    }
}
