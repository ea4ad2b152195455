/*
 * Mutable holder for a single boolean flag in a public field.
 */
package userprofile;

public class FlagHolder {

	public boolean enabled;

	public FlagHolder(boolean enabled) {
		this.enabled = enabled;
	}
}
