package app.gl.attribute;

import java.util.HashMap;
import java.util.Map;

/**
 * Named attributes keyed by string, with the GL program that they belong to, 0 until one is set.
 */
public class AttributeSet
{
	public int program;
	public Map<String, Attribute> attributes;
	
	public AttributeSet(StringPair source)
	{
		this.program = 0;
		this.attributes = new HashMap<String, Attribute>();
	}
}
