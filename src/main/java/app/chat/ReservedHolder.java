/*
 * Empty final class with no members or behavior in this code.
 */
package app.chat;

public final class ReservedHolder {
}
