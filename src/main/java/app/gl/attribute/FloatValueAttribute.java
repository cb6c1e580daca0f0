/*
 * Holds one float as a FLOAT attribute in a direct buffer of one float.
 */
package app.gl.attribute;

import app.gl.buffer.TypedBuffer;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FloatValueAttribute extends Attribute
{
	public float value;
	
	public FloatValueAttribute(float value)
	{
		super(FLOAT);
		
		this.value = value;
		this.data = new TypedBuffer(TypedBuffer.DataType.FLOAT, 1);
		this.view = this.data.buffer.asFloatBuffer();
	}

	@Override
	public Buffer getView()
	{
		FloatBuffer floatView = (FloatBuffer) this.view;
		// The position is reset to 0 after each call, so every getView rewrites the same single
		// slot with the current value.
		floatView.put(this.value);
		floatView.position(0);
		
		return floatView;
	}
}
