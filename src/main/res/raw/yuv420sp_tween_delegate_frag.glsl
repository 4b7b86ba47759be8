precision mediump float;
uniform sampler2D lumPlane0;
uniform sampler2D cbcrPlane0;
uniform sampler2D lumPlane1;
uniform sampler2D cbcrPlane1;
uniform mat3 intm2Source;
uniform mat3 intm2Target;
uniform vec4 sourceLimits;
uniform vec4 targetLimits;
uniform vec2 imageSize;
uniform float blendFactor;
varying vec2 texCoord;
vec3 yuvToRgb(float y, vec2 uv) {
    uv -= 0.5;
    return vec3(y + 1.402 * uv.y, y - 0.344 * uv.x - 0.714 * uv.y, y + 1.772 * uv.x);
}
vec2 warp(mat3 m, vec2 tc) {
    vec3 p = m * vec3(tc * imageSize, 1.0);
    return p.xy / p.z / imageSize;
}
void main() {
    vec2 s = clamp(warp(intm2Source, texCoord), sourceLimits.xy, sourceLimits.zw);
    vec2 t = clamp(warp(intm2Target, texCoord), targetLimits.xy, targetLimits.zw);
    vec3 c0 = yuvToRgb(texture2D(lumPlane0, s).r, texture2D(cbcrPlane0, s).ra);
    vec3 c1 = yuvToRgb(texture2D(lumPlane1, t).r, texture2D(cbcrPlane1, t).ra);
    gl_FragColor = vec4(mix(c0, c1, blendFactor), 1.0);
}
