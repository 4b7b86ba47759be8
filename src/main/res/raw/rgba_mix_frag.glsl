precision mediump float;
uniform sampler2D input0;
uniform sampler2D input1;
uniform float blend;
uniform float feather;
uniform vec2 orientation;
varying vec2 texCoord;
void main() {
    float edge = dot(texCoord, orientation);
    float w = smoothstep(blend - feather, blend + feather, edge);
    gl_FragColor = mix(texture2D(input1, texCoord), texture2D(input0, texCoord), w);
}
