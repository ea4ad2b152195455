package od;

import app.config.ApiUrls;
import app.download.ApiResponse;

import java.util.HashMap;

/**
 * help.report: reports a piece of content (a moment, a video, a user...) with the reasons picked
 * and the user's text.
 */
public class ReportRequest extends ApiResponse {

    /**
     * @param content  the user's own words
     * @param reasons  the picked reasons, comma separated
     * @param moduleId what kind of content (the caller's module id)
     * @param infoId   which item of that kind
     */
    public ReportRequest(String content, String reasons, String moduleId, String infoId) {
        setMethod("POST");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content == null ? "" : content);
        params.put("reason", reasons == null ? "" : reasons);
        params.put("module_id", moduleId == null ? "" : moduleId);
        params.put("info_id", infoId == null ? "" : infoId);
        setParams(params);
        setTag(ApiUrls.getWebTokenUrl() + "method=help.report");
    }
}
