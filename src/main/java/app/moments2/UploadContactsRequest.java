/*
 * Posts a content string through contacts.upload and reads the data array of the reply into a list
 * of PhoneContactInfo.
 */
package app.moments2;

import com.zendatec.sweetalk.protocol.PhoneContactInfo;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadContactsRequest extends ApiResponse {

    /**
     * Stays null unless the reply has a data array, so callers must check for null before using
     * it.
     */
    public ArrayList<PhoneContactInfo> contacts;
    public UploadContactsRequest(String content)
    {
        HashMap<String, String> paramsHM = new HashMap<String, String>();

        paramsHM.put("content", content);

        setParams(paramsHM);
        setMethod("POST");
        setTag(ApiUrls.getDefaultTokenUrl() + "method=contacts.upload");

    }

    @Override
    public void parse() {
        super.parse();
        if(json == null)
            return;
        JsonArray array = json.getArray("data");
        if(array != null)
        {
            // The whole data array is converted at once by PhoneContactInfo.listFromJson.
            contacts = PhoneContactInfo.listFromJson(array);
        }
    }
}
