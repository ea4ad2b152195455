/*
 * Fetches a dictionary of the given type through dictionary.getDictionary and turns the data.list
 * array of the reply into SelectItem entries held in items.
 */
package app.moments2;

import app.config.ApiUrls;
import app.country2.SelectItem;
import app.download.ApiResponse;

import com.alvotor.json.JsonArray;
import com.alvotor.json.JsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class DictionaryRequest extends ApiResponse {

    /**
     * Stays empty if the reply has no json, no data object or no list.
     */
    public ArrayList<SelectItem> items = new ArrayList<>();

    public DictionaryRequest(String dictionaryType)
    {
        // 3600 * 1000 * 24 gives 86,400,000, which is one day if the value is in milliseconds.
        setCacheTime(3600 * 1000 * 24);

        HashMap<String, String> paramsHM = new HashMap<>();
        paramsHM.put("method", "dictionary.getDictionary");
        paramsHM.put("dictionary_type", dictionaryType);
        setParams(paramsHM);
        setTag(ApiUrls.getWebTokenUrl());
    }

    @Override
    public void parse() {
        super.parse();
        if(json == null)
            return;
        JsonBuilder jsonBuilder = json.getObject("data");
        if(jsonBuilder == null)
            return;

        JsonArray array = jsonBuilder.getArray("list");
        if(array == null)
            return;

        // Each element of the list is mapped in order, so items keeps the server's ordering.
        int l = array.length();
        for(int i = 0; i < l; i++)
        {
            items.add(parseItem(array.getObject(i)));
        }
    }

    /**
     * Copies id, name and country_id straight from the JSON object into a new SelectItem.
     */
    public final SelectItem parseItem(JsonBuilder builder)
    {
        SelectItem item = new SelectItem();
        item.id = builder.getString("id");
        item.name = builder.getString("name");
        item.countryId = builder.getString("country_id");
        return item;
    }
}
