/*
 * Allocates a direct, native-order byte buffer sized for a number of elements of one primitive
 * type, and keeps the type and per-element byte size alongside it.
 */
package app.gl.buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TypedBuffer
{
	public enum DataType
	{
		BYTE,
		SHORT,
		INT,
		FLOAT,
		DOUBLE
	}
	
	public final ByteBuffer buffer;
	public final DataType type;
	public final int componentSize;
	
	public TypedBuffer(DataType type, int nelms)
	{		
		this.type = type;
		
		switch(type)
		{
			case BYTE:
				this.componentSize = 1;
				break;
			
			case SHORT:
				this.componentSize = 2;
				break;
			
			case FLOAT:
			case INT:
				this.componentSize = 4;
				break;
			
			// DOUBLE is the only remaining constant, so it takes 8 bytes here.
			default:
				this.componentSize = 8;
				break;
		}
		
		// For example, 10 FLOAT elements give 10 * 4 = 40 bytes.
		int size = nelms * this.componentSize;
		buffer = ByteBuffer.allocateDirect(size);		
		// Views made later with asFloatBuffer or asShortBuffer take on this byte order.
		buffer.order(ByteOrder.nativeOrder());
	}
}
