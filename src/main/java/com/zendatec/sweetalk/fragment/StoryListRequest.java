package com.zendatec.sweetalk.fragment;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.moments.MomentsEntity;
import com.zendatec.sweetalk.moments.StoryInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * moments.getStories: the stories of the last day, one StoryInfo per author: mine, everyone's (world) and my
 * friends'; each holds the author's story moments, oldest first, and the time of the newest.
 */
public class StoryListRequest extends ApiResponse {
    /** The moment type (type_id) of a story; plain moments are type 1. */
    public static final int STORY_TYPE = 2;

    private StoryListResult result;

    public static class StoryListResult {
        public int code;
        public StoryInfo myStory = new StoryInfo();
        public ArrayList<StoryInfo> worldStories = new ArrayList<>();
        public ArrayList<StoryInfo> friendStories = new ArrayList<>();
    }

    public StoryListRequest() {
        setParams(new HashMap<String, String>());
        setTag(ApiUrls.getWebTokenUrl() + "method=moments.getStories");
    }

    /** A result with no stories (my own story empty), to fill before the first answer comes. */
    public StoryListResult createEmptyResult() {
        return new StoryListResult();
    }

    @Override
    public void parse() {
        super.parse();
        StoryListResult r = new StoryListResult();
        r.code = code;
        if (json != null) {
            JsonBuilder data = json.getJsonObject("data");
            if (data != null) {
                JsonBuilder mine = data.getJsonObject("my_story");
                if (mine != null) {
                    r.myStory = story(mine);
                }
                r.worldStories = stories(data.getJsonArray("world_stories"));
                r.friendStories = stories(data.getJsonArray("friend_stories"));
            }
        }
        result = r;
    }

    static ArrayList<StoryInfo> stories(JsonArray array) {
        ArrayList<StoryInfo> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JsonBuilder item = array.getObject(i);
            if (item != null) {
                list.add(story(item));
            }
        }
        return list;
    }

    static StoryInfo story(JsonBuilder json) {
        StoryInfo info = new StoryInfo();
        info.custId = json.getString("cust_id");
        info.author = json.getString("cust_name");
        info.updateTime = json.getInt("update_time");
        JsonArray moments = json.getJsonArray("moments");
        if (moments != null) {
            info.moments.addAll(MomentsEntity.parseList(moments));
        }
        info.storyCount = info.moments.size();
        return info;
    }

    /** The parsed answer; null before one came. */
    public StoryListResult getResult() {
        return result;
    }
}
