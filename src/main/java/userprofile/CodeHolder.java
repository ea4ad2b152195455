/*
 * Mutable holder for a single int, set through the constructor argument.
 */
package userprofile;

public class CodeHolder {
	
	public int value;
	
	public CodeHolder(int number) {
		this.value = number;
	}
}
