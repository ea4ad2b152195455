/*
 * Uploads a crash record by POST: file path and content go in the params and crash.uploadCrash is
 * appended to the web-token URL.
 */
package app.api;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

public class CrashUploadRequest extends ApiResponse {

    public CrashUploadRequest(String filePath, String content) {
        setMethod("POST");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("file_path", filePath);
        map.put("content", content);

        setParams(map);
        setTag(ApiUrls.getWebTokenUrl() + "method=crash.uploadCrash");
    }

}
