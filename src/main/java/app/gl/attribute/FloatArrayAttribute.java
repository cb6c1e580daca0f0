/*
 * Wraps a float array as a FLOAT_VEC3 attribute whose direct buffer holds exactly the array's
 * length in floats.
 */
package app.gl.attribute;

import app.gl.buffer.TypedBuffer;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FloatArrayAttribute extends Attribute
{
	public float[] values;
	
	public FloatArrayAttribute(float[] values)
	{
		super(FLOAT_VEC3);
		
		this.values = values;
		this.data = new TypedBuffer(TypedBuffer.DataType.FLOAT, values.length);
		this.view = this.data.buffer.asFloatBuffer();
	}

	@Override
	public Buffer getView()
	{
		FloatBuffer floatView = (FloatBuffer) this.view;
		// A values array longer than the constructor's makes put overflow; rewinding below makes
		// the next call overwrite from index 0.
		floatView.put(this.values);
		floatView.position(0);
		
		return floatView;
	}
}
