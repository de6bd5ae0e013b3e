package ro.daldalio.clopotel.povesti;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import ro.daldalio.clopotel.povesti.data.PovesteObject;
import ro.daldalio.clopotel.util.GeneralActivity;

public class FilaPoveste extends GeneralActivity {
	private MediaPlayer player = new MediaPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fila_poveste);
		PovesteObject poveste = ((SerifulStelar) getApplicationContext()).povesteSelectata;
		try {
			player.setDataSource(SerifulStelar.path + poveste.filename);
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e("FilaPoveste", "cannot play " + poveste.filename, e);
		}
	}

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
		player.release();
		super.onDestroy();
	}
}
