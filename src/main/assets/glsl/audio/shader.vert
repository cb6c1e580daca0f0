// Passes the full-screen triangle through and hands the screen position on as texture coordinates.
attribute vec3 position;

varying vec2 uv;

void main() {
	uv = position.xy * 0.5 + 0.5;
	gl_Position = vec4(position, 1.0);
}
