/*
 * Mutable holder for a single String, exposed as a public field.
 */
package userprofile;

public class StringHolder {
	public String text;
	
	public StringHolder(String text) {
		this.text = text;
	}
}
