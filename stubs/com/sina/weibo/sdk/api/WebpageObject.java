// Stand-in for the Sina Weibo SDK (v3 share API, com.sina.weibo.sdk), which is not served here. Only the members the
// app calls. No Weibo app can be reached: a share request is answered as cancelled by the user, delivered back to the
// sharing screen as the Weibo app would answer (a new intent to it, read by IWeiboShareAPI.handleWeiboResponse).
package com.sina.weibo.sdk.api;

/** A web page to share: its id, title, description, thumbnail (JPEG bytes), address and default text. */
public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
    public String defaultText;
}
