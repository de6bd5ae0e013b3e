package ro.daldalio.clopotel.povesti.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

public class PuzzleTable extends View implements
		GestureDetector.OnGestureListener, Animation.AnimationListener {
	private GestureDetector gesture;
	private boolean firstDraw = true;
	private Puzzle puzzle;

	private Bitmap image;
	private int width;
	private int height;

	private Piece tapped;
	private float scale = 1;
	private static int spacePuzzlePiece = 10;

	private int maxHeight;// for vertical centering empty space

	private Long start;
	private Long end;
	private OnCompleteListener mCompleteListener = null;
	private OnSnapListener mSnapListener = null;
	private OnReturnPieceListener mReturnPieceListener = null;
	private boolean redraw = false;
	private Paint paint = new Paint();
	private static int alpha = 40;

	public interface OnCompleteListener {
		public void OnCompleteListener(Long timeSpent);
	}

	public interface OnSnapListener {
		public void OnSnapListener();
	}

	public interface OnReturnPieceListener {
		public void OnReturnPieceListener();
	}

	public void setOnCompleteListener(OnCompleteListener l) {
		mCompleteListener = l;
	}

	public void setOnSnapListener(OnSnapListener l) {
		mSnapListener = l;
	}

	public void setOnReturnPieceListener(OnReturnPieceListener l) {
		mReturnPieceListener = l;
	}

	public PuzzleTable(Context context) {
		super(context);
	}

	public PuzzleTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PuzzleTable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadPuzzle(String path, int rowPieces, int colPieces,
			boolean squarePieces, int maxSize, int maxWidthDim) {
		this.maxHeight = maxSize;

		// gestures
		this.gesture = new GestureDetector(this.getContext(), this);
		this.gesture.setIsLongpressEnabled(false);

		// make puzzle
		if (this.redraw || this.puzzle == null
				|| this.puzzle.getPieces() == null
				|| this.puzzle.getPieces().size() == 0) {
			PuzzleGenerator pg = new PuzzleGenerator(this.getContext());
			this.puzzle = pg.generatePuzzle(path, rowPieces, colPieces,
					squarePieces, maxSize, maxWidthDim);

			// get puzzle image bitmap
			this.image = pg.getImage();

			// reset our puzzle makers
			Piece.resetSerial();
			Outline.resetSerial();
			this.redraw = false;
			this.start = System.currentTimeMillis();
		}
	}

	public void redrawPuzzle() {
		this.redraw = true;
		this.firstDraw = true;
	}

	public Bitmap getImage() {
		return this.image;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// find piece which was touched
		Piece p;
		Piece possibleNewTapped = null;// init
		boolean shouldPan = true;// init
		for (int i = this.puzzle.getPieces().size() - 1; i >= 0; i--) {
			p = this.puzzle.getPieces().get(i);
			if (p.inMe((int) (e.getX() / this.scale),
					(int) (e.getY() / this.scale))) {
				// set potential tappable
				if (p == this.tapped) {
					// we tapped the same piece so it gets released and
					// panning is allowed
					possibleNewTapped = null;// will not change
				} else {
					// we tapped another piece so we set new tapped and we do
					// not allow panning
					possibleNewTapped = p;
					shouldPan = false;
				}
				// break no matter what since we found a piece in the same area
				// other pieces are beneath
				break;
			}
		}

		// new tapped is clearly distinguished from none
		if (possibleNewTapped != null) {
			this.tapped = possibleNewTapped;
		} else {
			// at this stage tapped wil be the same as until before, unless it
			// is decided to be set to null if we go to pan
			if (shouldPan) {
				// there is no currently tapped so we will pan
				this.tapped = null;
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// init things we are sure of the existence of width
		if (this.firstDraw) {
			// first time bring puzzle pieces to where they normally are
			this.firstDraw = false;
			this.puzzle.shuffle(this.image.getWidth()
					+ PuzzleTable.spacePuzzlePiece, this.width);
		}

		// scale all drawing operations to result in bigger or smaller drawing
		canvas.scale(this.scale, this.scale);// fill screen

		// leave space on the vertical for better arrangement
		int top = 0;
		if (image.getHeight() < this.maxHeight) {
			top = (this.maxHeight - this.image.getHeight()) / 2;
		}

		// draw background with reduced opacity
		paint.setAlpha(alpha);
		canvas.drawBitmap(this.image, 0, top, paint);

		// draw puzzle
		this.puzzle.draw(canvas, this.image.getWidth()
				+ PuzzleTable.spacePuzzlePiece, this.width, top);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (this.tapped != null) {
			// if tapped not in original position we can scroll it
			if (this.tapped.getOriginalPosition() != 0) {
				// but before we do, we reset positions in series
				if (this.tapped.getPosition() != 0) {
					// if it was snapped and it is removed
					this.puzzle.remakePositions(this.tapped.getPosition(),
							this.image.getWidth()
									+ PuzzleTable.spacePuzzlePiece, true);
					this.tapped.setPosition(0);
				}
				this.tapped.translate((int) (distanceX / this.scale),
						(int) (distanceY / this.scale));
			}
		}
		this.invalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.width = w;
		this.height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && this.tapped != null) {
			// release pointer piece
			if (this.tapped.inOutline()) {
				// just snap this one to make it faster
				this.puzzle.remakePositions(
						this.tapped.getOriginalPosition(),
						this.image.getWidth() + PuzzleTable.spacePuzzlePiece,
						false);
				this.tapped.snap();
								
				if (mSnapListener != null) {
					mSnapListener.OnSnapListener();
				}

				if (this.puzzle.isComplete()) {
					end = System.currentTimeMillis();
					if (mCompleteListener != null) {
						mCompleteListener.OnCompleteListener(end - start);
					}
				}
			} else {
				// not in outline, 1. do like snap so that immediate snap of
				// that plays a role in this... 2. and put it back where it was
				// before if remake pozitions
				this.puzzle.remakePositions(
						this.tapped.getOriginalPosition(),
						this.image.getWidth() + PuzzleTable.spacePuzzlePiece,
						true);
				this.tapped.back(this.image.getWidth()
						+ PuzzleTable.spacePuzzlePiece);
				if (mReturnPieceListener != null) {
					mReturnPieceListener.OnReturnPieceListener();
				}
			}
			this.invalidate();
		}
		this.gesture.onTouchEvent(event);
		return true;
	}
}
