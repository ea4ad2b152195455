/*
 * Pairs a long timestamp with a text; the constructor takes the timestamp first.
 */
package userprofile;

public class LabeledTimestamp {
	public String text;
	public long timestamp;

	public LabeledTimestamp(long timestamp, String text) {
		this.text = text;
		this.timestamp = timestamp;
	}
}
