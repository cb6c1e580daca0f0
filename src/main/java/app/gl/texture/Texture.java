/*
 * Describes a texture image: its size, pixel format and type, wrap and filter modes, an integer id
 * and an optional byte buffer of pixels. The no-argument constructor gives a 0 by 0 RGBA,
 * unsigned-byte, edge-clamped, linear-filtered texture. copyFrom makes a shallow copy that shares
 * the pixel buffer. setPixels fills that buffer and reuses it only when the byte count matches.
 */
package app.gl.texture;

import app.gl.buffer.TypedBuffer;

import java.nio.ByteBuffer;

public class Texture
{
	public enum PixelFormat
	{
		ALPHA,
		LUMINANCE,
		LUMINANCE_ALPHA,
		RGB,
		RGBA
	}
	
	public enum PixelType
	{
		UNSIGNED_BYTE,
		UNSIGNED_SHORT_5_6_5,
		UNSIGNED_SHORT_4_4_4_4,
		UNSIGNED_SHORT_5_5_5_1
	}
	
	public enum WrapMode
	{
		REPEAT,
		MIRRORED_REPEAT,
		CLAMP_TO_EDGE
	}
	
	public enum FilterMode
	{
		NEAREST,
		LINEAR,
		NEAREST_MIPMAP_NEAREST,
		NEAREST_MIPMAP_LINEAR,
		LINEAR_MIPMAP_NEAREST,
		LINEAR_MIPMAP_LINEAR
	}
	
	public int width;
	public int height;
	
	public PixelFormat format;
	public PixelType pixelType;
	public WrapMode wrapS;
	public WrapMode wrapT;
	public FilterMode minFilter;
	public FilterMode magFilter;
	
	public int id;
	
	public TypedBuffer pixels;
	
	public Texture() {
		this(		
				0,
				0,
				PixelFormat.RGBA,
				PixelType.UNSIGNED_BYTE, 
				WrapMode.CLAMP_TO_EDGE,
				WrapMode.CLAMP_TO_EDGE,
				FilterMode.LINEAR,
				FilterMode.LINEAR);		
	}
	
	public Texture(int width,
				   int height,
				   PixelFormat format,
				   PixelType pixelType,
				   WrapMode wrapS,
				   WrapMode wrapT,
				   FilterMode minFilter,
				   FilterMode magFilter)
	{	
		this.width = width;
		this.height = height;
		this.format = format;
		this.pixelType = pixelType;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		
		// Id 0 and no pixels until setPixels or copyFrom sets them.
		this.id = 0;
		this.pixels = null;
	}
	
	public Texture copyFrom(Texture from)
	{
		this.width = from.width;
		this.height = from.height;
		this.format = from.format;
		this.pixelType = from.pixelType;
		this.wrapS = from.wrapS;
		this.wrapT = from.wrapT;
		this.minFilter = from.minFilter;
		this.magFilter = from.magFilter;
		
		this.id = from.id;
		
		// The buffer is shared, not copied, so a later setPixels of equal size on either texture
		// overwrites the pixels both of them see.
		this.pixels = from.pixels;
		
		return this;
	}
	
	public ByteBuffer getPixels()
	{
		// Null when no pixels are set; otherwise the buffer itself, whose position setPixels left
		// at 0.
		ByteBuffer pixelsBuf = null;
		if(this.hasPixels() == true)
		{
			pixelsBuf = this.pixels.buffer;
		}
		
		return pixelsBuf;
	}
	
	public boolean hasPixels()
	{
		return (this.pixels != null);
	}
	
	public Texture setPixels(byte[] image)
	{
		// The byte count is taken as it is; width, height and format are not consulted.
		int size = image.length;
		
		// Reuse the existing buffer when it has the same size
		if(this.hasPixels() == false || (this.pixels.buffer.capacity() != size))
		{
			this.pixels = new TypedBuffer(TypedBuffer.DataType.BYTE, size);
		}
		else
		{
			// clear resets position and limit, so the put below starts at byte 0 and can fill the
			// whole capacity.
			this.pixels.buffer.clear();
		}
		
		this.pixels.buffer.put(image, 0, size);
		this.pixels.buffer.position(0);
		
		return this;
	}
	
}
