/*
 * Holds a typed name/value pair. The string constants are candidate names and the int constants
 * are candidate type codes. The constructor checks neither against the constants.
 */
package userprofile;

public class ProfileItem {
	public String name;
	public String value;
	public int type;
	
	/**
	 * Name keys; the language key has three variants with suffixes 2 and 3.
	 */
	public static final String FILM = "film";
	public static final String PLAY = "play";
	public static final String MUSIC = "music";
	
	public static final String LANGUAGE = "language";
	public static final String LANGUAGE2 = "language2";
	public static final String LANGUAGE3 = "language3";
	
	public static final String COUNTRY = "country";
	
	public static final String JOB = "job";
	public static final String INDUSTRY = "industry";
	public static final String DEGREE = "degree";

	/**
	 * Type codes step by 1000, except 4001 and 4002, which sit next to 4000.
	 */
	public static final int CODE_1000 = 1000;
	public static final int CODE_2000 = 2000;
	public static final int CODE_3000 = 3000;
	public static final int CODE_4000 = 4000;
	public static final int CODE_4001 = 4001;
	public static final int CODE_4002 = 4002;
	public static final int CODE_5000 = 5000;
	public static final int CODE_6000 = 6000;
	public static final int CODE_7000 = 7000;
	public static final int CODE_8000 = 8000;
	public static final int CODE_9000 = 9000;
	public static final int CODE_10000 = 10000;

	/**
	 * The arguments arrive as type, name, value; the two strings are easy to swap by mistake.
	 */
	public ProfileItem(int type, String name, String value) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
