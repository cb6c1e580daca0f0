package app.gl.attribute;

import app.gl.buffer.TypedBuffer;

import java.nio.Buffer;

public class Attribute
{
	// Kinds, as the subclasses pass them
	public static final int INT = 1;
	public static final int FLOAT = 2;
	public static final int FLOAT_VEC2 = 3;
	public static final int FLOAT_VEC3 = 4;
	public static final int FLOAT_VEC4 = 5;
	public static final int TEXTURE = 6;
	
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
