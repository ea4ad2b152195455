/*
 * Holds one mutable string, set by the constructor.
 */
package app.download;

public class TextHolder
{
	public String text;

	public TextHolder(String text)
	{
		this.text = text;
	}
}
