package ro.daldalio.clopotel.povesti.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.Random;

public class PuzzleGenerator {
    private static final Random RAN = new Random();
    private Bitmap image;
    private int[] diffrentSize;
    private Context context;

    public PuzzleGenerator(Context context) {
        super();
        this.context = context;
    }

    public Bitmap getImage() {
        return this.image;
    }

    /**
     * BitmapFactory.decodeFile returns null if the path can't be decoded, which then fails on the
     * next call. Pieces are indexed row by row, left to right; masks, images and outlines share
     * that index.
     */
    public Puzzle generatePuzzle(String image, int horizontalPieces, int verticalPieces, boolean isSquare, int smallerSide, int biggerSide) {
        // decode the bitmap image
        Bitmap aux = BitmapFactory.decodeFile(image);
        // crop image if necessary to a rectangle so that dimensions are multiple of number of pieces
        diffrentSize = Mask.pieceSize(aux.getWidth(), aux.getHeight(), horizontalPieces, verticalPieces, isSquare, biggerSide, smallerSide);
        // The crop is centred: a 1000 px wide source with a 932 px crop loses 34 px on each side.
        this.image = Bitmap.createBitmap(aux, (aux.getWidth() - diffrentSize[0]) / 2, (aux.getHeight() - diffrentSize[1]) / 2, diffrentSize[0], diffrentSize[1]);
        if (this.image != aux) aux.recycle();//keep in memory only one; a crop of the whole picture returns the picture itself


        // Square pieces are capped to fit smallerSide, and the picture is rescaled to exactly
        // pieces times piece size so the cutting grid lines up. The cap can make the two sizes
        // differ.
        if(diffrentSize[2]==diffrentSize[3]){

            if(diffrentSize[2] > smallerSide/horizontalPieces){
                diffrentSize[2]= smallerSide/horizontalPieces;
                diffrentSize[3]= smallerSide/verticalPieces;

            }
            this.image = Bitmap.createScaledBitmap(this.image, diffrentSize[2]*horizontalPieces,diffrentSize[3]*verticalPieces,true);
        }
        // array in which we store all the masks in order
        Mask[] masks = new Mask[horizontalPieces * verticalPieces];
        // the first piece is in the upper left corner
        int which = RAN.nextInt(4);
        switch (which) {
            // The first piece has a straight top and left; right and bottom are random.
            case 0: masks[0] = new Mask(diffrentSize[2], diffrentSize[3], 0, -1, -1, 0); // indentations on right and bottom
                break;
            case 1: masks[0] = new Mask(diffrentSize[2], diffrentSize[3], 0, -1, 1, 0); // indentation on right, bulge on bottom
                break;
            case 2: masks[0] = new Mask(diffrentSize[2], diffrentSize[3], 0, 1, -1 , 0); // bulge on right, indentation on bottom
                break;
            case 3: masks[0] = new Mask(diffrentSize[2], diffrentSize[3], 0, 1, 1, 0); // bulges on right and bottom
                break;
        }
        // build the remaining masks so that neighbouring edges fit together
        for (int i = 1; i < masks.length; i++) {
            // A side facing an earlier piece is the negation of that neighbour's side, so a bulge
            // meets an indentation. Corner tests must come first: index horizontalPieces - 1 also
            // passes i < horizontalPieces.
            if (i == horizontalPieces -1) {
                // the last piece on first line so no bulge on upper and right
                masks[i] = new Mask(diffrentSize[2], diffrentSize[3], 0, 0, decide() ? 1 : -1, -masks[i-1].getRight());
            }
            else if (i == horizontalPieces * verticalPieces - horizontalPieces) {
                // the first piece on last line so no bulge on bottom and left
                masks[i] = new Mask(diffrentSize[2], diffrentSize[3], -masks[i-horizontalPieces].getBottom(), decide() ? 1 : -1, 0, 0);
            }
            else if (i == horizontalPieces * verticalPieces - 1) {
                // the last piece on last line so no bulge on bottom and right
                masks[i] = new Mask(diffrentSize[2], diffrentSize[3], -masks[i-horizontalPieces].getBottom(), 0, 0, -masks[i-1].getRight());
            }
            else if (i < horizontalPieces) {
                // these are the pieces on the first line so no bulge on upper
                masks[i] = new Mask(diffrentSize[2], diffrentSize[3], 0, decide() ? 1 : -1, decide() ? 1 : -1, -masks[i-1].getRight());
            }
            else if (i > horizontalPieces * verticalPieces - horizontalPieces && i < horizontalPieces * verticalPieces) {
                // these are the pieces on the last line so no bulge on bottom
                masks[i] = new Mask(diffrentSize[2], diffrentSize[3], -masks[i-horizontalPieces].getBottom(), decide() ? 1 : -1, 0, -masks[i-1].getRight());
            }
            else if (i % horizontalPieces == 0 ) {
                // these are the pieces on the first column so no bulge on left
                masks[i] = new Mask(diffrentSize[2], diffrentSize[3], -masks[i - horizontalPieces].getBottom(), decide() ? 1 : -1, decide() ? 1 : -1, 0);
            }
            else if (i % horizontalPieces == horizontalPieces -1 ) {
                // these are the pieces on the last column so no bulge on right side
                masks[i] = new Mask(diffrentSize[2], diffrentSize[3], -masks[i - horizontalPieces].getBottom(), 0, decide() ? 1 : -1, -masks[i - 1].getRight());
            }
            else {
                // these pieces are random
                masks[i] = new Mask(diffrentSize[2], diffrentSize[3], -masks[i-horizontalPieces].getBottom(), decide() ? 1 : -1, decide() ? 1 : -1, -masks[i-1].getRight());
            }
        }

        // now starts the cutting
        Bitmap[] images = new Bitmap[masks.length]; // stores the final pieces
        Bitmap[] outlines = new Bitmap[masks.length]; // stores the outlines
        int position = 0; // counter

        // the masks are bigger than the pieces by this offset on every side
        int offset = masks[0].getOffset();

        // now we crop every piece in the list
        for (int y = 0; y < this.image.getHeight(); y += diffrentSize[3]) {
            // The image must be exactly horizontalPieces times [2] wide and verticalPieces times
            // [3] tall, or position runs past the masks.
            for (int x = 0; x < this.image.getWidth(); x += diffrentSize[2]) {
                // we have a place to store it
                Bitmap store = Bitmap.createBitmap(diffrentSize[2] + offset * 2, diffrentSize[3] + offset * 2, Bitmap.Config.ARGB_8888);
                // create a canvas
                Canvas c = new Canvas(store);
                // draw the original small part - bigger because of the offset
                c.drawBitmap(this.image, -x + offset, -y + offset, null);
                // now the final part - keep only what the mask covers
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                // DST_IN keeps the picture only where the mask is opaque. The picture is shifted
                // so the piece rect sits at (offset, offset), and the margin supplies the
                // neighbouring pixels that fill the bulges.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                // draw the mask on the final part
                c.drawBitmap(masks[position].getMask(), 0, 0, paint);
                // save the final image piece
                images[position] = store;

                // do the same for the outlines
                outlines[position] = masks[position].getOutline();
                position++;
            }
        }
        // horizontalPieces becomes the Puzzle's row length.
        return new Puzzle(this.context, images, outlines,horizontalPieces, verticalPieces, offset);
    }

    private boolean decide() {
        // True yields a bulge, false an indentation.
        return RAN.nextBoolean();
    }
}
