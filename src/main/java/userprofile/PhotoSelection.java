/*
 * Records an int mode with lists of added and removed PhotoItem entries; the constructor takes
 * mode first.
 */
package userprofile;

import com.zendatec.sweetalk.photo.PhotoItem;

import java.util.ArrayList;

public class PhotoSelection {
	public ArrayList<PhotoItem> added;
	public ArrayList<PhotoItem> removed;
	public int mode;
	
	public PhotoSelection(int mode, ArrayList<PhotoItem> added, ArrayList<PhotoItem> removed) {
		this.added = added;
		this.removed = removed;
		this.mode = mode;
	}
}
