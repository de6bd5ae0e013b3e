package ro.daldalio.clopotel.povesti.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.widget.TextView;

import ro.daldalio.clopotel.AppTestRunner;
import ro.daldalio.clopotel.povesti.FilaPoveste;
import ro.daldalio.clopotel.povesti.R;
import ro.daldalio.clopotel.povesti.SerifulStelar;
import ro.daldalio.clopotel.povesti.data.PovesteObject;

@RunWith(AppTestRunner.class)
public class PuzzleTest {

	/** A picture with a plain ground, as the tests' story cover. */
	public static String picture(String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(70, 130, 180));
		File file = new File(SerifulStelar.path + "coperti/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** A new app process starts its serials at 1; tests share one process. */
	@Before
	public void newProcess() {
		Piece.resetSerial();
		Outline.resetSerial();
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void drag(PuzzleTable table, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		table.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		table.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		table.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		table.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void piecesSnapNearTheirOutlineGoBackOtherwiseAndTheLastCompletesThePuzzle() throws Exception {
		PovesteObject poveste = new PovesteObject(1);
		poveste.filename = "poveste1.mp3";
		((SerifulStelar) RuntimeEnvironment.getApplication()).povesteSelectata = poveste;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SerifulStelar.path + "poveste1.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		picture(poveste.getCoverFile(), 600, 420);
		FilaPoveste page = Robolectric.buildActivity(FilaPoveste.class).setup().get();
		PuzzleTable table = (PuzzleTable) page.findViewById(R.id.puzzle);
		table.layout(0, 0, 640, 300);
		table.draw(new Canvas(Bitmap.createBitmap(640, 300, Bitmap.Config.ARGB_8888)));
		List<Integer> returned = new ArrayList<Integer>();
		table.setOnReturnPieceListener(() -> returned.add(1));

		List<Piece> pieces = ((Puzzle) field(table, "puzzle")).getPieces();
		assertEquals(12, pieces.size());
		Piece first = pieces.get(0);
		int slotX = first.getX();
		int slotY = first.getY();
		assertTrue(slotX >= table.getImage().getWidth());
		drag(table, slotX + 5, slotY + 5, slotX + 5, slotY + 200);
		assertEquals(1, returned.size());
		assertEquals(slotX, first.getX());
		assertEquals(slotY, first.getY());

		// the piece just returned is still held, so a new touch on it would release it: it goes last
		for (int i = pieces.size() - 1; i >= 0; i--) {
			Piece piece = pieces.get(i);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			Outline outline = (Outline) field(piece, "outline");
			drag(table, piece.getX() + 5, piece.getY() + 5, outline.getX() + 8, outline.getY() + 8);
			assertEquals(0, piece.getPosition());
			assertEquals(outline.getX(), piece.getX());
		}
		String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.matches("Bravo! Ai terminat puzzle-ul in \\d+ secunde\\."));
	}

	/** Reads a side from a cut piece: a bulge is opaque outside the piece, an indentation transparent inside it. */
	private static int side(Bitmap piece, int offset, int dx, int dy) {
		int cx = piece.getWidth() / 2;
		int cy = piece.getHeight() / 2;
		int halfW = cx - offset;
		int halfH = cy - offset;
		int radius = (int) ((piece.getWidth() - 2 * offset) * 0.1);
		// the bulge's centre lies radius inside the bitmap edge; the indentation's, offset - radius inside the piece
		int outX = cx + dx * (cx - radius), outY = cy + dy * (cy - radius);
		int inX = cx + dx * (halfW - (offset - radius)), inY = cy + dy * (halfH - (offset - radius));
		if (Color.alpha(piece.getPixel(outX, outY)) > 0) {
			return 1;
		}
		return Color.alpha(piece.getPixel(inX, inY)) == 0 ? -1 : 0;
	}

	@Test
	public void neighbouringPiecesFitAndBorderSidesAreStraight() throws Exception {
		String path = picture("cover.png", 1000, 700);
		Puzzle puzzle = new PuzzleGenerator(RuntimeEnvironment.getApplication()).generatePuzzle(path, 4, 3, false, 700, 2000);
		List<Piece> pieces = puzzle.getPieces();
		int offset = ((Outline) field(pieces.get(0), "outline")).getOffset();
		for (int i = 0; i < 12; i++) {
			Bitmap piece = pieces.get(i).getOriginal();
			int row = i / 4, column = i % 4;
			int top = side(piece, offset, 0, -1), right = side(piece, offset, 1, 0);
			int bottom = side(piece, offset, 0, 1), left = side(piece, offset, -1, 0);
			assertEquals(row == 0, top == 0);
			assertEquals(row == 2, bottom == 0);
			assertEquals(column == 0, left == 0);
			assertEquals(column == 3, right == 0);
			if (column < 3) {
				assertEquals(-right, side(pieces.get(i + 1).getOriginal(), offset, -1, 0));
			}
			if (row < 2) {
				assertEquals(-bottom, side(pieces.get(i + 4).getOriginal(), offset, 0, -1));
			}
		}
	}

	@Test
	public void aPictureOfExactlyTheCropSizeIsCutToo() throws Exception {
		String path = picture("exact.png", 400, 300);
		Puzzle puzzle = new PuzzleGenerator(RuntimeEnvironment.getApplication()).generatePuzzle(path, 4, 3, true, 700, 2000);
		assertEquals(12, puzzle.getPieces().size());
	}

	@Test
	public void pieceSizeFollowsItsRule() {
		assertArrayEquals(new int[] {1000, 699, 250, 233}, Mask.pieceSize(1000, 700, 4, 3, false, 2000, 700));
		assertArrayEquals(new int[] {932, 699, 233, 233}, Mask.pieceSize(1000, 700, 4, 3, true, 2000, 700));
		// a picture and one piece wider than the screen shrink the pieces
		assertArrayEquals(new int[] {1000, 699, 222, 206}, Mask.pieceSize(1000, 700, 4, 3, false, 1200, 700));
	}

	@Test
	public void maskBulgeIsOpaqueAndIndentationTransparent() {
		Mask mask = new Mask(100, 100, 1, -1, 0, 0);
		assertEquals(18, mask.getOffset());
		Bitmap bitmap = mask.getMask();
		// top bulge centre (68, 10), right indentation centre (110, 68)
		assertEquals(255, Color.alpha(bitmap.getPixel(68, 10)));
		assertEquals(0, Color.alpha(bitmap.getPixel(110, 68)));
		assertEquals(255, Color.alpha(bitmap.getPixel(68, 68)));
		// a straight side has nothing outside the piece
		assertEquals(0, Color.alpha(bitmap.getPixel(68, 127)));
		assertFalse(Color.alpha(bitmap.getPixel(127, 68)) > 0);
	}
}
