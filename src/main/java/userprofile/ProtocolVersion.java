/*
 * Holds a single fixed protocol version number as a compile-time constant.
 */
package userprofile;

public class ProtocolVersion {
	
	public static final int VERSION = 7;
}
