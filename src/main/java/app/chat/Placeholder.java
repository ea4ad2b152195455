/*
 * Empty final class with no members or behaviour.
 */
package app.chat;

public final class Placeholder {
}
