package userprofile;

/**
 * Plain mutable holder; the constructor stores both arguments unchanged.
 */
public class TimedText {
	public long timestamp;
	public String text;

	public TimedText(long time, String text) {
		this.timestamp = time;
		this.text = text;
	}
}
