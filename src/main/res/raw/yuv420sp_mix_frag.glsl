precision mediump float;
uniform sampler2D input0Luminance;
uniform sampler2D input0Chrominance;
uniform sampler2D input1Luminance;
uniform sampler2D input1Chrominance;
uniform float blend;
uniform float feather;
uniform vec2 orientation;
varying vec2 texCoord;
vec3 yuvToRgb(float y, vec2 uv) {
    uv -= 0.5;
    return vec3(y + 1.402 * uv.y, y - 0.344 * uv.x - 0.714 * uv.y, y + 1.772 * uv.x);
}
void main() {
    vec3 c0 = yuvToRgb(texture2D(input0Luminance, texCoord).r, texture2D(input0Chrominance, texCoord).ra);
    vec3 c1 = yuvToRgb(texture2D(input1Luminance, texCoord).r, texture2D(input1Chrominance, texCoord).ra);
    float w = smoothstep(blend - feather, blend + feather, dot(texCoord, orientation));
    gl_FragColor = vec4(mix(c1, c0, w), 1.0);
}
