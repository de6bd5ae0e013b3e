package ro.daldalio.clopotel.povesti.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Builds one piece shape as two bitmaps of (width + 2*offset) by (height + 2*offset): a filled
 * mask and a stroked outline. The margin holds the bulges. A side of 1 is a bulge, -1 is an
 * indentation, and any other value is a straight edge.
 */
public class Mask {
    // percentage of width to calculate the radius of circle
    private static double circleRadius = 0.1;
    // percentage of circle to calculate the distance away from the image's edge
    private static double circleHeightInPiece = 0.1;

    private Bitmap mask;
    private Bitmap outline;
    private int width;
    private int height;
    private int offset;
    private int top;
    private int right;
    private int bottom;
    private int left;

    /**
     * Only width sets the bulge size. Height only affects the bitmap height and the vertical
     * centres.
     */
    public Mask (int width, int height, int top, int right, int bottom, int left) {
        // order: top, right, bottom, left
        this.width = width;
        this.height = height;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
        this.mask = createMask();
    }

    /**
     * Example for width 100: radius 10, offset rint(18.0) = 18, deleteDim = sqrt(100 - 64) - 2 =
     * 4. A bulge centre sits radius from the bitmap edge, 8 px outside the piece rect. An
     * indentation centre sits 8 px inside it, so a bulge lands exactly on its neighbour's
     * indentation. This method also sets offset and outline.
     */
    private Bitmap createMask() {
        // get a radius with correct ratio
        double radius = width * circleRadius;
        // get margin from circle center to the image edge
        offset = (int) Math.rint(radius * 2 * (1-circleHeightInPiece));
        // calculate the width for deletion
        double deleteDim = Math.sqrt(radius * radius - (offset - radius) * (offset - radius)) - 2;
        // create a bitmap for the piece which includes the circle part
        Bitmap image = Bitmap.createBitmap(width + offset * 2, height + offset * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(image);

        // create also a bitmap for the outiline
        Bitmap imageOut = Bitmap.createBitmap(width + offset * 2, height + offset * 2, Bitmap.Config.ARGB_8888);
        Canvas cOut = new Canvas(imageOut);

        // create a mask for the main image
        // colored recangle in the middle
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // The rect is inset by offset on every side; the bulges go in that margin.
        c.drawRect(offset, offset, offset + width, offset + height, paint);

        // stroked rectangle in the middle for the outline
        Paint paintOut = new Paint();
        paintOut.setColor(Color.BLACK);
        paintOut.setStyle(Paint.Style.STROKE);
        // The 2 px stroke is centred on the path, so the circles below use radius - 1 to keep
        // their stroke within the filled circle.
        paintOut.setStrokeWidth(2f);
        // create the outline of the piece
        cOut.drawRect(offset-1, offset-1, offset + width, offset + height, paintOut);

        // add little parts outside the rect - then cut using the same rect bigger to get the bulge
        if (top == 1) {
            // need to have a bulge on top
            // center of the circle
            float cx = (width / 2) + offset;
            // With radius 10 and offset 18 the circle spans y 0..20. It overlaps the piece rect by
            // 2 px, so the bulge joins the body.
            float cy = (float) radius;
            // colored bulge
            Paint paint2 = new Paint();
            paint2.setColor(Color.BLACK);
            paint2.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, (float)radius, paint2);
            // stroked bulge to help with placement
            Paint paint2Out = new Paint();
            paint2Out.setColor(Color.BLACK);
            paint2Out.setStyle(Paint.Style.STROKE);
            paint2Out.setStrokeWidth(2f);
            // stroked bulge for the outiline
            cOut.drawCircle(cx, cy, (float)radius - 1, paint2Out);

            // remove the extra part of the circle inside
            Paint paint5 = new Paint();
            paint5.setColor(Color.TRANSPARENT);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Wipes the rect's top stroke under the bulge and the circle's inner arc, leaving one
            // continuous contour.
            cOut.drawRect((float) (cx - deleteDim), cy, (float) (cx + deleteDim), (float) (cy + radius * 2), paint5);
        }
        else if (top == -1) {
            // need to have indentation on top
            float cx = (width / 2) + offset;
            // Equals 2*offset - radius, the bulge centre mirrored across the top edge. For radius
            // 10 and offset 18 this is 26, so the hole spans y 16..36.
            float cy = (float) (offset - (radius * 2 - offset) + radius);
            // remove from the main mask
            Paint paint2 = new Paint();
            paint2.setColor(Color.TRANSPARENT);
            paint2.setStyle(Paint.Style.FILL);
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // CLEAR zeroes alpha in the fill mask, so this area drops out when the mask is applied
            // with DST_IN.
            c.drawCircle(cx, cy, (float) radius, paint2);
            // stroked circle for the outline
            Paint paint2Out = new Paint();
            paint2Out.setColor(Color.BLACK);
            paint2Out.setStyle(Paint.Style.STROKE);
            paint2Out.setStrokeWidth(2f);
            cOut.drawCircle(cx, cy, (float) radius - 1, paint2Out);

            // remove the extra part of the circle inside
            Paint paint5 = new Paint();
            paint5.setColor(Color.TRANSPARENT);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // Removes the circle's outer arc and the rect stroke across the hole, opening the
            // outline into the indentation.
            cOut.drawRect((float) (cx - deleteDim), cy, (float) (cx + deleteDim), (float) (cy - radius * 2), paint5);
        }

        // Each side is handled on its own and touches only its own margin and the adjacent rect
        // edge.
        if (right == 1) {
            // need to have a bulge on the right
            // center of the circle
            float cx = (float) (width + offset * 2 - radius);
            // The centre above is placed so the circle touches the right bitmap edge, mirroring
            // the top bulge.
            float cy = (height / 2) + offset;
            // colored bulge
            Paint paint2 = new Paint();
            paint2.setColor(Color.BLACK);
            paint2.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, (float)radius, paint2);
            // stroked bulge to help with placement
            Paint paint2Out = new Paint();
            paint2Out.setColor(Color.BLACK);
            paint2Out.setStyle(Paint.Style.STROKE);
            paint2Out.setStrokeWidth(2f);
            // stroked bulge for the outline
            cOut.drawCircle(cx, cy, (float)radius - 1, paint2Out);

            // remove the extra part of the circle inside
            Paint paint5 = new Paint();
            paint5.setColor(Color.TRANSPARENT);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cOut.drawRect((float) (cx - radius * 2), (float) (cy - deleteDim) , cx, (float) (cy + deleteDim), paint5);
        }
        else if (right == -1) {
            // need to have an indentation on the right
            // center of the circle
            float cx = (float) (width + offset + (radius * 2 - offset) - radius);
            // The centre above equals width + radius, offset - radius inside the rect's right
            // edge.
            float cy = (height / 2) + offset;
            // remove from the main mask
            Paint paint2 = new Paint();
            paint2.setColor(Color.TRANSPARENT);
            paint2.setStyle(Paint.Style.FILL);
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            c.drawCircle(cx, cy, (float) radius, paint2);
            // stroked circle for the outline
            Paint paint2Out = new Paint();
            paint2Out.setColor(Color.BLACK);
            paint2Out.setStyle(Paint.Style.STROKE);
            paint2Out.setStrokeWidth(2f);
            cOut.drawCircle(cx, cy, (float) radius - 1, paint2Out);


            // remove the extra part of the circle inside
            Paint paint5 = new Paint();
            paint5.setColor(Color.TRANSPARENT);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cOut.drawRect(cx, (float) (cy - deleteDim) , (float) (cx + radius * 2), (float) (cy + deleteDim), paint5);
        }

        if (bottom == 1) {
            // need to have a bulge on the bottom
            // center of the circle
            float cx = (width / 2) + offset;
            // Touches the bottom bitmap edge; with radius 10 the circle again overlaps the rect by
            // 2 px.
            float cy = (float) (height + offset * 2 - radius);
            // colored bulge
            Paint paint2 = new Paint();
            paint2.setColor(Color.BLACK);
            paint2.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, (float)radius, paint2);
            // stroked bulge to help with placement
            Paint paint2Out = new Paint();
            paint2Out.setColor(Color.BLACK);
            paint2Out.setStyle(Paint.Style.STROKE);
            paint2Out.setStrokeWidth(2f);
            // stroked bulge for the outline
            cOut.drawCircle(cx, cy, (float)radius - 1, paint2Out);

            // remove the extra part of the circle inside
            Paint paint5 = new Paint();
            paint5.setColor(Color.TRANSPARENT);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cOut.drawRect((float) (cx - deleteDim), (float) (cy - radius * 2), (float) (cx + deleteDim), cy, paint5);
        }
        else if (bottom == -1) {
            // need to have an indentation on the bottom
            float cx = (width / 2) + offset;
            // Equals height + radius, the bottom bulge centre mirrored across the bottom edge.
            float cy = (float) (height + offset + (radius * 2 - offset) - radius);
            // remove from the main mask
            Paint paint2 = new Paint();
            paint2.setColor(Color.TRANSPARENT);
            paint2.setStyle(Paint.Style.FILL);
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            c.drawCircle(cx, cy, (float) radius, paint2);
            // stroked circle for the outline
            Paint paint2Out = new Paint();
            paint2Out.setColor(Color.BLACK);
            paint2Out.setStyle(Paint.Style.STROKE);
            paint2Out.setStrokeWidth(2f);
            cOut.drawCircle(cx, cy, (float) radius - 1, paint2Out);

            // remove the extra part of the circle inside
            Paint paint5 = new Paint();
            paint5.setColor(Color.TRANSPARENT);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cOut.drawRect((float) (cx - deleteDim), cy, (float) (cx + deleteDim), (float) (cy + radius * 2), paint5);
        }

        if (left == 1) {
            // need to have a bulge on the left
            // center of the circle
            float cx = (float) radius;
            // cx = radius makes the circle touch the left bitmap edge.
            float cy = (height / 2) + offset;
            // colored bulge
            Paint paint2 = new Paint();
            paint2.setColor(Color.BLACK);
            paint2.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, (float)radius, paint2);
            // stroked bulge to help with placement
            Paint paint2Out = new Paint();
            paint2Out.setColor(Color.BLACK);
            paint2Out.setStyle(Paint.Style.STROKE);
            paint2Out.setStrokeWidth(2f);
            // stroked bulge for the outline
            cOut.drawCircle(cx, cy, (float)radius - 1, paint2Out);

            // remove the extra part of the circle inside
            Paint paint5 = new Paint();
            paint5.setColor(Color.TRANSPARENT);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cOut.drawRect(cx, (float) (cy - deleteDim), (float) (cx + radius * 2) , (float) (cy + deleteDim), paint5);
        }
        else if (left == -1) {
            // need to have an indentation on the left
            float cx = (float) (offset - (radius * 2 - offset) + radius);
            float cy = (height / 2) + offset;
            // remove from the main mask
            Paint paint2 = new Paint();
            paint2.setColor(Color.TRANSPARENT);
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint2.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, (float) radius, paint2);
            // stroked circle for the outline
            Paint paint2Out = new Paint();
            paint2Out.setColor(Color.BLACK);
            paint2Out.setStyle(Paint.Style.STROKE);
            paint2Out.setStrokeWidth(2f);
            cOut.drawCircle(cx, cy, (float) radius - 1, paint2Out);

            // remove the extra part of the circle inside
            Paint paint5 = new Paint();
            paint5.setColor(Color.TRANSPARENT);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            cOut.drawRect((float) (cx - radius * 2) , (float) (cy - deleteDim) , cx, (float) (cy + deleteDim), paint5);
        }

        // The outline is exposed through the field; only the fill mask is returned.
        this.outline = imageOut;
        return image;
    }

    public Bitmap getMask() {
        return this.mask;
    }

    public Bitmap getOutline() {
        return this.outline;
    }

    /**
     * Margin on each side of the piece rect, rint(0.18 * width) with the current ratios.
     */
    public int getOffset() {
        return this.offset;
    }

    public int getWidth() {
        // Includes the offset margin on both sides, so this is not the width passed to the
        // constructor.
        return this.mask.getWidth();
    }

    public int getHeight() {
        return this.mask.getHeight();
    }

    public int getTop() {
        return this.top;
    }

    public int getRight() {
        return this.right;
    }

    public int getBottom() {
        return this.bottom;
    }

    public int getLeft() {
        return this.left;
    }

    /**
     * Returns {crop width, crop height, piece width, piece height}. Example for a 1000x700 image
     * split 4x3: rectangles give 250x233 pieces and a 1000x699 crop; square gives 233x233 pieces
     * and a 932x699 crop. Piece counts must be non-zero.
     */
    public static int[] pieceSize(int originalWidth, int originalHeight, int horizontalPieces,
                                  int verticalPieces, boolean isSquare, int biggerSide, int smallerSide) {
        int output[] = new int[4];
        int horizontalBase = originalWidth / horizontalPieces;
        int verticalBase = originalHeight / verticalPieces;
        int horizontalSize = 0;
        int verticalSize = 0;

        if (isSquare) {
            // square pieces using the smaller of the two split sizes
            horizontalSize = Math.min(horizontalBase, verticalBase);
            verticalSize = horizontalSize; // make them equal
            // final dimensions
            horizontalBase = horizontalSize * horizontalPieces;
            verticalBase = verticalSize * verticalPieces;
        }
        else {
            // will return pieces that are rectangles width for horizontal and heights for vertical
            horizontalSize = horizontalBase;
            verticalSize = verticalBase;
            // final dimensions
            horizontalBase = horizontalSize * horizontalPieces;
            verticalBase = verticalSize * verticalPieces;
        }

        //adjust to the maximum sizes
        // a guess first
        double ratio = horizontalSize * Mask.circleRadius;
        // Same formula as the mask offset, so this "radius" is the margin per side.
        int radius = (int) Math.rint(ratio * 2 * (1-Mask.circleHeightInPiece));
        // Example: piece 250, margin 45, biggerSide 1200. Since 1000 + 250 + 90 > 1200, target =
        // (1200 - 90) / 5 = 222, and the height 233 becomes 233*222/250 = 206.
        if (horizontalBase + horizontalSize + radius * 2 > biggerSide) {
            // will alter sizes only if img + 1 piece + offset does not fit
            int targetHorSize = (biggerSide - radius * 2 ) / (horizontalPieces + 1);
            // adjust the verical size with the same ratio
            verticalSize = ((verticalSize * targetHorSize) / horizontalSize);
            horizontalSize = targetHorSize;
        }

        // The crop totals keep their values from before the shrink; only the piece sizes change.
        output[0] = horizontalBase;
        output[1] = verticalBase;
        output[2] = horizontalSize;
        output[3] = verticalSize;

        return output;
    }
}
