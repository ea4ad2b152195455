/*
 * Reply entity with two extra string fields, both defaulting to empty.
 */
package com.zendatec.sweetalk.moments;

public class UploadReplyEntity extends MomentsReplyEntity {
    public String replyContent2 = "";
    public String replyExtra2 = "";
}
