/*
 * Plain holder for text, its start and its length.
 */
package app.util;

public class TextSpan {
    public String text;
    public int start;
    public int length;
}
