package app.country2;

import android.content.Context;

import app.country.Country;
import app.country.CountryCodeResolver;
import app.country.LocaleResources;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The countries of R.array.country_list ("id|ISO|dial code"), their names in the device language,
 * the one this device is in, and their flag files (named by country id, as ApiUrls.getFlagUrl
 * takes them); and the spoken languages of LocaleResources (locale codes such as "zh-CN", as profiles
 * store them in say_language) with their flag ids and names.
 */
public class LanguageNames {
    private static ArrayList<Country> countries;
    private static HashMap<String, String> displayNames;
    private static HashMap<String, String> localeNames;
    private static HashMap<String, String> codeNames;
    private static HashMap<String, String> languageNames;

    public static synchronized ArrayList<Country> getCountries(Context context) {
        if (countries == null) {
            ArrayList<Country> list = new ArrayList<>();
            for (String row : context.getResources().getStringArray(R.array.country_list)) {
                String[] parts = row.split("\\|");
                Country country = new Country();
                country.id = parts[0];
                country.iso = parts[1];
                country.code = parts[2];
                country.name = new Locale("", country.iso).getDisplayCountry();
                list.add(country);
            }
            countries = list;
        }
        return countries;
    }

    /**
     * The country of the SIM, the network or the locale (CountryCodeResolver), or null when the
     * list does not hold it.
     */
    public static Country detectCountry(Context context) {
        String iso = CountryCodeResolver.getInstance(context).getCountryCode();
        for (Country country : getCountries(context)) {
            if (country.iso.equalsIgnoreCase(iso)) {
                Country found = new Country();
                found.id = country.id;
                found.name = country.name;
                found.code = country.code;
                found.iso = country.iso;
                return found;
            }
        }
        return null;
    }

    /**
     * Country id to flag file name.
     */
    public static synchronized Map<String, String> getDisplayNames() {
        if (displayNames == null) {
            HashMap<String, String> names = new HashMap<>();
            for (Country country : getCountries(APP.getInstance())) {
                names.put(country.id, country.id);
            }
            displayNames = names;
        }
        return displayNames;
    }

    /**
     * Stored language code to its locale code (the codes are stored as LocaleResources writes them).
     */
    public static synchronized Map<String, String> getLocaleNames() {
        if (localeNames == null) {
            HashMap<String, String> names = new HashMap<>();
            for (String code : LocaleResources.getLocaleCodes()) {
                names.put(code, code);
            }
            localeNames = names;
        }
        return localeNames;
    }

    /**
     * Locale code to the id of its flag (LocaleResources.getAllIds, same order as the codes).
     */
    public static synchronized Map<String, String> getCodeNames() {
        if (codeNames == null) {
            HashMap<String, String> names = new HashMap<>();
            ArrayList<String> codes = LocaleResources.getLocaleCodes();
            ArrayList<String> ids = LocaleResources.getAllIds();
            for (int i = 0; i < codes.size() && i < ids.size(); i++) {
                names.put(codes.get(i), ids.get(i));
            }
            codeNames = names;
        }
        return codeNames;
    }

    /**
     * Locale code to the language's name (LocaleResources.getLocaleNameResIds, same order).
     */
    public static synchronized Map<String, String> getLanguageNames() {
        if (languageNames == null) {
            HashMap<String, String> names = new HashMap<>();
            ArrayList<String> codes = LocaleResources.getLocaleCodes();
            ArrayList<Integer> resIds = LocaleResources.getLocaleNameResIds();
            for (int i = 0; i < codes.size() && i < resIds.size(); i++) {
                names.put(codes.get(i), APP.getInstance().getString(resIds.get(i)));
            }
            languageNames = names;
        }
        return languageNames;
    }
}
