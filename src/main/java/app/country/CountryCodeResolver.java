/*
 * Works out a country code for the device by trying sources in order: the SIM country, then the
 * network country on GSM phones, then the default locale's country, then the fixed "CN". The
 * result is returned upper-cased. getInstance gives a shared instance, and the four-argument
 * constructor lets the telephony, location and locale sources be passed in.
 */
package app.country;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class CountryCodeResolver {
    public final String defaultCountry = "CN";
	public static CountryCodeResolver instance;
	
	public final TelephonyManager telephonyManager;
    public final LocationManager locationManager;
    public final LocaleProvider localeProvider;
    
    /**
     * Creates the shared instance lazily from the first context passed in; later calls return it
     * and ignore their context argument.
     */
    public static CountryCodeResolver getInstance(Context context) {
    	if (instance == null) {
    		instance = new CountryCodeResolver(context);
    	}
    	return instance;
    }
    
    public CountryCodeResolver(Context context) {
        this(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE),
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), new LocaleProvider());
    }

    public CountryCodeResolver(Context context, TelephonyManager telephonyManager,
                               LocationManager locationManager, LocaleProvider localeProvider) {
        this.telephonyManager = telephonyManager;
        this.locationManager = locationManager;
        this.localeProvider = localeProvider;
    }

    /**
     * Example: an empty SIM value on a CDMA phone with locale en_US gives "US". If the locale has
     * no country, getCountry returns "" and the result is "CN".
     */
    public String getCountryCode() {
        String countryCode = getSimCountry();
        // On GSM phones the network value is used only when the SIM value is empty. The empty
        // check below then falls back to the locale.
        if (TextUtils.isEmpty(countryCode) && isGsmPhone()) {
            countryCode = getNetworkCountry();
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = getLocaleCountry();
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = defaultCountry;
        }
        // Upper-casing with Locale.US keeps the result independent of the device language's case
        // rules, so "us" from any source becomes "US".
        return countryCode.toUpperCase(Locale.US);
    }
    
    public final String getLocaleCountry() {
        String countryCode;
        Locale locale = localeProvider.getLocale();
        // A null locale from the provider yields null, which getCountryCode treats the same as an
        // empty value.
        countryCode = locale != null ? locale.getCountry() : null;
        return countryCode;
    }

    public final String getNetworkCountry() {
        return telephonyManager.getNetworkCountryIso();
    }

    public final String getSimCountry() {
        return telephonyManager.getSimCountryIso();
    }

    public final boolean isGsmPhone() {
        return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
    }
    
    /**
     * Wraps Locale.getDefault so that a different locale source can be supplied through the
     * four-argument constructor.
     */
    public static class LocaleProvider {
        public Locale getLocale() {
            return Locale.getDefault();
        }
    }
}
