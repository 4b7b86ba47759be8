precision mediump float;
uniform sampler2D rgbaTexture;
varying vec2 texCoord;
void main() {
    gl_FragColor = vec4(texture2D(rgbaTexture, texCoord).rgb, 1.0);
}
