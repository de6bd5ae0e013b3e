/*
 * A draggable puzzle piece tied to its Outline. Puzzle assigns it a tray slot and start
 * coordinates, and touch handling moves it with translate. inOutline tests whether it is near its
 * outline, and snap or back then fixes its position. Slot value 0 marks a placed piece, which
 * changes how it is drawn and stops touches.
 */
package ro.daldalio.clopotel.povesti.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Piece {
    private Bitmap original;
    private static int idSource = 0;
    /**
     * Serials start at 1 after resetSerial; Puzzle.shuffle uses serial-1 as an index into its
     * shuffled slot list.
     */
    private final int serial = ++idSource;
    private int x = 0;
    private int y = 0;
    private int init_x = 0;
    private int init_y = 0;
    /**
     * Tray slot number, counted from 1; 0 means the piece is placed.
     */
    private int position = 0;
    private int origPosition = 0;
    private int howClose = 10; // snapping margin, as a percentage of the piece size (see inOutline)
    private Outline outline;

    public Piece(Context c, Bitmap image, int offset, Outline outline) {
        this.original = image;
        this.outline = outline;
    }

    public int getSerial() {
        return this.serial;
    }

    public static void resetSerial() {
        idSource = 0;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOriginalPosition() {
        return this.origPosition;
    }

    public void setOriginalPosition(int position) {
        this.origPosition = position;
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

    public int getInitX() {
        return this.init_x;
    }

    public void setInitX(int x) {
        this.init_x = x;
    }

    public int getInitY() {
        return this.init_y;
    }

    public void setInitY(int y) {
        this.init_y = y;
    }

    public Bitmap getOriginal() {
        return this.original;
    }

    /**
     * Puzzle.draw calls this twice per frame. With true it draws only placed pieces, at the
     * outline's position; with false it draws only loose pieces, at x, y.
     */
    public void draw(Canvas c, boolean in_Outline) {
        if (origPosition == 0 && in_Outline) {
            c.drawBitmap(original, outline.getX(), outline.getY(), null);
        }
        else if (origPosition != 0 && !in_Outline) {
            c.drawBitmap(this.original, x, y, null);
        }
    }

    public boolean inMe(float X, float Y) {
        if (this.position == 0) {
            // piece has been put to the right place so no more touches
            return false;
        }
        // The hit test covers the whole bitmap including its offset margin, edges inclusive, so
        // touches on transparent corners also count.
        if (this.x <= X && X <= this.x + this.original.getWidth() && this.y <= Y && Y <= this.y + this.original.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * The deltas are subtracted, so the caller passes the old touch point minus the new one.
     */
    public void translate(int x, int y) {
        this.setX(this.x - x);
        this.setY(this.y - y);
    }

    /**
     * Compares top-left corners. With a 120-pixel-wide bitmap and howClose 10, the allowed x error
     * is 12 pixels either way.
     */
    public boolean inOutline() {
        // margins for the center point
        int xDiff = this.original.getWidth() * howClose / 100;
        int yDiff = this.original.getHeight() * howClose / 100;
        if (this.x >= this.outline.getX() - xDiff && this.x <= this.outline.getX() + xDiff &&
                this.y >= this.outline.getY() - yDiff && y <= this.outline.getY() + yDiff) {
            return true;
        }
        return false;
    }

    public void snap() {
        // put the piece exactly in the placeholder
        this.x = this.outline.getX();
        this.y = this.outline.getY();
        // Zero in both fields makes inMe ignore the piece and moves it to the placed drawing pass.
        this.position = 0;
        this.origPosition = 0;
    }

    /**
     * Returns to the slot coordinates last stored by shuffle or remakePositions.
     */
    public void back(int width) {
        // put the coordinates back where they belong
        this.setX(this.getInitX());
        this.setY(this.getInitY());
    }


}
