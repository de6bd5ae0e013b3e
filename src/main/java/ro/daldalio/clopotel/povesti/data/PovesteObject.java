/*
 * Holds one story's catalogue data and local state, converting between a JSON object and fields.
 * It is loaded from PovestiDB by id and refreshed from incoming JSON by updateCurrentValues, which
 * calls setCurrentValues. save writes it back as the JSON from getJSONObject. setCurrentValues
 * keeps some local state, such as the downloaded flag and the favorite bit, and takes the rest
 * from the incoming JSON.
 */
package ro.daldalio.clopotel.povesti.data;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.clopotel.povesti.SerifulStelar;

public class PovesteObject {
	private String path = SerifulStelar.path;
	private String id = "";
		public int version=0;
		public String cover="";
		public String cover2="";
		public String thumb="";
		public String storyName="";
		public String storyDescription="";
		public Boolean owned=false;
		public boolean needsUpdate=false;
		public boolean downloaded=false;
		public int patched=0;
		public int bookmark=0;
		private int listenType=ASCULTA;
		public int storyType=0;
			/**
			 * Bit flags combined in storyType; bit value 1 marks a favorite.
			 */
			public static final int STORY_TYPE_FAVORITE=1;
			public static final int STORY_TYPE_BOYS=2;
			public static final int STORY_TYPE_GIRLS=4;
		public int price;
		public String name;
		public String filename;
		public String autor;
		public String description;
		public int length;
		/**
		 * listenType values. The field starts at ASCULTA, but JSON loads fall back to EXPLOREAZA
		 * when the key is missing.
		 */
		public static int ASCULTA=1;
		public static int EXPLOREAZA=2;
	PovestiDB povesteDb;
	private boolean shouldSave=true;
	
	public PovesteObject(){};
	public PovesteObject(int id) {
		this.setId(""+id);
	}
	
	/**
	 * Reads the stored JSON for id and closes the database before parsing. If no row is found,
	 * every field keeps its default and the id stays empty.
	 */
	public PovesteObject(Context context, String id) {
		PovestiDB db = new PovestiDB(context);
		JSONObject obj = db.getPoveste(id);
		db.close();
		if (obj != null) {
			try {
				setId(obj.getString("id"));
				this.version=obj.optInt("version", 0);
				this.cover=obj.optString("new_cover", "");
				this.cover2=obj.optString("new_cover2", "");
				this.thumb=obj.optString("new_thumb", "");
				this.storyName=obj.optString("storyname", "");
				this.storyDescription=obj.optString("storydescription", "");
				this.owned=obj.optBoolean("owned", false);
				this.price=obj.optInt("price", 0);
				this.name=obj.optString("name", "");
				this.filename=obj.optString("filename", "");
				this.autor=obj.optString("autor", "");
				this.description=obj.optString("description", "");
				this.length=obj.optInt("length", 0);
				this.downloaded=obj.optBoolean("downloaded");
				this.needsUpdate=obj.optBoolean("needsUpdate");
				this.patched=obj.optInt("patched");
				this.bookmark=obj.optInt("bookmark");
				this.listenType=obj.optInt("listenType",EXPLOREAZA);
				this.storyType=obj.optInt("storyType",0);
				Log.d("poveste","am incarcat povestea id:"+getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public int getListenType() {
		return listenType;
	}

	public void setListenType(int listen) {
		this.listenType = listen;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		Log.d("poveste","cid:"+this.id+" set new id:"+id);
		this.id = id;
	}
	public void setDownloaded(boolean down) {
		this.downloaded = down;
		shouldSave=true;
	}
	/**
	 * Marks the current version as installed by copying it into patched.
	 */
	public void setUpdated() {
		this.patched = version;
		this.needsUpdate=false;
		shouldSave=true;
	}
	public void setBookmark(int scene) {
		bookmark=scene;
		shouldSave=true;
	}
	
	
	/**
	 *  doesn't clear the downloaded flag because it may be used on nondownloaded files
	 * @param obj
	 */
	public void setCurrentValues(JSONObject obj){
		this.setId(obj.optString("id"));
		this.id=obj.optString("id", "");
		this.version=obj.optInt("version", 0);
		this.cover=obj.optString("new_cover", "");
		this.cover2=obj.optString("new_cover2", "");
		this.thumb=obj.optString("new_thumb", "");
		this.storyName=obj.optString("storyname", "");
		this.storyDescription=obj.optString("storydescription", "");
		this.owned=obj.optBoolean("owned", false);
		if (obj.optBoolean("downloaded", false))
			this.downloaded=obj.optBoolean("downloaded", false);
		this.price=obj.optInt("price", 0);
		this.name=obj.optString("name", "");
		this.filename=obj.optString("filename", "");
		this.description=obj.optString("description", "");
		this.autor=obj.optString("autor", "");
		this.length=obj.optInt("length", 0);
		// needsUpdate is only raised here, never lowered, and patched is not touched.
		if (obj.optBoolean("needsUpdate",false)){
			needsUpdate=true;
			Log.d("setCurrentValues","needsUpdate:true");
		}
		this.bookmark=obj.optInt("bookmark", 0);
		listenType=obj.optInt("listenType",EXPLOREAZA);
		// Keeps only the local favorite bit and ORs in the incoming type: local 3 (favorite and
		// boys) with incoming 4 gives 1 | 4 = 5.
		storyType=storyType&STORY_TYPE_FAVORITE;
		storyType|=obj.optInt("storyType",0);
	}
	
	/**
	 * if the story is downloaded and the version differs from obj, set needsUpdate to true
	 * update the values to match the ones in obj
	 * except patched
	 * @param obj
	 * @return the new needsUpdate value
	 */
	public boolean updateCurrentValues(JSONObject obj) {
		Boolean change = false;
		if (version!=obj.optInt("version")){
			shouldSave=true;
		}
		// Writing the local version into obj makes setCurrentValues keep it. A downloaded story at
		// version 3 that sees version 4 stays at 3 with needsUpdate true until setUpdated; a story
		// that is not downloaded simply takes version 4.
		if (downloaded && version!=obj.optInt("version")){
			try {
				obj.put("version", version); //process the case when dowloaded, but has a new version
			} catch (JSONException e) {
				e.printStackTrace();
			}
			change=true; Log.d("setCurrentValues","needsUpdate:true");;
		}
		setCurrentValues(obj);
		Log.d("poveste","am adus valorile curente de la povestea id:"+getId());
		// Overrides any needsUpdate set by setCurrentValues, so it ends true only in the
		// downloaded-and-changed case.
		needsUpdate=change;
		return change;
	}
	/**
	 * Uses the same keys that the Context constructor reads, so the result round-trips through the
	 * povesti table.
	 */
	public JSONObject getJSONObject(){
		JSONObject obj = new JSONObject(); 
		try {
			obj.accumulate("version", version);
			obj.accumulate("id", getId());
			obj.accumulate("new_cover", cover);
			obj.accumulate("new_cover2", cover2);
			obj.accumulate("new_thumb", thumb);
			obj.accumulate("storyname", storyName);
			obj.accumulate("storydescription", storyDescription);
			obj.accumulate("owned", owned);
			obj.accumulate("price", price);
			obj.accumulate("name", name);
			obj.accumulate("filename", filename);
			obj.accumulate("autor", autor);
			obj.accumulate("description", description);
			obj.accumulate("length", length);
			obj.accumulate("needsUpdate", needsUpdate);
			obj.accumulate("downloaded", downloaded);
			obj.accumulate("patched", patched);
			obj.accumulate("bookmark", bookmark);
			obj.accumulate("listenType", listenType);
			obj.accumulate("storyType", storyType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * File names derive from id: id 12 gives new_cover12.png, new_cover12_2.png and
	 * new_thumb12.png.
	 */
	public String getCoverFile(){
		return "new_cover" + id + ".png";
	}
	public String getIntCoverFile(){
		return "new_cover" + id + "_2.png";
	}
	
	public String getThumbFile(){
		return "new_thumb" + id + ".png";
	}
	public String getNameFile() {
		return "name" + id + ".mp4";
	}
	public String getDescriptionFile() {
		return "name" + id + "_lung.mp4";
	}
	public boolean isFavored(){
		return (storyType&STORY_TYPE_FAVORITE)==STORY_TYPE_FAVORITE;
	}
	
	/**
	 * Flips only bit 1 by stepping the value: type 4 becomes 5 when favored, and 5 goes back to 4.
	 */
	public void toggleFavored() {
		if (isFavored())
			storyType--;
		else 
			storyType++;
		shouldSave=true;
		
	}
	/**
	 * Writes through PovestiDB.insert, whose REPLACE overwrites any row with the same id.
	 */
	public void save(Context ctx){
		PovestiDB db = new PovestiDB(ctx);
		db.insert(this);
		db.close();
	}


}
