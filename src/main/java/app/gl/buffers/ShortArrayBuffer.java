/*
 * Copies a short array, such as the indices of a BufferSet, into a new direct buffer and exposes
 * the rewound view.
 */
package app.gl.buffers;

import app.gl.buffer.TypedBuffer;

import java.nio.ShortBuffer;

public final class ShortArrayBuffer extends DataBuffer
{	
	public ShortArrayBuffer(short[] shortArray, int stride)
	{
		super(TypedBuffer.DataType.SHORT, shortArray.length, stride);
		
		ShortBuffer shortBuffer = this.data.buffer.asShortBuffer();
		shortBuffer.put(shortArray);
		shortBuffer.position(0);
		
		this.buffer = shortBuffer;
	}
}
