/*
 * Keeps a lazily built, process-wide table of time zones and picks one for the device. Every
 * public method first calls loadZones, which fills the static zones list from string resources
 * only while it is empty. The table is therefore built once per process, with the names of
 * whichever Context first reached it. detectZone formats the device's offset on 1 July as
 * "GMT±hh:mm" and scans the rows three times: locale country plus offset, then offset alone, then
 * the first CN row. It returns an InfoRecord copied from the first hit. getZones hands out the
 * list itself, and getZoneName looks up a display name by row id.
 */
package app.country;

import android.content.Context;
import android.os.LocaleList;

import com.zendatec.sweetalk.R;

import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * All state lives in the static zones list, which every caller shares. Nothing in this class
 * removes or reorders rows, so after the first load its order and content stay fixed unless a
 * caller of getZones changes them.
 */
public class TimeZoneTable {

    // Each entry: { id, GMT offset, country code, display name }
    public static ArrayList<String[]> zones = new ArrayList<String[]>();

    /**
     * Returns a new InfoRecord built from the first matching row. It returns null only when none
     * of the three scans matches. With the table as loaded, the CN scan always finds id 137.
     */
    public static InfoRecord detectZone(Context context) {
        loadZones(context);
        // The table lists the offsets in force in July (summer time north of the equator,
        // standard time south of it), so the zone is matched by its offset on 1 July.
        Calendar july = Calendar.getInstance();
        // Only the month and day are changed, so the year and time of day still come from the
        // current moment. getOffset at that instant includes any daylight-saving shift in force
        // then.
        july.set(Calendar.MONTH, Calendar.JULY);
        july.set(Calendar.DAY_OF_MONTH, 1);
        // getOffset gives milliseconds east of UTC for the device's default zone, and a negative
        // value for zones west of it.
        int timeZone = TimeZone.getDefault().getOffset(july.getTimeInMillis());
        // Converts milliseconds to whole minutes. For example, -25,200,000 ms becomes -420 for a
        // zone seven hours behind UTC.
        timeZone /= (1000 * 60);
        char sign = '+';
        // The sign is split off so the hour and minute parts below are computed from a
        // non-negative value. For example, -420 becomes 420 with sign '-'.
        if(timeZone < 0) {
            timeZone = -timeZone;
            sign = '-';
        }

        // Builds the offset as "GMT+hh:mm"
        StringBuilder builder = new StringBuilder(9);
        builder.append("GMT").append(sign);
        // Whole hours: 420 / 60 gives 7, padded to "07" so it matches the two-digit hours used in
        // the table. A value of 12 is appended unchanged as "12".
        int a = timeZone / 60;
        if(a < 10) {
            builder.append('0');
        }
        builder.append(a).append(':');
        // Leftover minutes, e.g. 330 gives 30, so the result is "GMT+05:30". An offset of -150
        // minutes gives "GMT-02:30".
        a = timeZone % 60;
        // Minutes are padded the same way: 420 % 60 is 0, which gives "00" and the full string
        // "GMT-07:00".
        if(a < 10) {
            builder.append('0');
        }
        builder.append(a);
        // The string has to equal a table offset exactly, ignoring case. For example, GMT-08:00
        // and GMT-01:00 have no row, so devices at those offsets skip both offset scans and get
        // the CN row.
        String time = builder.toString();

        // Prefer a zone matching both the locale's country and the offset
        String country = LocaleList.getDefault().get(0).getCountry();
        // The locale's country code is compared case-insensitively with column 2. For example,
        // country "CA" with offset "GMT-04:00" stops at id 33, even though id 27 for US comes
        // earlier with the same offset.
        if(country != null) {
            for (int j = 0; j < zones.size(); ++j) {
                // Country and offset must both agree. A country whose rows all sit at other
                // offsets, such as "IN" on a device at GMT+04:00, finds nothing in this scan.
                if (country.equalsIgnoreCase(zones.get(j)[2])&&time.equalsIgnoreCase(zones.get(j)[1])) {
                    InfoRecord record = new InfoRecord();
                    // Copies the row into the record field by field, with the id column converted
                    // through TextUtil.toIntOrZero. The two scans below repeat this same mapping.
                    record.id = TextUtil.toIntOrZero(zones.get(j)[0]);
                    record.name = zones.get(j)[3];
                    record.countryCode = zones.get(j)[2];
                    record.gmtOffset = zones.get(j)[1];
                    return record;
                }
            }
        }
        // Then any zone with the same offset
        for(int i=0; i<zones.size(); ++i) {
            // With offset alone, the first row in list order wins. "GMT-04:00" returns id 27 (US)
            // and "GMT+02:00" returns id 54 (EG). Reordering rows in loadZones changes which row
            // each offset returns.
            if (time.equalsIgnoreCase(zones.get(i)[1])) {
                InfoRecord record = new InfoRecord();
                record.id = TextUtil.toIntOrZero(zones.get(i)[0]);
                record.name = zones.get(i)[3];
                record.countryCode = zones.get(i)[2];
                record.gmtOffset = zones.get(i)[1];
                return record;
            }
        }
        // Finally the first zone for CN
        for(int i=0; i<zones.size(); ++i) {
            // Reached only when no row has the device's offset. The first CN row is id 137 at
            // GMT+08:00, and it is returned whatever the device's real offset is.
            if(zones.get(i)[2].equalsIgnoreCase("CN")) {
                InfoRecord record = new InfoRecord();
                record.id = TextUtil.toIntOrZero(zones.get(i)[0]);
                record.name = zones.get(i)[3];
                record.countryCode = zones.get(i)[2];
                record.gmtOffset = zones.get(i)[1];
                return record;
            }
        }
        // Reached only if the list holds no CN row, which the table built by loadZones always
        // contains.
        return null;
    }

    /**
     * Returns the shared list itself, not a copy. Rows a caller adds or removes are seen by
     * detectZone and getZoneName. The list is refilled only if it becomes completely empty.
     */
    public static ArrayList<String[]> getZones(Context context) {
        loadZones(context);
        return zones;
    }

    /**
     * Compares zoneId case-insensitively with column 0 in list order and returns the name of the
     * first hit. For example, "120" gives the time_zone_120 string. It returns "" when no row has
     * that id. zoneId must not be null, because equalsIgnoreCase is called on it.
     */
    public static String getZoneName(Context context, String zoneId) {
        loadZones(context);
        int n = zones.size();
        for(int i=0; i<n; ++i) {
            if(zoneId.equalsIgnoreCase(zones.get(i)[0])) {
                return zones.get(i)[3];
            }
        }
        return "";
    }

    /**
     * Each row is {id, offset, country code, name}. Rows are grouped by ascending offset from
     * GMT-11:00 to GMT+13:00, and within a group their position decides detectZone's offset-only
     * choice. A row that is not first in its group can be returned by detectZone only through the
     * country scan.
     */
    public static void loadZones(Context context) {
        // A non-empty list is the only sign that the table is loaded. Repeated calls therefore add
        // no duplicate rows, and a later Context with another locale does not change the names.
        if(zones.size()>0) {
            return;
        }
        // Lowest offset in the table. A device at GMT-11:00 whose locale country has no row here
        // gets id 1.
        zones.add(new String[]{"1","GMT-11:00", "NU", context.getString(R.string.time_zone_1)});
        zones.add(new String[]{"2","GMT-11:00", "WS" , context.getString(R.string.time_zone_2)});
        zones.add(new String[]{"3","GMT-10:00", "US" , context.getString(R.string.time_zone_3)});
        zones.add(new String[]{"4","GMT-10:00", "CK" , context.getString(R.string.time_zone_4)});
        // Ids are not ascending within a group: 6 and 7 come before 5, so the offset-only scan for
        // GMT-07:00 returns id 6.
        zones.add(new String[]{"6","GMT-07:00", "US" , context.getString(R.string.time_zone_6)});
        zones.add(new String[]{"7","GMT-07:00", "CA" , context.getString(R.string.time_zone_7)});
        zones.add(new String[]{"5","GMT-07:00", "MX" , context.getString(R.string.time_zone_5)});
        // Id 11 is listed first in the GMT-06:00 group, so it is the offset-only pick for that
        // offset.
        zones.add(new String[]{"11","GMT-06:00", "US" , context.getString(R.string.time_zone_11)});
        zones.add(new String[]{"8","GMT-06:00", "BZ" , context.getString(R.string.time_zone_8)});
        zones.add(new String[]{"9","GMT-06:00", "MX" , context.getString(R.string.time_zone_9)});
        zones.add(new String[]{"10","GMT-06:00", "CR" , context.getString(R.string.time_zone_10)});
        zones.add(new String[]{"12","GMT-06:00", "NI" , context.getString(R.string.time_zone_12)});
        // Id 14 comes before 13 and is the offset-only pick for GMT-05:00. The other rows here,
        // such as id 19 for CA, are found only when the locale country matches.
        zones.add(new String[]{"14","GMT-05:00", "US" , context.getString(R.string.time_zone_14)});
        zones.add(new String[]{"13","GMT-05:00", "CO" , context.getString(R.string.time_zone_13)});
        zones.add(new String[]{"15","GMT-05:00", "EC" , context.getString(R.string.time_zone_15)});
        zones.add(new String[]{"16","GMT-05:00", "JM" , context.getString(R.string.time_zone_16)});
        zones.add(new String[]{"17","GMT-05:00", "PE" , context.getString(R.string.time_zone_17)});
        zones.add(new String[]{"18","GMT-05:00", "PA" , context.getString(R.string.time_zone_18)});
        zones.add(new String[]{"19","GMT-05:00", "CA" , context.getString(R.string.time_zone_19)});
        // This GMT-04:00 group has fourteen rows, the second largest in the table. Id 27 leads it,
        // and id 33 is placed right after it, ahead of the lower ids that follow.
        zones.add(new String[]{"27","GMT-04:00", "US" , context.getString(R.string.time_zone_27)});
        zones.add(new String[]{"33","GMT-04:00", "CA" , context.getString(R.string.time_zone_33)});
        zones.add(new String[]{"20","GMT-04:00", "PY" , context.getString(R.string.time_zone_20)});
        zones.add(new String[]{"21","GMT-04:00", "BB" , context.getString(R.string.time_zone_21)});
        zones.add(new String[]{"22","GMT-04:00", "VE" , context.getString(R.string.time_zone_22)});
        zones.add(new String[]{"23","GMT-04:00", "GF" , context.getString(R.string.time_zone_23)});
        zones.add(new String[]{"24","GMT-04:00", "CU" , context.getString(R.string.time_zone_24)});
        zones.add(new String[]{"25","GMT-04:00", "BO" , context.getString(R.string.time_zone_25)});
        zones.add(new String[]{"26","GMT-04:00", "BR" , context.getString(R.string.time_zone_26)});
        zones.add(new String[]{"28","GMT-04:00", "HT" , context.getString(R.string.time_zone_28)});
        zones.add(new String[]{"29","GMT-04:00", "TT" , context.getString(R.string.time_zone_29)});
        zones.add(new String[]{"30","GMT-04:00", "PR" , context.getString(R.string.time_zone_30)});
        zones.add(new String[]{"31","GMT-04:00", "CL" , context.getString(R.string.time_zone_31)});
        zones.add(new String[]{"32","GMT-04:00", "DO" , context.getString(R.string.time_zone_32)});
        zones.add(new String[]{"34","GMT-03:00", "AR" , context.getString(R.string.time_zone_34)});
        zones.add(new String[]{"35","GMT-03:00", "UY" , context.getString(R.string.time_zone_35)});
        zones.add(new String[]{"36","GMT-03:00", "SR" , context.getString(R.string.time_zone_36)});
        // CL also has a row at GMT-04:00 (id 31). The country scan picks whichever CL row matches
        // the device offset, so a CL device at GMT-03:00 gets id 37.
        zones.add(new String[]{"37","GMT-03:00", "CL" , context.getString(R.string.time_zone_37)});
        zones.add(new String[]{"38","GMT-03:00", "BR" , context.getString(R.string.time_zone_38)});
        // The only row at GMT-02:30, reached from a July offset of -150 minutes.
        zones.add(new String[]{"39","GMT-02:30", "CA" , context.getString(R.string.time_zone_39)});
        zones.add(new String[]{"40","GMT-02:00", "GL" , context.getString(R.string.time_zone_40)});
        // The GMT+00:00 group starts here, and id 41 is its offset-only pick. No row exists at
        // GMT-01:00.
        zones.add(new String[]{"41","GMT+00:00", "MA" , context.getString(R.string.time_zone_41)});
        zones.add(new String[]{"42","GMT+00:00", "EH" , context.getString(R.string.time_zone_42)});
        zones.add(new String[]{"43","GMT+00:00", "LR" , context.getString(R.string.time_zone_43)});
        zones.add(new String[]{"44","GMT+00:00", "GL" , context.getString(R.string.time_zone_44)});
        zones.add(new String[]{"45","GMT+00:00", "IS" , context.getString(R.string.time_zone_45)});
        zones.add(new String[]{"46","GMT+00:00", "" , context.getString(R.string.time_zone_46)});
        // Id 47 leads the GMT+01:00 group and is returned for that offset when the locale country
        // has no row at it.
        zones.add(new String[]{"47","GMT+01:00", "DZ" , context.getString(R.string.time_zone_47)});
        zones.add(new String[]{"48","GMT+01:00", "NG" , context.getString(R.string.time_zone_48)});
        zones.add(new String[]{"49","GMT+01:00", "TD" , context.getString(R.string.time_zone_49)});
        zones.add(new String[]{"50","GMT+01:00", "TN" , context.getString(R.string.time_zone_50)});
        zones.add(new String[]{"51","GMT+01:00", "IE" , context.getString(R.string.time_zone_51)});
        zones.add(new String[]{"52","GMT+01:00", "PT" , context.getString(R.string.time_zone_52)});
        zones.add(new String[]{"53","GMT+01:00", "GB" , context.getString(R.string.time_zone_53)});
        // The largest group: 27 rows at GMT+02:00, ids 54 to 80 in order. Id 54 is the offset-only
        // pick.
        zones.add(new String[]{"54","GMT+02:00", "EG" , context.getString(R.string.time_zone_54)});
        zones.add(new String[]{"55","GMT+02:00", "ZA" , context.getString(R.string.time_zone_55)});
        zones.add(new String[]{"56","GMT+02:00", "SD" , context.getString(R.string.time_zone_56)});
        zones.add(new String[]{"57","GMT+02:00", "MZ" , context.getString(R.string.time_zone_57)});
        zones.add(new String[]{"58","GMT+02:00", "LY" , context.getString(R.string.time_zone_58)});
        zones.add(new String[]{"59","GMT+02:00", "NA" , context.getString(R.string.time_zone_59)});
        zones.add(new String[]{"60","GMT+02:00", "NL" , context.getString(R.string.time_zone_60)});
        zones.add(new String[]{"61","GMT+02:00", "AD" , context.getString(R.string.time_zone_61)});
        zones.add(new String[]{"62","GMT+02:00", "RS" , context.getString(R.string.time_zone_62)});
        zones.add(new String[]{"63","GMT+02:00", "DE" , context.getString(R.string.time_zone_63)});
        zones.add(new String[]{"64","GMT+02:00", "BE" , context.getString(R.string.time_zone_64)});
        zones.add(new String[]{"65","GMT+02:00", "HU" , context.getString(R.string.time_zone_65)});
        zones.add(new String[]{"66","GMT+02:00", "DK" , context.getString(R.string.time_zone_66)});
        // RU has rows at GMT+02:00, +03:00, +04:00, +08:00, +10:00 and +11:00. A device with
        // country "RU" gets the row for its offset, such as id 108 at GMT+04:00.
        zones.add(new String[]{"67","GMT+02:00", "RU" , context.getString(R.string.time_zone_67)});
        zones.add(new String[]{"68","GMT+02:00", "LU" , context.getString(R.string.time_zone_68)});
        zones.add(new String[]{"69","GMT+02:00", "ES" , context.getString(R.string.time_zone_69)});
        zones.add(new String[]{"70","GMT+02:00", "MT" , context.getString(R.string.time_zone_70)});
        zones.add(new String[]{"71","GMT+02:00", "MC" , context.getString(R.string.time_zone_71)});
        zones.add(new String[]{"72","GMT+02:00", "NO" , context.getString(R.string.time_zone_72)});
        zones.add(new String[]{"73","GMT+02:00", "FR" , context.getString(R.string.time_zone_73)});
        zones.add(new String[]{"74","GMT+02:00", "CZ" , context.getString(R.string.time_zone_74)});
        zones.add(new String[]{"75","GMT+02:00", "IT" , context.getString(R.string.time_zone_75)});
        zones.add(new String[]{"76","GMT+02:00", "SE" , context.getString(R.string.time_zone_76)});
        zones.add(new String[]{"77","GMT+02:00", "AL" , context.getString(R.string.time_zone_77)});
        zones.add(new String[]{"78","GMT+02:00", "AT" , context.getString(R.string.time_zone_78)});
        zones.add(new String[]{"79","GMT+02:00", "PL" , context.getString(R.string.time_zone_79)});
        zones.add(new String[]{"80","GMT+02:00", "CH" , context.getString(R.string.time_zone_80)});
        // The GMT+03:00 group runs from id 81 to id 104, and id 81 is its offset-only pick.
        zones.add(new String[]{"81","GMT+03:00", "SS" , context.getString(R.string.time_zone_81)});
        zones.add(new String[]{"82","GMT+03:00", "KE" , context.getString(R.string.time_zone_82)});
        zones.add(new String[]{"83","GMT+03:00", "JO" , context.getString(R.string.time_zone_83)});
        zones.add(new String[]{"84","GMT+03:00", "IQ" , context.getString(R.string.time_zone_84)});
        zones.add(new String[]{"85","GMT+03:00", "LB" , context.getString(R.string.time_zone_85)});
        zones.add(new String[]{"86","GMT+03:00", "SY" , context.getString(R.string.time_zone_86)});
        zones.add(new String[]{"87","GMT+03:00", "PS" , context.getString(R.string.time_zone_87)});
        zones.add(new String[]{"88","GMT+03:00", "IL" , context.getString(R.string.time_zone_88)});
        zones.add(new String[]{"89","GMT+03:00", "CY" , context.getString(R.string.time_zone_89)});
        zones.add(new String[]{"90","GMT+03:00", "QA" , context.getString(R.string.time_zone_90)});
        zones.add(new String[]{"91","GMT+03:00", "SA" , context.getString(R.string.time_zone_91)});
        zones.add(new String[]{"92","GMT+03:00", "GR" , context.getString(R.string.time_zone_92)});
        zones.add(new String[]{"93","GMT+03:00", "RO" , context.getString(R.string.time_zone_93)});
        zones.add(new String[]{"94","GMT+03:00", "MD" , context.getString(R.string.time_zone_94)});
        zones.add(new String[]{"95","GMT+03:00", "FI" , context.getString(R.string.time_zone_95)});
        zones.add(new String[]{"96","GMT+03:00", "TR" , context.getString(R.string.time_zone_96)});
        zones.add(new String[]{"97","GMT+03:00", "UA" , context.getString(R.string.time_zone_97)});
        zones.add(new String[]{"98","GMT+03:00", "BY" , context.getString(R.string.time_zone_98)});
        zones.add(new String[]{"99","GMT+03:00", "RU" , context.getString(R.string.time_zone_99)});
        zones.add(new String[]{"100","GMT+03:00", "LV" , context.getString(R.string.time_zone_100)});
        zones.add(new String[]{"101","GMT+03:00", "BG" , context.getString(R.string.time_zone_101)});
        zones.add(new String[]{"102","GMT+03:00", "EE" , context.getString(R.string.time_zone_102)});
        zones.add(new String[]{"103","GMT+03:00", "LT" , context.getString(R.string.time_zone_103)});
        // UA already has id 97 at this same offset. The country scan stops at id 97 first, so
        // detectZone never returns id 104, although getZoneName still finds it by id.
        zones.add(new String[]{"104","GMT+03:00", "UA" , context.getString(R.string.time_zone_104)});
        zones.add(new String[]{"105","GMT+04:00", "AZ" , context.getString(R.string.time_zone_105)});
        zones.add(new String[]{"106","GMT+04:00", "GE" , context.getString(R.string.time_zone_106)});
        zones.add(new String[]{"107","GMT+04:00", "AM" , context.getString(R.string.time_zone_107)});
        zones.add(new String[]{"108","GMT+04:00", "RU" , context.getString(R.string.time_zone_108)});
        zones.add(new String[]{"109","GMT+04:00", "SC" , context.getString(R.string.time_zone_109)});
        zones.add(new String[]{"110","GMT+04:00", "MU" , context.getString(R.string.time_zone_110)});
        zones.add(new String[]{"111","GMT+04:00", "RE" , context.getString(R.string.time_zone_111)});
        // The two GMT+04:30 rows are reached from a July offset of 270 minutes, which is 4 hours
        // and 30 minutes.
        zones.add(new String[]{"112","GMT+04:30", "AF" , context.getString(R.string.time_zone_112)});
        zones.add(new String[]{"113","GMT+04:30", "IR" , context.getString(R.string.time_zone_113)});
        zones.add(new String[]{"114","GMT+05:00", "TM" , context.getString(R.string.time_zone_114)});
        zones.add(new String[]{"115","GMT+05:00", "TJ" , context.getString(R.string.time_zone_115)});
        zones.add(new String[]{"116","GMT+05:00", "PK" , context.getString(R.string.time_zone_116)});
        zones.add(new String[]{"117","GMT+05:00", "KZ" , context.getString(R.string.time_zone_117)});
        zones.add(new String[]{"118","GMT+05:00", "UZ" , context.getString(R.string.time_zone_118)});
        zones.add(new String[]{"119","GMT+05:00", "MV" , context.getString(R.string.time_zone_119)});
        // GMT+05:30 and GMT+05:45 each have a single row, so a device at one of those offsets
        // always gets id 120 or id 121, from either the country scan or the offset scan.
        zones.add(new String[]{"120","GMT+05:30", "IN" , context.getString(R.string.time_zone_120)});
        zones.add(new String[]{"121","GMT+05:45", "NP" , context.getString(R.string.time_zone_121)});
        // KZ has rows at both GMT+05:00 (id 117) and GMT+06:00 (id 122). The country scan
        // separates them by offset.
        zones.add(new String[]{"122","GMT+06:00", "KZ" , context.getString(R.string.time_zone_122)});
        zones.add(new String[]{"123","GMT+06:00", "KG" , context.getString(R.string.time_zone_123)});
        zones.add(new String[]{"124","GMT+06:00", "BD" , context.getString(R.string.time_zone_124)});
        zones.add(new String[]{"125","GMT+06:00", "BT" , context.getString(R.string.time_zone_125)});
        zones.add(new String[]{"126","GMT+06:00", "" , context.getString(R.string.time_zone_126)});
        zones.add(new String[]{"127","GMT+06:30", "MM" , context.getString(R.string.time_zone_127)});
        zones.add(new String[]{"128","GMT+07:00", "TH" , context.getString(R.string.time_zone_128)});
        zones.add(new String[]{"129","GMT+07:00", "VN" , context.getString(R.string.time_zone_129)});
        zones.add(new String[]{"130","GMT+07:00", "ID" , context.getString(R.string.time_zone_130)});
        // Id 131 leads the GMT+08:00 group, so a device at this offset whose country has no row
        // here gets id 131, not the CN row.
        zones.add(new String[]{"131","GMT+08:00", "HK" , context.getString(R.string.time_zone_131)});
        zones.add(new String[]{"132","GMT+08:00", "RU" , context.getString(R.string.time_zone_132)});
        zones.add(new String[]{"133","GMT+08:00", "MY" , context.getString(R.string.time_zone_133)});
        zones.add(new String[]{"134","GMT+08:00", "MO" , context.getString(R.string.time_zone_134)});
        zones.add(new String[]{"135","GMT+08:00", "ID" , context.getString(R.string.time_zone_135)});
        zones.add(new String[]{"136","GMT+08:00", "PH" , context.getString(R.string.time_zone_136)});
        // Returned by the country scan for a CN device at GMT+08:00, and also by the CN fallback
        // for any offset with no row.
        zones.add(new String[]{"137","GMT+08:00", "CN" , context.getString(R.string.time_zone_137)});
        zones.add(new String[]{"138","GMT+08:00", "SG" , context.getString(R.string.time_zone_138)});
        zones.add(new String[]{"139","GMT+08:00", "TW" , context.getString(R.string.time_zone_139)});
        zones.add(new String[]{"140","GMT+08:00", "MN" , context.getString(R.string.time_zone_140)});
        zones.add(new String[]{"141","GMT+08:00", "AU" , context.getString(R.string.time_zone_141)});
        // The only GMT+08:45 row. AU also has rows at +08:00, +09:30 and +10:00, so the offset
        // decides which AU row is chosen.
        zones.add(new String[]{"142","GMT+08:45", "AU" , context.getString(R.string.time_zone_142)});
        zones.add(new String[]{"143","GMT+09:00", "TP" , context.getString(R.string.time_zone_143)});
        zones.add(new String[]{"144","GMT+09:00", "ID" , context.getString(R.string.time_zone_144)});
        zones.add(new String[]{"145","GMT+09:00", "KP" , context.getString(R.string.time_zone_145)});
        zones.add(new String[]{"146","GMT+09:00", "KR" , context.getString(R.string.time_zone_146)});
        zones.add(new String[]{"147","GMT+09:00", "JP" , context.getString(R.string.time_zone_147)});
        zones.add(new String[]{"148","GMT+09:00", "PW" , context.getString(R.string.time_zone_148)});
        // The only row at GMT+09:30, so this offset always resolves to id 149.
        zones.add(new String[]{"149","GMT+09:30", "AU" , context.getString(R.string.time_zone_149)});
        zones.add(new String[]{"150","GMT+10:00", "RU" , context.getString(R.string.time_zone_150)});
        zones.add(new String[]{"151","GMT+10:00", "AU" , context.getString(R.string.time_zone_151)});
        zones.add(new String[]{"152","GMT+10:00", "PG" , context.getString(R.string.time_zone_152)});
        zones.add(new String[]{"153","GMT+11:00", "RU" , context.getString(R.string.time_zone_153)});
        zones.add(new String[]{"154","GMT+11:00", "SB" , context.getString(R.string.time_zone_154)});
        zones.add(new String[]{"155","GMT+12:00", "NZ" , context.getString(R.string.time_zone_155)});
        zones.add(new String[]{"156","GMT+12:00", "FJ" , context.getString(R.string.time_zone_156)});
        zones.add(new String[]{"157","GMT+12:00", "TV" , context.getString(R.string.time_zone_157)});
        zones.add(new String[]{"158","GMT+12:00", "NR" , context.getString(R.string.time_zone_158)});
        // Last and highest offset. Offsets beyond it, such as GMT+14:00, have no row and fall
        // through to the CN row.
        zones.add(new String[]{"159","GMT+13:00", "TO" , context.getString(R.string.time_zone_159)});
    }
}
