/*
 * Mutable holder for one int count, exposed as a public field.
 */
package userprofile;

public class CountHolder {
	
	public int count;
	
	public CountHolder(int count) {
		this.count = count;
	}
}
