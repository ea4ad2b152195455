/*
 * Pairs a long custId with a text; the constructor takes custId first.
 */
package userprofile;

public class TimedText {
	public long custId;
	public String text;

	public TimedText(long custId, String text) {
		this.custId = custId;
		this.text = text;
	}
}
