/*
 * Plays the selected story's audio as soon as the screen opens. When a cover image exists on disk,
 * it also turns the cover into a 4-by-3 puzzle, and finishing the puzzle shows the time taken in
 * seconds. The story comes from the application object's povesteSelectata, which
 * ListaPovesti.selectStory stores before starting this screen. The single MediaPlayer is started
 * in onCreate, toggled by pause and released in onDestroy.
 */
package ro.daldalio.clopotel.povesti;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;

import ro.daldalio.clopotel.povesti.data.PovesteObject;
import ro.daldalio.clopotel.povesti.puzzle.PuzzleTable;
import ro.daldalio.clopotel.util.GeneralActivity;

public class FilaPoveste extends GeneralActivity {
	private MediaPlayer player = new MediaPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fila_poveste);
		PovesteObject poveste = ((SerifulStelar) getApplicationContext()).povesteSelectata;
		try {
			// The audio path is the app's files directory, which SerifulStelar.path ends with a
			// slash, followed by the story's file name.
			player.setDataSource(SerifulStelar.path + poveste.filename);
			// prepare is synchronous, so start runs only after the file has been read. Any failure
			// here is logged and the page still opens, without sound.
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e("FilaPoveste", "cannot play " + poveste.filename, e);
		}

		PuzzleTable puzzle = (PuzzleTable) findViewById(R.id.puzzle);
		File cover = new File(SerifulStelar.path + "coperti/" + poveste.getCoverFile());
		// Without a cover file the puzzle view is hidden and the return skips attaching the
		// completion listener.
		if (!cover.exists()) {
			puzzle.setVisibility(View.GONE);
			return;
		}
		// Taking min and max makes the two sizes independent of orientation. On a 1080x1920 screen
		// the sizes passed are 540 and 1920, in portrait or in landscape.
		DisplayMetrics screen = getResources().getDisplayMetrics();
		// the picture takes half the screen's height, leaving room for the buttons and the loose pieces
		puzzle.loadPuzzle(cover.getPath(), 4, 3, true,
				Math.min(screen.widthPixels, screen.heightPixels) / 2,
				Math.max(screen.widthPixels, screen.heightPixels));
		puzzle.setOnCompleteListener(new PuzzleTable.OnCompleteListener() {
			@Override
			public void OnCompleteListener(Long timeSpent) {
				// The division by 1000 treats timeSpent as milliseconds. Long division drops the
				// remainder, so 65900 shows as 65 secunde.
				SerifulStelar.showError(FilaPoveste.this, "Bravo! Ai terminat puzzle-ul in " + timeSpent / 1000 + " secunde.");
			}
		});
	}

	/**
	 * The label shows the action the next tap will take: Asculta while paused, Pauza while
	 * playing.
	 */
	public void pause(View v) {
		if (player.isPlaying()) {
			player.pause();
			((Button) v).setText("Asculta");
		} else {
			player.start();
			((Button) v).setText("Pauza");
		}
	}

	@Override
	protected void onDestroy() {
		// Release runs before super, and the player must not be used after this point.
		player.release();
		super.onDestroy();
	}
}
