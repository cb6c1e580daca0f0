/*
 * Base for typed buffers that subclasses fill and then expose through buffer.
 */
package app.gl.buffers;

import app.gl.buffer.TypedBuffer;

import java.nio.Buffer;

public class DataBuffer
{
	public final TypedBuffer data;
	public Buffer buffer;
	public final int count;
	public final int stride;
	
	public DataBuffer(TypedBuffer.DataType type, int count, int stride)
	{
		this.data = new TypedBuffer(type, count);
		// For example, 12 floats at stride 3 give 4; integer division drops any remainder.
		this.count = count / stride;
		this.stride = stride;
	}
}
