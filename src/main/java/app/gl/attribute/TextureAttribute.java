/*
 * Attribute of kind TEXTURE that refers to a Texture and leaves data and view null.
 */
package app.gl.attribute;

import app.gl.texture.Texture;

public class TextureAttribute extends Attribute
{
	public Texture texture;
	
	public TextureAttribute(Texture texture)
	{
		super(TEXTURE);
		
		this.texture = texture;
	}
}
