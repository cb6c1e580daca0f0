/*
 * Groups named data buffers in a HashMap with an optional index buffer, which starts null.
 */
package app.gl.buffers;

import java.util.HashMap;
import java.util.Map;

public class BufferSet
{
	public final Map<String, DataBuffer> buffers;
	public ShortArrayBuffer indices;
	
	public BufferSet()
	{
		this.buffers = new HashMap<String, DataBuffer>();
		this.indices = null;
	}
}
