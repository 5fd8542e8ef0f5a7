/*
 * Reads big-endian script tables from resources into short and int arrays. Each reader opens the
 * stream, reads with the shared row reader or an int loop, closes it and returns the table. If the
 * resource is absent or truncated, it prints the error and returns null. readDataTable reuses the
 * trigger format unchanged.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 读取角色脚本表（经 GameCanvas.openResource）。格式均为大端：
 * short[][] = 行数(u16)，每行 长度(u16) + short 值；
 * short[][][] = 项数(u16)，每项一个 short[][]；int[] = 个数(u16) + int 值。
 */
final class DataLoader {
    /** 状态定义表：{状态号, 状态定义序号, 控制器数, (控制器序号, 控制器类型)...} */
    static final short[][] readStateDefs(String path) {
        try {
            DataInputStream in = open(path);
            short[][] table = readRows(in);
            in.close();
            return table;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 常量表 */
    static final int[] readConstants(String path) {
        try {
            DataInputStream in = open(path);
            // The count is u16, so a table holds at most 65535 entries; a count of 8 is followed
            // by 32 bytes of ints.
            int[] table = new int[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readInt();
            }
            in.close();
            return table;
        } catch (IOException e) {
            // Any read error, including a missing resource turned into an IOException by open,
            // ends as null, so callers must check the result.
            e.printStackTrace();
            return null;
        }
    }

    /** 触发器表：[序号][行]{分组, 表达式...} */
    static final short[][][] readTriggers(String path) {
        try {
            DataInputStream in = open(path);
            short[][][] table = new short[in.readUnsignedShort()][][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readRows(in);
            }
            in.close();
            return table;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 控制器参数表：[序号][参数]{表达式...}，与触发器表同一格式 */
    static final short[][][] readDataTable(String path) {
        return readTriggers(path);
    }

    private static DataInputStream open(String path) throws IOException {
        // A null stream becomes an IOException, so every reader falls into the same catch and
        // returns null.
        java.io.InputStream in = GameCanvas.openResource("".getClass(), path);
        if (in == null) {
            throw new IOException(path);
        }
        return new DataInputStream(in);
    }

    private static short[][] readRows(DataInputStream in) throws IOException {
        // Example: the bytes 0002 0001 0005 0000 give two rows, {5} and an empty row.
        short[][] rows = new short[in.readUnsignedShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[in.readUnsignedShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }
}
