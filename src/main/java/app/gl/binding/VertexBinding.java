/*
 * Couples a BufferSet with an AttributeSet, keeping both references as given, with no copying or
 * checks.
 */
package app.gl.binding;

import app.gl.attribute.AttributeSet;
import app.gl.buffers.BufferSet;

public class VertexBinding
{
	public BufferSet bufferSet;
	public AttributeSet attributeSet;
	
	public VertexBinding(BufferSet bufferSet, AttributeSet attributeSet)
	{
		this.bufferSet = bufferSet;
		this.attributeSet = attributeSet;
	}
}
