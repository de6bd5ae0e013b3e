/*
 * Lists every stored story as a row with name, author and picture, read once from PovestiDB when
 * the screen is created. If a story was already selected, it can also show that story's decoded
 * cover. Tapping a row makes the story the application's selection and saves it. The tap then
 * opens FilaPoveste for an owned or free story, or shows what a locked one costs. showUnlockInfo
 * takes a View, the shape of a layout click handler, and selectStory calls it with null.
 */
package ro.daldalio.clopotel.povesti;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.clopotel.povesti.data.PlayListItem;
import ro.daldalio.clopotel.povesti.data.PovesteObject;
import ro.daldalio.clopotel.povesti.data.PovestiDB;
import ro.daldalio.clopotel.util.GeneralActivity;
import ro.daldalio.clopotel.util.ImageDecoder;

public class ListaPovesti extends GeneralActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_povesti);

		// The database is closed as soon as its rows are copied into PlayListItem wrappers, so the
		// adapter works only on the in-memory list.
		PovestiDB db = new PovestiDB(this);
		ArrayList<PlayListItem> items = new ArrayList<PlayListItem>();
		for (PovesteObject poveste : db.getPovesti()) {
			items.add(new PlayListItem(false, poveste));
		}
		db.close();

		ListView list = (ListView) findViewById(R.id.lista);
		list.setAdapter(new ArrayAdapter<PlayListItem>(this, R.layout.poveste_row, items) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				// Recycled rows are reused and only missing ones are inflated. Every field is set
				// again below, so a reused row shows nothing from its previous story.
				if (row == null) {
					row = getLayoutInflater().inflate(R.layout.poveste_row, parent, false);
				}
				PlayListItem item = getItem(position);
				((TextView) row.findViewById(R.id.name)).setText(item.getName());
				((TextView) row.findViewById(R.id.autor)).setText(item.getAutor());
				((ImageView) row.findViewById(R.id.picture)).setImageURI(Uri.parse(item.getPicture()));
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is taken by position from the adapter, whose order is the order
				// getPovesti returned.
				selectStory(((PlayListItem) parent.getItemAtPosition(position)).getStory());
			}
		});

		PovesteObject selected = ((SerifulStelar) getApplicationContext()).povesteSelectata;
		// listMainDisplay starts as an empty string, so the comparison is defined even before any
		// setting. Case is ignored, and the cover shows only when a selection exists, for example
		// one restored in SerifulStelar.onCreate.
		if (SerifulStelar.listMainDisplay.equalsIgnoreCase("coperta") && selected != null) {
			// The cover is decoded to a box half the screen wide with a 3:2 ratio. On a
			// 1080-pixel-wide screen that box is 540 by 360.
			int width = getResources().getDisplayMetrics().widthPixels / 2;
			Bitmap cover = ImageDecoder.decodeSampledBitmapFromFile(
					SerifulStelar.path + "coperti/" + selected.getCoverFile(), width, width * 2 / 3);
			ImageView coperta = (ImageView) findViewById(R.id.coperta);
			coperta.setImageBitmap(cover);
			coperta.setVisibility(View.VISIBLE);
		}
	}

	private void selectStory(PovesteObject poveste) {
		SerifulStelar app = (SerifulStelar) getApplicationContext();
		// The selection is saved before any navigation, so it survives a restart even when the
		// story turns out to be locked.
		app.povesteSelectata = poveste;
		app.saveState(this);
		// A price of 0 opens the story without checking ownership.
		if (poveste.owned || poveste.price == 0) {
			startActivity(new Intent(this, FilaPoveste.class));
			overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		} else {
			showUnlockInfo(null);
		}
	}

	/**
	 * Writes the point total into the balance field, for example 20 becomes Puncte: 20.
	 */
	public void setNewBalance(int puncte) {
		((TextView) findViewById(R.id.balance)).setText("Puncte: " + puncte);
	}

	public void showUnlockInfo(View v) {
		// Reads the selection from the application rather than from a parameter, so it relies on
		// selectStory having stored it first.
		PovesteObject poveste = ((SerifulStelar) getApplicationContext()).povesteSelectata;
		TextView info = (TextView) findViewById(R.id.unlockInfo);
		info.setText("\"" + poveste.name + "\" costa " + poveste.price
				+ " puncte. O deblocati cu un cupon sau cu un cod Orange.");
		info.setVisibility(View.VISIBLE);
	}
}
