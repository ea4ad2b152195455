/*
 * Serializable value object for one media item, with public fields plus getters and setters.
 * CameraActivity builds one through the two-argument constructor and sends it in an Intent. Some
 * fields carry two meanings: label also holds the thumbnail path, and type is written by both
 * setType and setMediaType.
 */
package com.zendatec.sweetalk.photo;

import java.io.Serializable;

public class PhotoItem implements Serializable {

    /**
     * Fixed so serialized copies passed between activities keep deserializing after changes that
     * Java serialization treats as compatible.
     */
    private static final long serialVersionUID = 8682674788506891598L;
    public long photoId;
    public String path;
    public String name;
    public String label;
    public long dateAdded;
    public long size;
    public int width;
    public int height;
    public String folder;
    public boolean selected;
    public int position;
    public int type;
    public long duration;
    public String mimeType;
    public long dateModified;

    /**
     * Every caller passes the file size and the video duration.
     */
    public PhotoItem(long photoId, String path, long size, int duration) {
        this.photoId = photoId;
        this.selected = false;
        this.path = path;
        this.size = size;
        this.duration = duration;
    }

    /**
     * Only id and path are set; numeric fields stay 0 and string fields null until setters fill
     * them.
     */
    public PhotoItem(long photoId, String path) {
        this.photoId = photoId;
        this.selected = false;
        this.path = path;
    }

    public PhotoItem(long photoId, String path, String name, long dateAdded) {
        this.photoId = photoId;
        this.selected = false;
        this.path = path;
        this.name = name;
        this.dateAdded = dateAdded;
    }

    /**
     * The only constructor that takes the selection state from an argument; path stays null here.
     */
    public PhotoItem(long photoId, boolean select) {
        this.photoId = photoId;
        this.selected = select;
    }

    public int getHeight() {
        return height;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getFolder() {
        return folder;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public int getPosition() {
        return position;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Takes an int although photoId is a long, so values above Integer.MAX_VALUE cannot be set
     * through this method.
     */
    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public long getDuration() {
        return duration;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    /**
     * The cover picture of a video: the frame PhotoProcessor saves, kept in label.
     */
    public String getThumbPath() {
        return label;
    }

    /**
     * Writes label, the same field getLabel and getThumbPath read.
     */
    public void setThumbnailPath(String thumbPath) {
        this.label = thumbPath;
    }

    /**
     * Writes the same field as setType.
     */
    public void setMediaType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Only id and selection state are printed.
        return "PhotoItem [photoID=" + photoId + ", select=" + selected + "]";
    }
}
