/*
 * Serializable holder for one photo album: a name, a count kept as a string, an int image value
 * and a growing list of PhotoItem entries appended through addBitItem. The count is set on its own
 * and is never derived from the list's size.
 */
package com.zendatec.sweetalk.photo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个相册
 */
public class PhotoAibum implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String name;// 相册名
	private String count;
	private int bitmap;
	/**
	 * Starts empty, and getBitList hands out this same list, so changes a caller makes to it
	 * change the album.
	 */
	private List<PhotoItem> bitList = new ArrayList<PhotoItem>();

	public List<PhotoItem> getBitList() {
		return bitList;
	}

	public void addBitItem(PhotoItem item){
		bitList.add(item);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public int getBitmap() {
		return bitmap;
	}

	public void setBitmap(int bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public String toString() {
		return "PhotoAibum [name=" + name + ", count=" + count + ", bitmap="
				+ bitmap + ", bitList=" + bitList + "]";
	}
}
