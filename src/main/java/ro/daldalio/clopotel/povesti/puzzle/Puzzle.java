/*
 * Owns the list of pieces and their outlines, paired by index. shuffle deals the pieces into
 * random tray slots laid out in a grid. draw paints placed pieces, then outlines, then loose
 * pieces. After a piece is placed, remakePositions closes the gap in the tray and sets the
 * complete flag.
 */
package ro.daldalio.clopotel.povesti.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Puzzle {

    /**
     * Same index in both lists pairs a piece with its outline, and serials follow this order.
     */
    private final ArrayList<Piece> pieces = new ArrayList<>();
    private final ArrayList<Outline> outlines = new ArrayList<>();
    // pixels between pieces
    private static int SPACE = 4;

    // maximum number of pieces on a line
    private int perLinie = 1;

    boolean complete = false;

    /**
     * These are piece counts across and down, not pixels; Outline.draw receives width as its
     * per-line count.
     */
    private final int width;
    private final int height;

    public Puzzle(Context c, Bitmap[] images, Bitmap[] outline, int width, int height, int offset) {
        for (int i = 0; i < images.length; i++) {
            Outline ol = new Outline(c, outline[i], offset);
            Piece piece = new Piece(c, images[i], offset, ol);
            pieces.add(piece);
            outlines.add(ol);
        }
        this.width = width;
        this.height = height;
    }

    /**
     * Here top is the x where the tray starts and width is the available right edge. Example:
     * width 1000, top 400, dx 124 gives perLinie 4, and slot 6 lands at column 1, row 1, which is
     * x 524, y dy.
     */
    public void shuffle(int top, int width) {
        int size = this.width * this.height;

        // shuffling
        List<Integer> list = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            list.add(i);
        }
        Collections.shuffle(list);

        // construct a random position
        int dx = pieces.get(0).getOriginal().getWidth() + SPACE;
        int dy = pieces.get(0).getOriginal().getHeight() + SPACE;
        this.perLinie = (width - top) / dx;
        if (this.perLinie < 1) {
            this.perLinie = 1;
        }
        for (Piece p : pieces) {
            // Requires serials 1..size, so Piece.resetSerial must run before the pieces are built;
            // otherwise get throws.
            int pos = list.get(p.getSerial() - 1);
            p.setPosition(pos);
            p.setOriginalPosition(pos);
            int currX = top + ((pos - 1) % this.perLinie) * dx;
            p.setInitX(currX);
            int currY = ((pos - 1) / this.perLinie) * dy;
            p.setInitY(currY);
            p.setX(p.getInitX());
            p.setY(p.getInitY());
        }
    }

    public ArrayList<Piece> getPieces() {
        return this.pieces;
    }

    public void drawOutline(Canvas c, int dx) {
        for (Outline o : outlines) {
            o.draw(c, this.width, dx);
        }
    }

    /**
     * Loose pieces are drawn last so outlines never cover them.
     */
    public void draw(Canvas c, int top, int width, int dx) {
        // draw placed pieces first
        for (Piece piece : pieces) {
            piece.draw(c, true);
        }
        drawOutline(c, dx);
        // now draw the pieces that are not yet placed
        for (Piece piece : pieces) {
            piece.draw(c, false);
        }
    }

    /**
     * Loose pieces after the given slot move back one slot and are laid out from x dx. For
     * example, with loose slots 1, 2, 3 and slot 2 filled, slot 3 becomes 2. With withBack, every
     * loose piece instead returns to its stored start.
     */
    public void remakePositions(int position, int dx, boolean withBack) {
        int count = 0;
        int dgx = pieces.get(0).getOriginal().getWidth() + SPACE;
        int dgy = pieces.get(0).getOriginal().getHeight() + SPACE;
        for (Piece p : pieces) {
            if (p.getOriginalPosition() > 0) {
                if (withBack || (!withBack && p.getOriginalPosition() > position)) {
                    int pos;
                    if (withBack) {
                        // pieces go back to their position from beginning
                        pos = p.getOriginalPosition();
                    }
                    else {
                        // these pieces are getting displaced with dx backwards
                        count++;
                        pos = p.getOriginalPosition() - 1;
                        int currX = dx + ((pos - 1) % this.perLinie) * dgx;
                        p.setInitX(currX);
                        int currY = ((pos - 1) / this.perLinie) * dgy;
                        p.setInitY(currY);
                    }
                    p.setPosition(pos);
                    p.setOriginalPosition(pos);
                    p.setX(p.getInitX());
                    p.setY(p.getInitY());
                }
            }
        }
        // all pieces placed
        if (count == 0 && !withBack) {
            if (position == 1) {
                this.complete = true;
            }
        }
    }

    public boolean isComplete() {
        return complete;
    }
}
