/*
 * Holds two Strings; the first argument fills first and the second fills second.
 */
package userprofile;

public class StringPair {
	public String first;
	public String second;

	public StringPair(String one, String two) {
		this.first = one;
		this.second = two;
	}
}
