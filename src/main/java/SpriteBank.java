/*
 * Holds the image pieces that sprites draw. load reads the piece table and keeps each sheet's PNG
 * bytes undecoded; setRange decodes only the requested sheets into Images; drawPiece blits a piece
 * from its decoded sheet. A piece whose sheet is not yet decoded is skipped silently. clear drops
 * both bytes and images, so load must run again before more sheets can be decoded.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite 绘制小块所用的图库。资源格式（大端）：
 * 小块数(u8)，每块 宽(u8) 高(u8) 图片号(u8) x(u16) y(u16)；
 * 图片数(u8)，每张 长度(int) + PNG 数据。
 * load 读入数据，setRange 生成第 first..last 张图片，clear 释放图片。
 */
final class SpriteBank {
    /** 每块的宽、高 */
    byte[] pieceSizes = new byte[0];
    private byte[] pieceSheets;
    private short[] piecePositions;
    private byte[][] sheetData;
    private Image[] sheets;

    final void load(String name) {
        // Old sheets are released first; if the read then fails, sheets stay null and drawPiece
        // draws nothing.
        clear();
        try {
            DataInputStream in = new DataInputStream(GameCanvas.openResource("".getClass(), name));
            int count = in.readUnsignedByte();
            // Two slots per piece, width then height, at piece << 1 and (piece << 1) + 1, so piece
            // 3 uses slots 6 and 7.
            pieceSizes = new byte[count << 1];
            pieceSheets = new byte[count];
            piecePositions = new short[count << 1];
            for (int i = 0; i < count; i++) {
                pieceSizes[i << 1] = in.readByte();
                pieceSizes[(i << 1) + 1] = in.readByte();
                pieceSheets[i] = in.readByte();
                piecePositions[i << 1] = in.readShort();
                piecePositions[(i << 1) + 1] = in.readShort();
            }
            sheetData = new byte[in.readUnsignedByte()][];
            sheets = new Image[sheetData.length];
            for (int i = 0; i < sheetData.length; i++) {
                sheetData[i] = new byte[in.readInt()];
                in.readFully(sheetData[i]);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void setRange(int first, int last) {
        if (sheetData == null) {
            return;
        }
        // first and last are inclusive, and last is clamped to the sheet count; sheets already
        // decoded are kept, not decoded again.
        for (int i = first; i <= last && i < sheetData.length; i++) {
            if (sheets[i] == null) {
                sheets[i] = Image.createImage(sheetData[i], 0, sheetData[i].length);
            }
        }
    }

    final void clear() {
        sheetData = null;
        sheets = null;
    }

    final void drawPiece(Graphics g, int piece, int x, int y, int transform) {
        if (sheets == null || sheets[pieceSheets[piece]] == null) {
            return;
        }
        // Sizes are kept as signed bytes, so & 0xff restores widths up to 255; the byte -56 gives
        // 200.
        g.drawRegion(sheets[pieceSheets[piece]], piecePositions[piece << 1], piecePositions[(piece << 1) + 1],
                pieceSizes[piece << 1] & 0xff, pieceSizes[(piece << 1) + 1] & 0xff, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
