package com.zendatec.sweetalk.photo;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoAlbum implements Serializable{
	private static final long serialVersionUID = 1L;
	public String name;		//相册名
	public int count;		//相册中相片数
	public String coverPath;	//封面图
	public long coverId;	// media id of the cover, for its thumbnail
	public boolean isVideo;	// the cover is a video
	public boolean selected = false; // 是否被选中
	
	public long createTime;
	public ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
	
	/**
	 * index must be between 0 and items.size(), or ArrayList throws IndexOutOfBoundsException.
	 * Neither method changes count.
	 */
	public void insertItem(int index, PhotoItem photoItem) {
		this.items.add(index, photoItem);
	}
	
	public void addItem(PhotoItem photoItem) {
		this.items.add(photoItem);
	}
}
