package app.gl.attribute;

import java.util.HashMap;
import java.util.Map;

/**
 * Named attributes keyed by string, with a version counter that starts at zero.
 */
public class AttributeSet2
{
	public int version;
	public Map<String, Attribute> attributes;
	
	public AttributeSet2(StringPair outputVariableToVersionMapping)
	{
		this.version = 0;
		this.attributes = new HashMap<String, Attribute>();
	}
}
