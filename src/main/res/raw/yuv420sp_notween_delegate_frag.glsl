precision mediump float;
uniform sampler2D lumPlane;
uniform sampler2D cbcrPlane;
varying vec2 texCoord;
vec3 yuvToRgb(float y, vec2 uv) {
    uv -= 0.5;
    return vec3(y + 1.402 * uv.y, y - 0.344 * uv.x - 0.714 * uv.y, y + 1.772 * uv.x);
}
void main() {
    gl_FragColor = vec4(yuvToRgb(texture2D(lumPlane, texCoord).r, texture2D(cbcrPlane, texCoord).ra), 1.0);
}
