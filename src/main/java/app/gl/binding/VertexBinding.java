package app.gl.binding;

import app.gl.attribute.AttributeSet2;
import app.gl.buffers.BufferSet;

public class VertexBinding
{
	public BufferSet bufferSet;
	public AttributeSet2 attributeSet;
	
	/**
	 * Both sets are kept by reference, so changes made through other holders show here.
	 */
	public VertexBinding(BufferSet bufferSet, AttributeSet2 attributeSet)
	{
		this.bufferSet = bufferSet;
		this.attributeSet = attributeSet;
	}
}
