package app.country;

/**
 * Plain data holder. time is kept as an unparsed string.
 */
public class  InfoRecord {
	public int id;
	public String title;
	public String content;
	public String time;
	/** time zone rows (app.country.TimeZoneTable): display name, country code and GMT offset such as "GMT+08:00" */
	public String name;
	public String countryCode;
	public String gmtOffset;
}
