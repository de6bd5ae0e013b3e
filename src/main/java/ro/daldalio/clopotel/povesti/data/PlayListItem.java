/*
 * Wraps a story with a selection flag for a playlist, reading its name, author and thumbnail path
 * from the story.
 */
package ro.daldalio.clopotel.povesti.data;

import ro.daldalio.clopotel.povesti.SerifulStelar;

public class PlayListItem {
	public boolean selected;
	private PovesteObject poveste;

	public PlayListItem(boolean pselected, PovesteObject ppoveste){
		this.selected=pselected; this.poveste=ppoveste;
	}
	
	public void toggleSelected(){
		selected=!selected;
	}
	
	public boolean isSelected(){
		return selected;
	}

	public String getName(){
		return poveste.name;
	}

	public String getAutor(){
		return poveste.autor;
	}

	public String getPicture(){
		// Builds a file URL under the coperti folder; for story id 12 the file part is
		// new_thumb12.png.
		return "file:///"+SerifulStelar.path+"coperti/"+poveste.getThumbFile();
	}

	public PovesteObject getStory(){
		return poveste;
	}
}
