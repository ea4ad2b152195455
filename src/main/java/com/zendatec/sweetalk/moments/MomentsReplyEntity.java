/*
 * Holds one reply on a moment and moves it between JSON, lists and Parcels. fromJson maps one
 * object's snake_case keys onto the fields, and parseList applies it across an array.
 * writeToParcel and CREATOR write and read the same 23 values in one fixed order, so the two must
 * change together.
 */
package com.zendatec.sweetalk.moments;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;

public class MomentsReplyEntity implements Parcelable {
    /**
     * id, sourceTitle, sourceContent, replyExtra and infoLevel are not read by fromJson. They keep
     * their initial values (0, null or "") unless set elsewhere, but they still travel through the
     * Parcel.
     */
    public long id;
    public String replyId;
    //用户Id
    public String custId;
    //动态的用户Id
    public String infoCustId;
    //用户名
    public String custName;
    //来源用户Id
    public String sourceCustId;
    //标题
    public String sourceTitle;
    //内容
    public String sourceContent;
    //来源用户名
    public String sourceCustName;
    //回复的评论内容
    public String replyContent = "";
    //动态Key
    public String infoKey = "";
    //回复的图片
    public String replyImg = "";
    //回复的key
    public String replyKey = "";
    //回复的备注
    public String replyExtra = "";
    //显示的日期
    public String showDate;
    //类型
    public int typeId;
    // 动态分类id
    public int infoCategoryId;
    //回复数量
    public int replyCount;
    //记录时间
    public int recordTime;
    //信息等级
    public int infoLevel;
    // 信息详情
    public String infoContent;
    // 信息图片
    public String infoPic;
    // 父动态key
    public String parentKey;


    /**
     * Always returns a new object. info_content, info_pic and parent_key fall back to "" when
     * absent; the other keys use the plain getters, so behaviour on a missing key depends on
     * JsonBuilder.
     */
    public static MomentsReplyEntity fromJson(JsonBuilder jo) {
        MomentsReplyEntity momentsReplyEntity = new MomentsReplyEntity();
        momentsReplyEntity.infoKey = jo.getString("info_key");
        momentsReplyEntity.custId = jo.getString("cust_id");
        momentsReplyEntity.infoCustId = jo.getString("info_cust_id");
        momentsReplyEntity.custName = jo.getString("cust_name");
        momentsReplyEntity.replyContent = jo.getString("reply_content");
        momentsReplyEntity.replyImg = jo.getString("reply_img");
        momentsReplyEntity.showDate = jo.getString("show_date");
        momentsReplyEntity.replyId = jo.getString("reply_id");
        momentsReplyEntity.replyKey = jo.getString("reply_key");
        momentsReplyEntity.sourceCustId = jo.getString("source_cust_id");
        momentsReplyEntity.sourceCustName = jo.getString("source_cust_name");
        momentsReplyEntity.infoContent = jo.optString("info_content", "");
        momentsReplyEntity.infoPic = jo.optString("info_pic", "");
        momentsReplyEntity.typeId = jo.getInt("type_id");
        momentsReplyEntity.infoCategoryId = jo.getInt("info_category_id");
        momentsReplyEntity.recordTime = jo.getInt("record_time");
        momentsReplyEntity.replyCount = jo.getInt("reply_count");
        momentsReplyEntity.parentKey = jo.optString("parent_key", "");
        return momentsReplyEntity;
    }

    /**
     * Returns an empty list for an empty array. Null entries are skipped, so the result can be
     * shorter than the array.
     */
    public static ArrayList<MomentsReplyEntity> parseList(JsonArray ja) {
        ArrayList<MomentsReplyEntity> entities = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            JsonBuilder jo = ja.getObject(i);
            if (jo == null) {
                continue;
            }
            MomentsReplyEntity detail = MomentsReplyEntity.fromJson(jo);
            if (detail == null) {
                continue;
            }
            entities.add(detail);
        }
        return entities;
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.replyId);
        dest.writeString(this.custId);
        dest.writeString(this.infoCustId);
        dest.writeString(this.custName);
        dest.writeString(this.sourceCustId);
        dest.writeString(this.sourceTitle);
        dest.writeString(this.sourceContent);
        dest.writeString(this.sourceCustName);
        dest.writeString(this.replyContent);
        dest.writeString(this.replyImg);
        dest.writeString(this.infoKey);
        dest.writeString(this.replyKey);
        dest.writeString(this.replyExtra);
        dest.writeString(this.showDate);
        dest.writeInt(this.typeId);
        dest.writeInt(this.infoCategoryId);
        dest.writeInt(this.replyCount);
        dest.writeInt(this.recordTime);
        dest.writeInt(this.infoLevel);
        dest.writeString(this.infoContent);
        dest.writeString(this.infoPic);
        dest.writeString(this.parentKey);
    }

    /**
     * Rebuilds an entity by reading the values back in exactly the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<MomentsReplyEntity> CREATOR = new Parcelable.Creator<MomentsReplyEntity>() {
        public MomentsReplyEntity createFromParcel(Parcel source) {
            MomentsReplyEntity momentsReplyEntity = new MomentsReplyEntity();
            momentsReplyEntity.id = source.readLong();
            momentsReplyEntity.replyId = source.readString();
            momentsReplyEntity.custId = source.readString();
            momentsReplyEntity.infoCustId = source.readString();
            momentsReplyEntity.custName = source.readString();
            momentsReplyEntity.sourceCustId = source.readString();
            momentsReplyEntity.sourceTitle = source.readString();
            momentsReplyEntity.sourceContent = source.readString();
            momentsReplyEntity.sourceCustName = source.readString();
            momentsReplyEntity.replyContent = source.readString();
            momentsReplyEntity.replyImg = source.readString();
            momentsReplyEntity.infoKey = source.readString();
            momentsReplyEntity.replyKey = source.readString();
            momentsReplyEntity.replyExtra = source.readString();
            momentsReplyEntity.showDate = source.readString();
            momentsReplyEntity.typeId = source.readInt();
            momentsReplyEntity.infoCategoryId = source.readInt();
            momentsReplyEntity.replyCount = source.readInt();
            momentsReplyEntity.recordTime = source.readInt();
            momentsReplyEntity.infoLevel = source.readInt();
            momentsReplyEntity.infoContent = source.readString();
            momentsReplyEntity.infoPic = source.readString();
            momentsReplyEntity.parentKey = source.readString();
            return momentsReplyEntity;
        }

        // Allocates the array used when a list of these is unparceled; its entries start out null.
        public MomentsReplyEntity[] newArray(int size) {
            return new MomentsReplyEntity[size];
        }
    };
}
