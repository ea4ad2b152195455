/*
 * Checked exception that carries a message and, optionally, the exception that caused the failure.
 */
package com.alvotor.shortcutbadger;

public class ShortcutBadgeException extends Exception
{
    public ShortcutBadgeException(String message)
    {
        super(message);
    }

    public ShortcutBadgeException(String message, Exception cause)
    {
        super(message, cause);
    }
}
