/*
 * Maps hyphenated locale codes such as en-GB to Android string and drawable resource ids, and
 * turns free-form locale strings into one of the supported codes. Six public static lists are
 * filled lazily by their getters, and initAll fills them all. The exact-match lookups call initAll
 * first, then find a code in one list and read the resource id at the same index in its partner
 * list: localeCodes pairs with localeNameIds, and shortLocaleCodes pairs with languageNameIds. The
 * flag lookups and both fuzzy methods use fixed if-chains instead of the lists. getCurrentLocale
 * reads the app's stored locale, swaps underscores for hyphens and passes the result through
 * normalizeLocale.
 */
package app.country;

import android.text.TextUtils;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

public class LocaleResources {
    /**
     * Full codes filled by getLocaleCodes, 100 entries. Position i must stay aligned with position
     * i of localeNameIds. normalizeLocale's fallback loop also depends on this order, because the
     * first entry whose language part matches wins.
     */
    public static ArrayList<String> localeCodes = new ArrayList<String>();
    /**
     * Thirty codes filled by getShortLocaleCodes, aligned by index with languageNameIds. Two
     * entries, zh-Hans and zh-Hant, carry a script rather than a country.
     */
    public static ArrayList<String> shortLocaleCodes = new ArrayList<String>();
    // id lists, filled on first use
    public static ArrayList<String> allIds = new ArrayList<String>();
    /**
     * Thirty values filled by getTopIds; each of them also occurs in allIds.
     */
    public static ArrayList<String> topIds = new ArrayList<String>();

    /**
     * Resource ids from getLocaleNameResIds. The entry at index i names the code at the same index
     * in localeCodes, so both lists must grow and be reordered together.
     */
    public static ArrayList<Integer> localeNameIds = new ArrayList<Integer>();
    /**
     * Resource ids from getLanguageNameResIds, aligned by index with shortLocaleCodes; the two
     * lists hold 30 entries each.
     */
    public static ArrayList<Integer> languageNameIds = new ArrayList<Integer>();


    /**
     * get language name of specific locale
     * @return string res id
     */
    public static int getLanguageNameRes(String localeCode){
        // Fills every list if it is empty, so shortLocaleCodes and languageNameIds are populated
        // before the lookup below reads them.
        initAll();
        // Fallback for any code not in shortLocaleCodes, including null and codes present only in
        // localeCodes. For example, "zh-CN" and "en-GB" both give the chinese string.
        int resId=R.string.chinese;
        // The match is exact and case-sensitive through String.equals, so "EN-US" misses and keeps
        // the fallback. Example: "ja-JP" sits at index 9, and index 9 of languageNameIds is
        // R.string.japanese.
        if (shortLocaleCodes.contains(localeCode)) {
            int index = shortLocaleCodes.indexOf(localeCode);
            // Reads the partner list at the same index, which relies on both lists holding the
            // same codes in the same order.
            resId = languageNameIds.get(index);
        }
        return resId;
    }

    /**
     * get resource drawable id of given locale
     * @param localeCode hyphen format
     */
    public static int getFlagResByLocale(String localeCode){
        // The comparisons ignore case, so "EN-us" matches the en-US branch. A null code throws
        // NullPointerException here because the method is called on it. The chain reads no list,
        // so it does not call initAll.
        if (localeCode.equalsIgnoreCase("zh-Hans")) {
            return R.drawable.zh;
        }
        // Every Chinese form tested here, both script forms and the three regional codes, shares
        // the zh drawable.
        if (localeCode.equalsIgnoreCase("zh-Hant")) {
            return R.drawable.zh;
        }
        if (localeCode.equalsIgnoreCase("zh-CN")) {
            return R.drawable.zh;
        }
        if (localeCode.equalsIgnoreCase("zh-HK")) {
            return R.drawable.zh;
        }
        if (localeCode.equalsIgnoreCase("zh-TW")) {
            return R.drawable.zh;
        }
        // en-US gets the us flag while en-GB gets en. getFlagResFuzzy, by contrast, returns en for
        // every English code.
        if (localeCode.equalsIgnoreCase("en-US")) {
            return R.drawable.us;
        }
        if (localeCode.equalsIgnoreCase("en-GB")) {
            return R.drawable.en;
        }
        if (localeCode.equalsIgnoreCase("en-IN")) {
            return R.drawable.in;
        }
        if (localeCode.equalsIgnoreCase("en-NZ")) {
            return R.drawable.nz;
        }
        if (localeCode.equalsIgnoreCase("en-AU")) {
            return R.drawable.au;
        }
        if (localeCode.equalsIgnoreCase("en-CA")) {
            return R.drawable.ca;
        }
        // en-HK maps to the zh drawable, the same one the Chinese codes use.
        if (localeCode.equalsIgnoreCase("en-HK")) {
            return R.drawable.zh;
        }
        if (localeCode.equalsIgnoreCase("en-PH")) {
            return R.drawable.ph;
        }
        if (localeCode.equalsIgnoreCase("en-SG")) {
            return R.drawable.sg;
        }
        if (localeCode.equalsIgnoreCase("en-ZA")) {
            return R.drawable.za;
        }
        if (localeCode.equalsIgnoreCase("en-IE")) {
            return R.drawable.ie;
        }
        if (localeCode.equalsIgnoreCase("en-KE")) {
            return R.drawable.ke;
        }
        if (localeCode.equalsIgnoreCase("en-NG")) {
            return R.drawable.ng;
        }
        if (localeCode.equalsIgnoreCase("en-TZ")) {
            return R.drawable.tz;
        }
        if (localeCode.equalsIgnoreCase("ru-RU")) {
            return R.drawable.ru;
        }
        if (localeCode.equalsIgnoreCase("de-DE")) {
            return R.drawable.de;
        }
        if (localeCode.equalsIgnoreCase("de-AT")) {
            return R.drawable.at;
        }
        if (localeCode.equalsIgnoreCase("de-CH")) {
            return R.drawable.ch;
        }
        // Several drawables are shared across languages: fr-CA and en-CA both give ca, fr-CH and
        // de-CH give ch, and es-US and en-US give us.
        if (localeCode.equalsIgnoreCase("fr-CA")) {
            return R.drawable.ca;
        }
        if (localeCode.equalsIgnoreCase("fr-FR")) {
            return R.drawable.fr;
        }
        if (localeCode.equalsIgnoreCase("fr-CH")) {
            return R.drawable.ch;
        }
        if (localeCode.equalsIgnoreCase("pt-BR")) {
            return R.drawable.br;
        }
        if (localeCode.equalsIgnoreCase("pt-PT")) {
            return R.drawable.pt;
        }
        if (localeCode.equalsIgnoreCase("it-IT")) {
            return R.drawable.it;
        }
        if (localeCode.equalsIgnoreCase("es-ES")) {
            return R.drawable.es;
        }
        if (localeCode.equalsIgnoreCase("es-MX")) {
            return R.drawable.mx;
        }
        if (localeCode.equalsIgnoreCase("es-AR")) {
            return R.drawable.ar;
        }
        if (localeCode.equalsIgnoreCase("es-PY")) {
            return R.drawable.py;
        }
        if (localeCode.equalsIgnoreCase("es-PA")) {
            return R.drawable.pa;
        }
        if (localeCode.equalsIgnoreCase("es-CO")) {
            return R.drawable.co;
        }
        if (localeCode.equalsIgnoreCase("es-CR")) {
            return R.drawable.cr;
        }
        if (localeCode.equalsIgnoreCase("es-US")) {
            return R.drawable.us;
        }
        if (localeCode.equalsIgnoreCase("es-PE")) {
            return R.drawable.pe;
        }
        if (localeCode.equalsIgnoreCase("es-VE")) {
            return R.drawable.ve;
        }
        if (localeCode.equalsIgnoreCase("es-UY")) {
            return R.drawable.uy;
        }
        if (localeCode.equalsIgnoreCase("es-CL")) {
            return R.drawable.cl;
        }
        if (localeCode.equalsIgnoreCase("es-BO")) {
            return R.drawable.bo;
        }
        if (localeCode.equalsIgnoreCase("es-CU")) {
            return R.drawable.cu;
        }
        if (localeCode.equalsIgnoreCase("es-DO")) {
            return R.drawable.doo;
        }
        if (localeCode.equalsIgnoreCase("es-EC")) {
            return R.drawable.ec;
        }
        if (localeCode.equalsIgnoreCase("es-SV")) {
            return R.drawable.sv;
        }
        if (localeCode.equalsIgnoreCase("es-HN")) {
            return R.drawable.hn;
        }
        if (localeCode.equalsIgnoreCase("es-NI")) {
            return R.drawable.ni;
        }
        if (localeCode.equalsIgnoreCase("ja-JP")) {
            return R.drawable.ja;
        }
        if (localeCode.equalsIgnoreCase("ko-KR")) {
            return R.drawable.ko;
        }
        if (localeCode.equalsIgnoreCase("ar-EG")) {
            return R.drawable.eg;
        }
        if (localeCode.equalsIgnoreCase("ar-DZ")) {
            return R.drawable.dz;
        }
        if (localeCode.equalsIgnoreCase("ar-QA")) {
            return R.drawable.qa;
        }
        if (localeCode.equalsIgnoreCase("ar-KW")) {
            return R.drawable.kw;
        }
        if (localeCode.equalsIgnoreCase("ar-MA")) {
            return R.drawable.ma;
        }
        if (localeCode.equalsIgnoreCase("ar-SA")) {
            return R.drawable.sa;
        }
        if (localeCode.equalsIgnoreCase("ar-TN")) {
            return R.drawable.tn;
        }
        if (localeCode.equalsIgnoreCase("ar-IQ")) {
            return R.drawable.iq;
        }
        if (localeCode.equalsIgnoreCase("ar-AE")) {
            return R.drawable.ae;
        }
        if (localeCode.equalsIgnoreCase("ar-BH")) {
            return R.drawable.bh;
        }
        if (localeCode.equalsIgnoreCase("ar-LY")) {
            return R.drawable.ly;
        }
        if (localeCode.equalsIgnoreCase("ar-OM")) {
            return R.drawable.om;
        }
        if (localeCode.equalsIgnoreCase("ar-SY")) {
            return R.drawable.sy;
        }
        if (localeCode.equalsIgnoreCase("ar-YE")) {
            return R.drawable.ye;
        }
        if (localeCode.equalsIgnoreCase("da-DK")) {
            return R.drawable.da;
        }
        if (localeCode.equalsIgnoreCase("fi-FI")) {
            return R.drawable.fi;
        }
        // hi-IN reuses the in drawable of en-IN.
        if (localeCode.equalsIgnoreCase("hi-IN")) {
            return R.drawable.in;
        }
        if (localeCode.equalsIgnoreCase("nb-NO")) {
            return R.drawable.no;
        }
        if (localeCode.equalsIgnoreCase("nl-NL")) {
            return R.drawable.nl;
        }
        if (localeCode.equalsIgnoreCase("pl-PL")) {
            return R.drawable.pl;
        }
        if (localeCode.equalsIgnoreCase("sv-SE")) {
            return R.drawable.se;
        }
        if (localeCode.equalsIgnoreCase("th-TH")) {
            return R.drawable.th;
        }
        if (localeCode.equalsIgnoreCase("vi-VN")) {
            return R.drawable.vi;
        }
        if (localeCode.equalsIgnoreCase("el-GR")) {
            return R.drawable.gr;
        }
        if (localeCode.equalsIgnoreCase("hu-HU")) {
            return R.drawable.hu;
        }
        // fil-PH reuses the ph drawable of en-PH.
        if (localeCode.equalsIgnoreCase("fil-PH")) {
            return R.drawable.ph;
        }
        if (localeCode.equalsIgnoreCase("cs-CZ")) {
            return R.drawable.cz;
        }
        if (localeCode.equalsIgnoreCase("ro-RO")) {
            return R.drawable.ro;
        }
        if (localeCode.equalsIgnoreCase("tr-TR")) {
            return R.drawable.tr;
        }
        if (localeCode.equalsIgnoreCase("fa-IR")) {
            return R.drawable.ir;
        }
        if (localeCode.equalsIgnoreCase("bg-BG")) {
            return R.drawable.bg;
        }
        if (localeCode.equalsIgnoreCase("id-ID")) {
            return R.drawable.id;
        }
        // uk-UA has a branch here but is in neither getLocaleCodes nor getShortLocaleCodes, so
        // normalizeLocale never returns it.
        if (localeCode.equalsIgnoreCase("uk-UA")) {
            return R.drawable.ua;
        }
        // ga-IE reuses the ie drawable of en-IE.
        if (localeCode.equalsIgnoreCase("ga-IE")) {
            return R.drawable.ie;
        }
        if (localeCode.equalsIgnoreCase("hy-AM")) {
            return R.drawable.am;
        }
        if (localeCode.equalsIgnoreCase("is-IS")) {
            return R.drawable.is;
        }
        if (localeCode.equalsIgnoreCase("ka-GE")) {
            return R.drawable.ge;
        }
        if (localeCode.equalsIgnoreCase("kk-KZ")) {
            return R.drawable.kz;
        }
        if (localeCode.equalsIgnoreCase("km-KH")) {
            return R.drawable.kh;
        }
        if (localeCode.equalsIgnoreCase("lo-LA")) {
            return R.drawable.la;
        }
        if (localeCode.equalsIgnoreCase("lt-LT")) {
            return R.drawable.lt;
        }
        if (localeCode.equalsIgnoreCase("lv-LV")) {
            return R.drawable.lv;
        }
        if (localeCode.equalsIgnoreCase("mn-MN")) {
            return R.drawable.mn;
        }
        if (localeCode.equalsIgnoreCase("ms-MY")) {
            return R.drawable.my;
        }
        if (localeCode.equalsIgnoreCase("mt-MT")) {
            return R.drawable.mt;
        }
        if (localeCode.equalsIgnoreCase("my-MM")) {
            return R.drawable.mm;
        }
        if (localeCode.equalsIgnoreCase("ne-NP")) {
            return R.drawable.np;
        }
        if (localeCode.equalsIgnoreCase("ps-AF")) {
            return R.drawable.af;
        }
        if (localeCode.equalsIgnoreCase("sk-SK")) {
            return R.drawable.sk;
        }
        if (localeCode.equalsIgnoreCase("sl-SI")) {
            return R.drawable.si;
        }
        if (localeCode.equalsIgnoreCase("so-SO")) {
            return R.drawable.so;
        }
        if (localeCode.equalsIgnoreCase("sq-AL")) {
            return R.drawable.al;
        }
        if (localeCode.equalsIgnoreCase("uz-UZ")) {
            // Anything unmatched, including an empty string, falls through to the zh drawable
            // below. Callers therefore cannot tell an unknown code from a Chinese one by this
            // result alone.
            return R.drawable.uz;
        }
        //return Chinese by default
        return R.drawable.zh;
    }

    /**
     * get locale name of specific locale
     * @return string res id
     */
    public static int getLocaleNameRes(String localeCode){
        // Fills the lists before the lookup. Without it, a call made before any getter had run
        // would find localeCodes empty and always return the fallback.
        initAll();
        // Fallback for codes outside localeCodes, such as the script forms "zh-Hans" and
        // "zh-Hant", or a null code.
        int resId=R.string.zh_CN;
        // Exact, case-sensitive match. Example: "en-GB" is at index 4, and index 4 of
        // localeNameIds is R.string.en_GB.
        if (localeCodes.contains(localeCode)) {
            int index = localeCodes.indexOf(localeCode);
            // Same index into the partner list; both hold 100 entries in matching order.
            resId = localeNameIds.get(index);
        }
        return resId;
    }

    /**
     * get language name of specific locale. fuzzy search
     * @param localeCode hyphen format
     */
    public static int getLanguageNameResFuzzy(String localeCode){
        // Lower-cases the whole string, then tests for substrings anywhere in it, not just in the
        // language prefix, so the order of the tests decides the result. A null code throws
        // NullPointerException here.
        String c=localeCode.toLowerCase();
        // Script and region tests come first. "zh-Hant-HK" contains "hant" and yields
        // traditional_chinese, while "zh-HK" reaches the next test and yields cantonese. Because
        // "hk" is tested before "en", "en-HK" also yields cantonese.
        if (c.indexOf("tw")>-1||c.indexOf("hant")>-1){
            return R.string.traditional_chinese;
        }else if(c.indexOf("hk")>-1){
            return R.string.cantonese;
        }else if(c.indexOf("zh")>-1||c.indexOf("cn")>-1||c.indexOf("hans")>-1){
            return R.string.chinese;
        }else if(c.indexOf("en")>-1){
            return R.string.english;
        }else if(c.indexOf("de")>-1){
            return R.string.german;
        }else if(c.indexOf("fr")>-1){
            return R.string.french;
        }else if(c.indexOf("ru")>-1){
            return R.string.russian;
        }else if(c.indexOf("es")>-1){
            return R.string.spanish;
        }else   if(c.indexOf("ar")>-1){
            return R.string.arabic;
        }else   if(c.indexOf("pt")>-1){
            return R.string.portuguese    ;
        }else   if(c.indexOf("it")>-1){
            return R.string.italian    ;
        }else   if(c.indexOf("ja")>-1){
            return R.string.japanese    ;
        }else   if(c.indexOf("ko")>-1){
            return R.string.korean    ;
        }else   if(c.indexOf("da")>-1){
            return R.string.danish    ;
        }else   if(c.indexOf("fil")>-1){
            return R.string.filipino;
        }else   if(c.indexOf("fi")>-1){
            return R.string.finnish    ;
        }else   if(c.indexOf("hi")>-1){
            return R.string.hindi    ;
        }else   if(c.indexOf("nb")>-1){
            return R.string.norwegian    ;
        }else   if(c.indexOf("nl")>-1){
            return R.string.dutch    ;
        }else   if(c.indexOf("pl")>-1){
            return R.string.polish    ;
        }else   if(c.indexOf("sv")>-1){
            return R.string.swedish    ;
        }else   if(c.indexOf("th")>-1){
            return R.string.thai    ;
        }else   if(c.indexOf("vi")>-1){
            return R.string.vietnamese    ;
        }else   if(c.indexOf("el")>-1){
            return R.string.greek    ;
        }else   if(c.indexOf("hu")>-1){
            return R.string.hungarian    ;
        }else   if(c.indexOf("cs")>-1){
            return R.string.czech    ;
        }else   if(c.indexOf("ro")>-1){
            return R.string.romanian    ;
        }else   if(c.indexOf("tr")>-1){
            return R.string.turkish    ;
        }else   if(c.indexOf("fa")>-1){
            return R.string.persian    ;
        }else   if(c.indexOf("bg")>-1){
            return R.string.bulgarian    ;
        }else   if(c.indexOf("id")>-1){
            return R.string.indonesian    ;
        }else   if(c.indexOf("uk")>-1){
            return R.string.ukrainian    ;
        }else   if(c.indexOf("ga")>-1){
            return R.string.irish    ;
        }else   if(c.indexOf("hy")>-1){
            return R.string.armenian    ;
        }else   if(c.indexOf("is")>-1){
            return R.string.icelandic    ;
        }else   if(c.indexOf("ka")>-1){
            return R.string.georgian    ;
        }else   if(c.indexOf("kk")>-1){
            return R.string.kazakh    ;
        }else   if(c.indexOf("km")>-1){
            return R.string.khmer    ;
        }else   if(c.indexOf("lo")>-1){
            return R.string.laotian    ;
        }else   if(c.indexOf("lt")>-1){
            return R.string.lithuanian    ;
        }else   if(c.indexOf("lv")>-1){
            return R.string.latvian    ;
        }else   if(c.indexOf("mn")>-1){
            return R.string.mongolian    ;
        }else   if(c.indexOf("ms")>-1){
            // "ms" precedes "my", so "ms-MY" yields malay even though it also contains "my".
            return R.string.malay    ;
        }else   if(c.indexOf("mt")>-1){
            return R.string.maltese    ;
        }else   if(c.indexOf("my")>-1){
            return R.string.burmese    ;
        }else   if(c.indexOf("ne")>-1){
            return R.string.nepali;
        }else   if(c.indexOf("ps")>-1){
            return R.string.pashto    ;
        }else   if(c.indexOf("sk")>-1){
            return R.string.slovak    ;
        }else   if(c.indexOf("sl")>-1){
            return R.string.slovenian    ;
        }else   if(c.indexOf("so")>-1){
            return R.string.somali    ;
        }else   if(c.indexOf("sq")>-1){
            return R.string.albanian;
        }else   if(c.indexOf("uz")>-1){
            return R.string.uzbek    ;
        }else {
            // Zero means no language matched, e.g. for "xx-yy". Zero is not a valid Android
            // resource id, so callers must check for it before using the result.
            return 0;
        }
    }

    /**
     * get resource drawable id of given locale. fuzzy search
     * @param localeCode hyphen format
     */
    public static int getFlagResFuzzy(String localeCode){
        // Runs nearly the same substring chain as getLanguageNameResFuzzy, except that "uk" is
        // tested before "id" here but after it there. A null code throws NullPointerException.
        String c=localeCode.toLowerCase();
        // The first three branches all return zh, so the split between traditional, Cantonese and
        // simplified makes no difference to the flag.
        if (c.indexOf("tw")>-1||c.indexOf("hant")>-1) {
            return R.drawable.zh;
        }else if(c.indexOf("hk")>-1) {
            return R.drawable.zh;
        }else  if(c.indexOf("zh")>-1||c.indexOf("hans")>-1||c.indexOf("cn")>-1) {
            return R.drawable.zh;
        }else  if(c.indexOf("en")>-1) {
            // Any English code gets the en drawable regardless of region, unlike
            // getFlagResByLocale, which gives en-US the us flag. Because "hk" is tested earlier,
            // "en-HK" gets zh.
            return R.drawable.en;
        }else  if(c.indexOf("de")>-1) {
            return R.drawable.de;
        }else  if(c.indexOf("fr")>-1) {
            return R.drawable.fr;
        }else  if(c.indexOf("ru")>-1) {
            return R.drawable.ru;
        }else  if(c.indexOf("es")>-1) {
            return R.drawable.es;
        }else  if(c.indexOf("ar")>-1) {
            // Every Arabic code gets sa, the flag of ar-SA, whatever its region. Because "es"
            // comes first, "es-AR" gets es rather than sa.
            return R.drawable.sa;
        }else  if(c.indexOf("pt")>-1) {
            return R.drawable.pt;
        }else  if(c.indexOf("it")>-1) {
            return R.drawable.it;
        }else  if(c.indexOf("ja")>-1) {
            return R.drawable.ja;
        }else  if(c.indexOf("ko")>-1) {
            return R.drawable.ko;
        }else  if(c.indexOf("da")>-1) {
            return R.drawable.da;
        }else  if(c.indexOf("fil")>-1) {
            // "fil" is tested before "fi", as in the language chain, so "fil-PH" gets ph rather
            // than fi.
            return R.drawable.ph;
        }else  if(c.indexOf("fi")>-1) {
            return R.drawable.fi;
        }else  if(c.indexOf("hi")>-1) {
            return R.drawable.in;
        }else  if(c.indexOf("nb")>-1) {
            return R.drawable.no;
        }else  if(c.indexOf("nl")>-1) {
            return R.drawable.nl;
        }else  if(c.indexOf("pl")>-1) {
            return R.drawable.pl;
        }else  if(c.indexOf("sv")>-1) {
            return R.drawable.se;
        }else  if(c.indexOf("th")>-1) {
            return R.drawable.th;
        }else  if(c.indexOf("vi")>-1) {
            return R.drawable.vi;
        }else  if(c.indexOf("el")>-1) {
            return R.drawable.gr;
        }else  if(c.indexOf("hu")>-1) {
            return R.drawable.hu;
        }else  if(c.indexOf("cs")>-1) {
            return R.drawable.cz;
        }else  if(c.indexOf("ro")>-1) {
            return R.drawable.ro;
        }else  if(c.indexOf("tr")>-1) {
            return R.drawable.tr;
        }else  if(c.indexOf("fa")>-1) {
            return R.drawable.ir;
        }else  if(c.indexOf("bg")>-1) {
            return R.drawable.bg;
        }else  if(c.indexOf("uk")>-1) {
            return R.drawable.ua;
        }else  if(c.indexOf("id")>-1) {
            return R.drawable.id;
        }else  if(c.indexOf("ga")>-1) {
            return R.drawable.ie;
        }else  if(c.indexOf("hy")>-1) {
            return R.drawable.am;
        }else  if(c.indexOf("is")>-1) {
            return R.drawable.is;
        }else  if(c.indexOf("ka")>-1) {
            return R.drawable.ge;
        }else  if(c.indexOf("kk")>-1) {
            return R.drawable.kz;
        }else  if(c.indexOf("km")>-1) {
            return R.drawable.kh;
        }else  if(c.indexOf("lo")>-1) {
            return R.drawable.la;
        }else  if(c.indexOf("lt")>-1) {
            return R.drawable.lt;
        }else  if(c.indexOf("lv")>-1) {
            return R.drawable.lv;
        }else  if(c.indexOf("mn")>-1) {
            return R.drawable.mn;
        }else  if(c.indexOf("ms")>-1) {
            return R.drawable.my;
        }else  if(c.indexOf("mt")>-1) {
            return R.drawable.mt;
        }else  if(c.indexOf("my")>-1) {
            return R.drawable.mm;
        }else  if(c.indexOf("ne")>-1) {
            return R.drawable.np;
        }else  if(c.indexOf("ps")>-1) {
            return R.drawable.af;
        }else  if(c.indexOf("sk")>-1) {
            return R.drawable.sk;
        }else  if(c.indexOf("sl")>-1) {
            return R.drawable.si;
        }else  if(c.indexOf("so")>-1) {
            return R.drawable.so;
        }else  if(c.indexOf("sq")>-1) {
            return R.drawable.al;
        }else  if(c.indexOf("uz")>-1) {
            return R.drawable.uz;
        }else{
            // Zero signals no match, unlike getFlagResByLocale, which falls back to zh.
            return 0;
        }
    }

    /**
     * normalize locale to a supported locale code, like zh-CN
     */
    public static String normalizeLocale(String locale){
        // Fills localeCodes, which both the exact-match test and the fallback loop read.
        initAll();
        // Default for null, empty and unmatched input.
        String newlocale="zh-CN";
        // TextUtils.isEmpty is true for both null and "", so neither reaches the string calls
        // below.
        if(!TextUtils.isEmpty(locale)){
            // if matched full locale code, return directly
            if (localeCodes.contains(locale)) {
                // The exact match is case-sensitive, so "en-GB" returns unchanged, but "EN-GB"
                // goes on to the substring tests.
                return locale;
            }

            // These substring tests are case-sensitive and look anywhere in the string, ignoring
            // the region. "fr-BE" and "fr_CA" both become "fr-FR", and any string containing "pt"
            // becomes "pt-PT".
            if(locale.indexOf("fr")>=0){
                return "fr-FR";
            }
            if(locale.indexOf("pt")>=0){
                return "pt-PT";
            }
            // Any string containing "yueyu" maps to the Hong Kong code.
            if(locale.indexOf("yueyu")>=0){
                return "zh-HK";
            }if(locale.equalsIgnoreCase("zh-Hant-HK")){
                return "zh-HK";
            }else if(locale.equalsIgnoreCase("zh-cmn-Hant")||locale.equalsIgnoreCase("zh-Hant-TW")||locale.equalsIgnoreCase("zh-Hant")){
                return "zh-TW";
            }else if(locale.equalsIgnoreCase("zh-cmn-Hans")||locale.equalsIgnoreCase("zh-Hans")){
                return "zh-CN";
            }else if(locale.indexOf("de")>=0){
                return "de-DE";
            }else if(locale.indexOf("es")>=0){
                return "es-ES";
            }else if(locale.indexOf("ar")>=0){
                return "ar-SA";
            }

            // Fallback loop: returns the first code in localeCodes whose language part, the text
            // before the first hyphen, occurs anywhere in the input. Example: "ja" passes every
            // test above, the loop skips the zh and en entries, and "ja-JP" is returned. Plain
            // "en" returns "en-US" because it precedes the other English codes.
            final int size=localeCodes.size();
            for(int i=0;i<size;i++){
                String code=localeCodes.get(i);
                // Every listed code has a hyphen, so the split yields at least two parts and
                // codearry[0] always exists.
                String[] codearry=code.split("-");
                // Case-sensitive like the tests above. "EN-US" contains no lower-case language
                // part, so it ends with "zh-CN".
                if(locale.indexOf(codearry[0])>=0){
                    return code;
                }
            }
            // Reached only when no language part from localeCodes occurs in the input.
            return newlocale;
        }else{
            return newlocale;
        }
    }

    /**
     * Lazy fill guarded by emptiness: the first call adds 30 values, and later calls return the
     * same list object. The caller receives the shared static list itself, so changes made through
     * it affect every later call.
     */
    public static ArrayList<String> getTopIds() {
        if (topIds.size() > 0) {
            return topIds;
        }
        // The values are stored as strings and kept in insertion order.
        topIds.add("190");
        topIds.add("208");
        topIds.add("131");
        topIds.add("207");
        topIds.add("29");
        topIds.add("69");
        topIds.add("153");
        topIds.add("205");
        topIds.add("191");
        topIds.add("154");
        topIds.add("87");
        topIds.add("163");
        topIds.add("28");
        topIds.add("73");
        topIds.add("180");
        topIds.add("150");
        topIds.add("88");
        topIds.add("19");
        topIds.add("155");
        topIds.add("179");
        topIds.add("185");
        topIds.add("193");
        topIds.add("197");
        topIds.add("71");
        topIds.add("55");
        topIds.add("120");
        topIds.add("140");
        topIds.add("203");
        topIds.add("41");
        topIds.add("181");
        return topIds;
    }

    /**
     * Same lazy pattern. These 30 codes must stay in the same order as languageNameIds, since
     * getLanguageNameRes pairs them by index.
     */
    public static ArrayList<String> getShortLocaleCodes(){
        if(shortLocaleCodes.size()>0){
            return shortLocaleCodes;
        }
        // Apart from zh-Hans and zh-Hant, every code here also appears in getLocaleCodes.
        shortLocaleCodes.add("zh-Hans");
        shortLocaleCodes.add("zh-Hant");
        shortLocaleCodes.add("en-US");
        shortLocaleCodes.add("ru-RU");
        shortLocaleCodes.add("de-DE");
        shortLocaleCodes.add("fr-FR");
        shortLocaleCodes.add("pt-PT");
        shortLocaleCodes.add("it-IT");
        shortLocaleCodes.add("es-ES");
        shortLocaleCodes.add("ja-JP");
        shortLocaleCodes.add("ko-KR");
        shortLocaleCodes.add("ar-SA");
        shortLocaleCodes.add("da-DK");
        shortLocaleCodes.add("fi-FI");
        shortLocaleCodes.add("hi-IN");
        shortLocaleCodes.add("nb-NO");
        shortLocaleCodes.add("nl-NL");
        shortLocaleCodes.add("pl-PL");
        shortLocaleCodes.add("sv-SE");
        shortLocaleCodes.add("th-TH");
        shortLocaleCodes.add("vi-VN");
        shortLocaleCodes.add("el-GR");
        shortLocaleCodes.add("hu-HU");
        shortLocaleCodes.add("fil-PH");
        shortLocaleCodes.add("cs-CZ");
        shortLocaleCodes.add("ro-RO");
        shortLocaleCodes.add("tr-TR");
        shortLocaleCodes.add("fa-IR");
        shortLocaleCodes.add("bg-BG");
        shortLocaleCodes.add("id-ID");
        return shortLocaleCodes;
    }

    /**
     * One language name per entry of getShortLocaleCodes, in the same order. Adding a code there
     * needs a matching name here at the same position.
     */
    public static ArrayList<Integer> getLanguageNameResIds() {
        if (languageNameIds.size() > 0) {
            return languageNameIds;
        }
        languageNameIds.add(R.string.chinese);
        languageNameIds.add(R.string.traditional_chinese);
        languageNameIds.add(R.string.english);
        languageNameIds.add(R.string.russian);
        languageNameIds.add(R.string.german);
        languageNameIds.add(R.string.french);
        languageNameIds.add(R.string.portuguese);
        languageNameIds.add(R.string.italian);
        languageNameIds.add(R.string.spanish);
        languageNameIds.add(R.string.japanese);
        languageNameIds.add(R.string.korean);
        languageNameIds.add(R.string.arabic);
        languageNameIds.add(R.string.danish);
        languageNameIds.add(R.string.finnish);
        languageNameIds.add(R.string.hindi);
        languageNameIds.add(R.string.norwegian);
        languageNameIds.add(R.string.dutch);
        languageNameIds.add(R.string.polish);
        languageNameIds.add(R.string.swedish);
        languageNameIds.add(R.string.thai);
        languageNameIds.add(R.string.vietnamese);
        languageNameIds.add(R.string.greek);
        languageNameIds.add(R.string.hungarian);
        languageNameIds.add(R.string.filipino);
        languageNameIds.add(R.string.czech);
        languageNameIds.add(R.string.romanian);
        languageNameIds.add(R.string.turkish);
        languageNameIds.add(R.string.persian);
        languageNameIds.add(R.string.bulgarian);
        languageNameIds.add(R.string.indonesian);
        return languageNameIds;
    }

    /**
     * Lazy fill of 100 values. Unlike topIds, entries repeat: "190" sits at positions 0 and 2, and
     * "208" at 1 and 9. indexOf therefore finds only the first, and the size is not a count of
     * distinct values.
     */
    public static ArrayList<String> getAllIds() {
        if (allIds.size() > 0) {
            return allIds;
        }
        allIds.add("190");
        allIds.add("208");
        allIds.add("190");
        allIds.add("131");
        allIds.add("183");
        allIds.add("180");
        allIds.add("196");
        allIds.add("32");
        allIds.add("51");
        allIds.add("208");
        allIds.add("71");
        allIds.add("195");
        allIds.add("99");
        allIds.add("4");
        allIds.add("108");
        allIds.add("104");
        allIds.add("135");
        allIds.add("207");
        allIds.add("29");
        allIds.add("31");
        allIds.add("156");
        allIds.add("51");
        allIds.add("69");
        allIds.add("156");
        allIds.add("43");
        allIds.add("153");
        allIds.add("205");
        allIds.add("191");
        allIds.add("97");
        allIds.add("11");
        allIds.add("38");
        allIds.add("42");
        allIds.add("78");
        allIds.add("79");
        allIds.add("131");
        allIds.add("90");
        allIds.add("144");
        allIds.add("148");
        allIds.add("188");
        allIds.add("21");
        allIds.add("82");
        allIds.add("65");
        allIds.add("67");
        allIds.add("157");
        allIds.add("89");
        allIds.add("102");
        allIds.add("154");
        allIds.add("87");
        allIds.add("6");
        allIds.add("9");
        allIds.add("58");
        allIds.add("106");
        allIds.add("94");
        allIds.add("163");
        allIds.add("138");
        allIds.add("202");
        allIds.add("13");
        allIds.add("40");
        allIds.add("115");
        allIds.add("14");
        allIds.add("198");
        allIds.add("201");
        allIds.add("28");
        allIds.add("73");
        allIds.add("180");
        allIds.add("150");
        allIds.add("88");
        allIds.add("19");
        allIds.add("155");
        allIds.add("179");
        allIds.add("185");
        allIds.add("193");
        allIds.add("197");
        allIds.add("71");
        allIds.add("55");
        allIds.add("120");
        allIds.add("140");
        allIds.add("203");
        allIds.add("41");
        allIds.add("181");
        allIds.add("4");
        allIds.add("200");
        allIds.add("18");
        allIds.add("81");
        allIds.add("85");
        allIds.add("54");
        allIds.add("111");
        allIds.add("113");
        allIds.add("109");
        allIds.add("133");
        allIds.add("125");
        allIds.add("123");
        allIds.add("92");
        allIds.add("101");
        allIds.add("10");
        allIds.add("170");
        allIds.add("171");
        allIds.add("176");
        allIds.add("8");
        allIds.add("149");
        return allIds;
    }

    /**
     * get supported locale codes, with country code
     */
    public static ArrayList<String> getLocaleCodes() {
        // Lazy fill of the 100 supported codes. Returns the shared list, whose order matters to
        // normalizeLocale and to the index pairing with getLocaleNameResIds.
        if (localeCodes.size() > 0) {
            return localeCodes;
        }
        // The first entry of each language is what normalizeLocale's loop returns for that
        // language, e.g. zh-CN or en-US. Inputs containing fr, pt, de, es or ar return before the
        // loop, so fr-CA and pt-BR coming first here has no effect there.
        localeCodes.add("zh-CN");
        localeCodes.add("zh-HK");
        localeCodes.add("zh-TW");
        localeCodes.add("en-US");
        localeCodes.add("en-GB");
        localeCodes.add("en-IN");
        localeCodes.add("en-NZ");
        localeCodes.add("en-AU");
        localeCodes.add("en-CA");
        localeCodes.add("en-HK");
        localeCodes.add("en-PH");
        localeCodes.add("en-SG");
        localeCodes.add("en-ZA");
        localeCodes.add("en-IE");
        localeCodes.add("en-KE");
        localeCodes.add("en-NG");
        localeCodes.add("en-TZ");
        localeCodes.add("ru-RU");
        localeCodes.add("de-DE");
        localeCodes.add("de-AT");
        localeCodes.add("de-CH");
        localeCodes.add("fr-CA");
        localeCodes.add("fr-FR");
        localeCodes.add("fr-CH");
        localeCodes.add("pt-BR");
        localeCodes.add("pt-PT");
        localeCodes.add("it-IT");
        localeCodes.add("es-ES");
        localeCodes.add("es-MX");
        localeCodes.add("es-AR");
        localeCodes.add("es-PY");
        localeCodes.add("es-PA");
        localeCodes.add("es-CO");
        localeCodes.add("es-CR");
        localeCodes.add("es-US");
        localeCodes.add("es-PE");
        localeCodes.add("es-VE");
        localeCodes.add("es-UY");
        localeCodes.add("es-CL");
        localeCodes.add("es-BO");
        localeCodes.add("es-CU");
        localeCodes.add("es-DO");
        localeCodes.add("es-EC");
        localeCodes.add("es-SV");
        localeCodes.add("es-HN");
        localeCodes.add("es-NI");
        localeCodes.add("ja-JP");
        localeCodes.add("ko-KR");
        localeCodes.add("ar-EG");
        localeCodes.add("ar-DZ");
        localeCodes.add("ar-QA");
        localeCodes.add("ar-KW");
        localeCodes.add("ar-MA");
        localeCodes.add("ar-SA");
        localeCodes.add("ar-TN");
        localeCodes.add("ar-IQ");
        localeCodes.add("ar-AE");
        localeCodes.add("ar-BH");
        localeCodes.add("ar-LY");
        localeCodes.add("ar-OM");
        localeCodes.add("ar-SY");
        localeCodes.add("ar-YE");
        localeCodes.add("da-DK");
        localeCodes.add("fi-FI");
        localeCodes.add("hi-IN");
        localeCodes.add("nb-NO");
        localeCodes.add("nl-NL");
        localeCodes.add("pl-PL");
        localeCodes.add("sv-SE");
        localeCodes.add("th-TH");
        localeCodes.add("vi-VN");
        localeCodes.add("el-GR");
        localeCodes.add("hu-HU");
        localeCodes.add("fil-PH");
        localeCodes.add("cs-CZ");
        localeCodes.add("ro-RO");
        localeCodes.add("tr-TR");
        localeCodes.add("fa-IR");
        localeCodes.add("bg-BG");
        localeCodes.add("id-ID");
        localeCodes.add("ga-IE");
        localeCodes.add("hy-AM");
        localeCodes.add("is-IS");
        localeCodes.add("ka-GE");
        localeCodes.add("kk-KZ");
        localeCodes.add("km-KH");
        localeCodes.add("lo-LA");
        localeCodes.add("lt-LT");
        localeCodes.add("lv-LV");
        localeCodes.add("mn-MN");
        localeCodes.add("ms-MY");
        localeCodes.add("mt-MT");
        localeCodes.add("my-MM");
        localeCodes.add("ne-NP");
        localeCodes.add("ps-AF");
        localeCodes.add("sk-SK");
        localeCodes.add("sl-SI");
        localeCodes.add("so-SO");
        localeCodes.add("sq-AL");
        localeCodes.add("uz-UZ");

        return localeCodes;

    }

    /**
     * Names paired by index with getLocaleCodes. Each resource name spells its code with an
     * underscore (zh_CN for zh-CN), so the two lists can be checked line by line against each
     * other.
     */
    public static ArrayList<Integer> getLocaleNameResIds() {
        if (localeNameIds.size() > 0) {
            return localeNameIds;
        }
        localeNameIds.add(R.string.zh_CN);
        localeNameIds.add(R.string.zh_HK);
        localeNameIds.add(R.string.zh_TW);
        localeNameIds.add(R.string.en_US);
        localeNameIds.add(R.string.en_GB);
        localeNameIds.add(R.string.en_IN);
        localeNameIds.add(R.string.en_NZ);
        localeNameIds.add(R.string.en_AU);
        localeNameIds.add(R.string.en_CA);
        localeNameIds.add(R.string.en_HK);
        localeNameIds.add(R.string.en_PH);
        localeNameIds.add(R.string.en_SG);
        localeNameIds.add(R.string.en_ZA);
        localeNameIds.add(R.string.en_IE);
        localeNameIds.add(R.string.en_KE);
        localeNameIds.add(R.string.en_NG);
        localeNameIds.add(R.string.en_TZ);
        localeNameIds.add(R.string.ru_RU);
        localeNameIds.add(R.string.de_DE);
        localeNameIds.add(R.string.de_AT);
        localeNameIds.add(R.string.de_CH);
        localeNameIds.add(R.string.fr_CA);
        localeNameIds.add(R.string.fr_FR);
        localeNameIds.add(R.string.fr_CH);
        localeNameIds.add(R.string.pt_BR);
        localeNameIds.add(R.string.pt_PT);
        localeNameIds.add(R.string.it_IT);
        localeNameIds.add(R.string.es_ES);
        localeNameIds.add(R.string.es_MX);
        localeNameIds.add(R.string.es_AR);
        localeNameIds.add(R.string.es_PY);
        localeNameIds.add(R.string.es_PA);
        localeNameIds.add(R.string.es_CO);
        localeNameIds.add(R.string.es_CR);
        localeNameIds.add(R.string.es_US);
        localeNameIds.add(R.string.es_PE);
        localeNameIds.add(R.string.es_VE);
        localeNameIds.add(R.string.es_UY);
        localeNameIds.add(R.string.es_CL);
        localeNameIds.add(R.string.es_BO);
        localeNameIds.add(R.string.es_CU);
        localeNameIds.add(R.string.es_DO);
        localeNameIds.add(R.string.es_EC);
        localeNameIds.add(R.string.es_SV);
        localeNameIds.add(R.string.es_HN);
        localeNameIds.add(R.string.es_NI);
        localeNameIds.add(R.string.ja_JP);
        localeNameIds.add(R.string.ko_KR);
        localeNameIds.add(R.string.ar_EG);
        localeNameIds.add(R.string.ar_DZ);
        localeNameIds.add(R.string.ar_QA);
        localeNameIds.add(R.string.ar_KW);
        localeNameIds.add(R.string.ar_MA);
        localeNameIds.add(R.string.ar_SA);
        localeNameIds.add(R.string.ar_TN);
        localeNameIds.add(R.string.ar_IQ);
        localeNameIds.add(R.string.ar_AE);
        localeNameIds.add(R.string.ar_BH);
        localeNameIds.add(R.string.ar_LY);
        localeNameIds.add(R.string.ar_OM);
        localeNameIds.add(R.string.ar_SY);
        localeNameIds.add(R.string.ar_YE);
        localeNameIds.add(R.string.da_DK);
        localeNameIds.add(R.string.fi_FI);
        localeNameIds.add(R.string.hi_IN);
        localeNameIds.add(R.string.nb_NO);
        localeNameIds.add(R.string.nl_NL);
        localeNameIds.add(R.string.pl_PL);
        localeNameIds.add(R.string.sv_SE);
        localeNameIds.add(R.string.th_TH);
        localeNameIds.add(R.string.vi_VN);
        localeNameIds.add(R.string.el_GR);
        localeNameIds.add(R.string.hu_HU);
        localeNameIds.add(R.string.fil_PH);
        localeNameIds.add(R.string.cs_CZ);
        localeNameIds.add(R.string.ro_RO);
        localeNameIds.add(R.string.tr_TR);
        localeNameIds.add(R.string.fa_IR);
        localeNameIds.add(R.string.bg_BG);
        localeNameIds.add(R.string.id_ID);
        localeNameIds.add(R.string.ga_IE);
        localeNameIds.add(R.string.hy_AM);
        localeNameIds.add(R.string.is_IS);
        localeNameIds.add(R.string.ka_GE);
        localeNameIds.add(R.string.kk_KZ);
        localeNameIds.add(R.string.km_KH);
        localeNameIds.add(R.string.lo_LA);
        localeNameIds.add(R.string.lt_LT);
        localeNameIds.add(R.string.lv_LV);
        localeNameIds.add(R.string.mn_MN);
        localeNameIds.add(R.string.ms_MY);
        localeNameIds.add(R.string.mt_MT);
        localeNameIds.add(R.string.my_MM);
        localeNameIds.add(R.string.ne_NP);
        localeNameIds.add(R.string.ps_AF);
        localeNameIds.add(R.string.sk_SK);
        localeNameIds.add(R.string.sl_SI);
        localeNameIds.add(R.string.so_SO);
        localeNameIds.add(R.string.sq_AL);
        localeNameIds.add(R.string.uz_UZ);
        return localeNameIds;

    }

    /**
     * get current locale in format like zh-CN
     */
    public static String getCurrentLocale() {
        String sweetLocale = APP.getInstance().getLocale();
        // Null or empty values skip the replace and reach normalizeLocale unchanged, which turns
        // them into "zh-CN".
        if (!TextUtils.isEmpty(sweetLocale)) {
            // convert from zh_CN to zh-CN
            sweetLocale = sweetLocale.replace("_", "-");
        }
        // Example: a stored "en_GB" becomes "en-GB", an exact match that is returned as is, while
        // "pt_BR" becomes "pt-BR", also an exact match.
        return normalizeLocale(sweetLocale);

    }
    /**
     * fill all lists if they are empty
     */
    public static void initAll(){
        // Each getter fills only its own list and none reads another, so the call order here is
        // free. Repeat calls cost only six size checks.
        getLocaleNameResIds();
        getLocaleCodes();
        getAllIds();
        getLanguageNameResIds();
        getShortLocaleCodes();
        getTopIds();
    }
}
