/*
 * Copies a float array into a new direct buffer and exposes the float view, rewound to 0, as
 * buffer.
 */
package app.gl.buffers;

import app.gl.buffer.TypedBuffer;

import java.nio.FloatBuffer;

public final class FloatArrayBuffer extends DataBuffer
{
	public FloatArrayBuffer(float[] floatArray, int stride)
	{
		super(TypedBuffer.DataType.FLOAT, floatArray.length, stride);
		
		FloatBuffer floatBuffer = this.data.buffer.asFloatBuffer();
		floatBuffer.put(floatArray);
		floatBuffer.position(0);
		
		this.buffer = floatBuffer;
	}
}
