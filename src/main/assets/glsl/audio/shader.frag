// Draws the spectrum blended from the older to the newer texture, tinted by the status colour,
// with a marker at the note deviation (cents / 100, from -1 to 1 across the screen).
precision mediump float;

uniform sampler2D tSpectrum0;
uniform sampler2D tSpectrum1;
uniform vec3 statusColor;
uniform float aspect;
uniform float wavePeriod;
uniform float progress;
uniform float cents;
uniform float status;

varying vec2 uv;

void main() {
	// Row 0 of a spectrum texture holds magnitudes, row 1 intensities.
	float magnitude = mix(texture2D(tSpectrum0, vec2(uv.x, 0.25)).r, texture2D(tSpectrum1, vec2(uv.x, 0.25)).r, progress);
	float intensity = mix(texture2D(tSpectrum0, vec2(uv.x, 0.75)).r, texture2D(tSpectrum1, vec2(uv.x, 0.75)).r, progress);
	float wave = 0.5 + 0.5 * sin(6.2831853 * (uv.x * aspect + wavePeriod / 5.0));
	float level = max(step(uv.y, magnitude), step(abs(uv.y - 0.5), intensity * 0.5 * wave));
	float marker = 1.0 - step(0.01, abs(uv.x - 0.5 - cents * 0.5));
	gl_FragColor = vec4(statusColor * (0.2 + 0.8 * level) + vec3(marker * (0.5 + 0.5 * status)), 1.0);
}
