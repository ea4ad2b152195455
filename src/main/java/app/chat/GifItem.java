/*
 * Plain record for one sticker: display name, thumbnail file name and full file name.
 */
package app.chat;

/**
 * 动图项
 */
public class GifItem {

    public String name;          // 动图名称
    public String smallFileName;
    public String fileName;      // 动图文件名

}
