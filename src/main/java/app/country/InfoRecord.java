package app.country;

/**
 * Plain data holder. time is kept as an unparsed string.
 */
public class  InfoRecord {
	public int id;
	public String title;
	public String content;
	public String time;
}
