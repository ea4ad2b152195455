/*
 * Sends language.getTranslation with every field, the method included, in the parameter map rather
 * than the URL. It then reads the translated content, the two language codes and a word count from
 * the reply's data object.
 */
package app.chat;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class TranslateRequest extends ApiResponse {
    public String content;
    public String to_lang;
    public String from_lang;
    public int word_count;

    public TranslateRequest(String fromLang, String toLang, String content,String from){
        HashMap<String,String> params = new HashMap<>();
        params.put("method","language.getTranslation");
        params.put("content",content);
        params.put("from_lang",fromLang);
        params.put("to_lang",toLang);
        params.put("from",from);
        setParams(params);
        this.setTag(ApiUrls.getSessionIndexUrl());
    }


    @Override
    public void parse() {
        super.parse();
        if (json == null){
            return;
        }
        JsonBuilder jb = json.optObject("data");
        // Without a data object all four fields keep their defaults: null strings and a word_count
        // of 0. With one, a missing word_count becomes 1.
        if (jb != null){
            content = jb.getString("content");
            to_lang = jb.getString("to_lang");
            from_lang = jb.getString("from_lang");
            word_count = jb.optInt("word_count",1);
        }
    }

}
