/*
 * Sends profile edits through customer.setCustInfo as a POST. Only the fields that ProfileFields
 * flags are included, and the reply gives back the age and constellation the server worked out.
 */
package app.moments2;

import android.text.TextUtils;

import com.zendatec.sweetalk.entities.UserEntity;

import app.config.ApiUrls;
import app.country2.ProfileFields;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

import java.util.HashMap;

public class SetCustomerInfoRequest extends ApiResponse {

    /**
     * Set to "" instead of null when the reply carries no value. Stays null if the reply has no
     * data object.
     */
    public String age;
    public String constellation;


    public SetCustomerInfoRequest(UserEntity user, ProfileFields fields, String method)
    {
        // The tag and method are set before addUserFields, which builds the parameter map on its
        // own.
        setTag(ApiUrls.getSecondaryTokenUrl() + "method=customer.setCustInfo");
        setMethod("POST");

        addUserFields(user, fields, method);
    }

    @Override
    public void parse() {
        super.parse();
        if(json == null)
            return;
        JsonBuilder data = json.getObject("data");
        if(data == null)
            return;
        age = data.getString("age");
        constellation = data.getString("constellation");
        if(age == null)
            age = "";
        if(constellation == null)
            constellation = "";
    }

    /**
     * 将可用资料的参数传出去
     */
    public final void addUserFields(UserEntity user, ProfileFields fileds, String from)
    {

        // The map is rebuilt on each call, so only the fields flagged in that call are sent.
        HashMap<String, String> paramsHM = new HashMap<>();

        // to_cust_id is left out unless custId is positive, so 0 or a negative id names no target.
        if(user.custId > 0)
            paramsHM.put("to_cust_id", "" + user.custId);
        // from is added only when it is neither null nor empty.
        if(!TextUtils.isEmpty(from)){
            paramsHM.put("from", from);
        }
        // Each flag on ProfileFields decides whether the matching UserEntity value is sent. Text
        // fields are sent as stored, and numeric ids are turned into strings by "" + value, so a
        // degreeId of 3 becomes "3".
        if(fileds.custName)
            paramsHM.put("cust_name", user.custName);
        if(fileds.age)
            paramsHM.put("age", user.age);
        if(fileds.company)
            paramsHM.put("company", user.company);
        if(fileds.email)
            paramsHM.put("email", user.email);
        if(fileds.school)
            paramsHM.put("school", user.school);
        if(fileds.job)
            paramsHM.put("job", user.job);
        if(fileds.degreeId)
            paramsHM.put("degree_id", "" + user.degreeId); //学位
        if(fileds.countryId)

            paramsHM.put("country_id", "" + user.countryId); //国家

        if(fileds.sexId)
            paramsHM.put("sex_id", "" + user.sexId);

        if(fileds.sayLanguage)
            paramsHM.put("say_language", user.sayLanguage); //语言
        if(fileds.industryId) {
            paramsHM.put("industry_id", "" + user.industryId); //行业
        }
        if(fileds.wantGoId)
            paramsHM.put("want_go_id", user.wantGoId); //想去的国家
        if(fileds.birthday)
            paramsHM.put("birthday", user.birthday);
        // industryText is sent under the job_id key, not under industry_id.
        if(fileds.industryText)
            paramsHM.put("job_id", user.industryText);
        if(fileds.filmId)
            paramsHM.put("interest_film", "" + user.filmId);        //电影
        if(fileds.musicId)
            paramsHM.put("interest_music", "" + user.musicId);        //音乐
        if(fileds.playId)
            paramsHM.put("interest_play", "" + user.playId);
        if(fileds.introduce)
            paramsHM.put("introduce", user.introduce);
        setParams(paramsHM);

    }
}
