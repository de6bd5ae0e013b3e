/*
 * Holds one placeholder bitmap for a puzzle slot and its screen position. The first draw computes
 * a grid position from the creation serial and stores it; later draws reuse it. Piece reads that
 * position to snap to and to draw placed pieces.
 */
package ro.daldalio.clopotel.povesti.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Outline {
    private Bitmap display;
    private static int idSource = 0;
    private int offset = 0;
    private final int serial = ++idSource;
    private int x = 0;
    private int y = 0;

    public Outline(Context c, Bitmap image, int offset) {
        this.display = image;
        this.offset = offset;
    }

    public int getSerial() {
        return this.serial;
    }

    public static void resetSerial() {
        idSource = 0;
    }

    public int getX() {
        return this.x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return this.y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getOffset() {
        return this.offset;
    }

    public Bitmap getDisplay() {
        return this.display;
    }

    public void draw(Canvas c, int row, int top) {
        int drawX = getX();
        // Zero means unset. The bitmap is the piece size plus 2*offset on each axis, so the column
        // term reduces to col*pieceWidth - offset + 1. For example, serial 2, row 2, bitmap 120,
        // offset 10 gives 120-10-20+1 = 91, so the inner rectangles abut.
        if (drawX == 0) {
            // set the default
            drawX = ((serial - 1) % row) * display.getWidth() - offset - ((serial - 1) % row) * 2 * offset + 1;
            this.setX(drawX);
        }
        int drawY = getY();
        // Rows use the same rule with row index (serial-1)/row, shifted down by top.
        if (drawY == 0) {
            // set the default
            drawY = (((serial - 1) / row) * display.getHeight() + top) - offset - ((serial - 1) / row) * 2 * offset + 1;
            this.setY(drawY);
        }
        c.drawBitmap(display, drawX, drawY, null);
    }
}
