package app.gl.attribute;

import app.gl.buffer.TypedBuffer;

import java.nio.Buffer;

public class Attribute
{
	// Kind of value this attribute holds
	public final int kind;
	public TypedBuffer data;
	
	// NIO view onto the data buffer
	public Buffer view;
	
	public Attribute(int kind)
	{
		this.kind = kind;
		this.data = null;
		this.view = null;
	}
	
	/**
	 * The base form returns view as it is, which is null until a subclass sets it. Subclasses
	 * refresh its contents first.
	 */
	public Buffer getView()
	{
		return this.view;
	}
}
