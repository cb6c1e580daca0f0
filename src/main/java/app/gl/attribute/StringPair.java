/*
 * Mutable pair of strings; the no-argument constructor leaves both null.
 */
package app.gl.attribute;

public class StringPair
{
	public String first;
	public String second;
	
	public StringPair()
	{
		this.first = null;
		this.second = null;
	}
	
	public StringPair(String first, String second)
	{
		this.first = first;
		this.second = second;
	}
}
