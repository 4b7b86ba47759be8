attribute vec4 inGeomTex;
uniform mat4 mvpTransform;
uniform mat4 texTransform;
varying vec2 texCoord;
void main() {
    gl_Position = mvpTransform * vec4(inGeomTex.xy, 0.0, 1.0);
    texCoord = (texTransform * vec4(inGeomTex.zw, 0.0, 1.0)).xy;
}
