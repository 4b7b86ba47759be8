/*
 * Converts and combines 2D affine transforms, 4x4 matrices held as named double fields, and the
 * column-major float[16] arrays that android.opengl.Matrix works on. The 3D operations copy each
 * Matrix4 into a float array with writeMatrix4x4, run the Android routine, and read the result
 * back with fromMatrix4; both use index = column*4 + row, so they must stay in step. Affine
 * products are computed directly in doubles, while inversion goes through a float[16] layout of
 * its own and back. Each method that returns a matrix builds a new one and leaves its matrix
 * arguments unchanged.
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.Matrix;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class MatrixUtils {
    public static final int ROTATION_MINUS_90 = -90;
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 90;
    public static final int ROTATION_180 = 180;

    public static Matrix4 identityMatrix4() {
        Matrix4 m4 = new Matrix4();
        m4.m00 = 1;
        m4.m10 = 0;
        m4.m20 = 0;
        m4.m30 = 0;

        m4.m01 = 0;
        m4.m11 = 1;
        m4.m21 = 0;
        m4.m31 = 0;

        m4.m02 = 0;
        m4.m12 = 0;
        m4.m22 = 1;
        m4.m32 = 0;

        m4.m03 = 0;
        m4.m13 = 0;
        m4.m23 = 0;
        m4.m33 = 1;
        return m4;
    }

    /**
     * Creates a 3D translation matrix by (x, y, z).
     */
    public static Matrix4 translationMatrix4(double x, double y, double z) {
        // Built through float arrays, so x, y and z are narrowed to float; they end up in m03, m13
        // and m23, array indices 12 to 14.
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, (float) x, (float) y, (float) z);
        return fromMatrix4(matrix);
    }

    /**
     * Creates a 3D rotation matrix around the axis (x, y, z).
     */
    public static Matrix4 rotationMatrix4(double rad, double x, double y, double z) {
        float[] matrix = new float[16];
        Matrix.setRotateM(matrix, 0, (float) rad, (float) x, (float) y, (float) z);
        return fromMatrix4(matrix);
    }

    public static Matrix4 translate(Matrix4 m4, double x, double y, double z) {
        float[] result = new float[16];
        // Works on a copy because translateM changes its array in place; m4 itself is never
        // touched.
        writeMatrix4x4(m4, result);
        Matrix.translateM(result, 0, (float) x, (float) y, (float) z);
        return fromMatrix4(result);
    }

    public static Matrix4 rotate(Matrix4 m4, double rad, double x, double y, double z) {
        float[] mOut = new float[16];
        writeMatrix4x4(m4, mOut);
        Matrix.rotateM(mOut, 0, (float) rad, (float) x, (float) y, (float) z);
        return fromMatrix4(mOut);
    }

    /**
     * Multiply two 4-by-4 matrices, returning lhs * rhs.
     */
    public static Matrix4 multiply(Matrix4 lhs, Matrix4 rhs) {
        float[] leftMatrix = new float[16];
        writeMatrix4x4(lhs, leftMatrix);
        float[] rightMatrix = new float[16];
        writeMatrix4x4(rhs, rightMatrix);
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, leftMatrix, 0, rightMatrix, 0);
        return fromMatrix4(result);
    }

    /**
     * Copies the linear part with its off-diagonal entries exchanged (affine m01 goes to m10, m10
     * to m01), puts translateX and translateY in the last column and fills the z row and column as
     * identity.
     */
    public static Matrix4 fromAffine(AffineMatrix m) {
        Matrix4 m4 = new Matrix4();
        m4.m00 = m.m00;
        m4.m10 = m.m01;
        m4.m20 = 0;
        m4.m30 = 0;

        m4.m01 = m.m10;
        m4.m11 = m.m11;
        m4.m21 = 0;
        m4.m31 = 0;

        m4.m02 = 0;
        m4.m12 = 0;
        m4.m22 = 1.0;
        m4.m32 = 0;

        m4.m03 = m.translateX;
        m4.m13 = m.translateY;
        m4.m23 = 0;
        m4.m33 = 1.0;
        return m4;
    }

    /**
     * Reads a row-major 3x3 array: m[row*3 + column] fills mRowColumn for the first two columns,
     * the third column goes to the translation entries m03 and m13, and m[8] to m33.
     * writeMatrix3x3 reproduces the nine values because m02 and m12 are zero here.
     */
    public static Matrix4 fromFloatArray(float[] m, Point2D scale) {
        Matrix4 m4 = new Matrix4();
        m4.m00 = m[0];
        m4.m10 = m[3];
        m4.m20 = m[6];
        m4.m30 = 0;

        m4.m01 = m[1];
        m4.m11 = m[4];
        m4.m21 = m[7];
        m4.m31 = 0;

        m4.m02 = 0;
        m4.m12 = 0;
        m4.m22 = 1.0;
        m4.m32 = 0;

        m4.m03 = m[2];
        m4.m13 = m[5];
        m4.m23 = 0;
        m4.m33 = m[8];
        return m4;
    }

    public static AffineMatrix rotationAffine(double degrees) {
        AffineMatrix m = new AffineMatrix();
        m.m00 = Math.cos(degrees);
        m.m10 = Math.sin(degrees);
        m.m01 = -Math.sin(degrees);
        m.m11 = Math.cos(degrees);
        m.translateX = 0;
        m.translateY = 0;
        return m;
    }

    public static AffineMatrix scaleAffine(double sx, double sy) {
        AffineMatrix m = new AffineMatrix();
        m.m00 = sx;
        m.m10 = 0;
        m.m01 = 0;
        m.m11 = sy;
        m.translateX = 0;
        m.translateY = 0;
        return m;
    }

    public static AffineMatrix rotateAffine(AffineMatrix m, double degrees) {
        AffineMatrix rotation = rotationAffine(degrees);
        return multiplyAffine(m, rotation);
    }

    /**
     * The linear part is lhs times rhs; each translation combines lhs's translation with rhs's
     * linear entries and adds rhs's own. Traced example: lhs = translationAffine(2, 3) and rhs =
     * scaleAffine(4, 5) give a linear part of 4, 0, 0, 5 and translation 4*2 + 0*3 + 0 = 8 and 0*2
     * + 5*3 + 0 = 15.
     */
    public static AffineMatrix multiplyAffine(AffineMatrix lhs, AffineMatrix rhs) {
        AffineMatrix result = new AffineMatrix();
        result.m00 = lhs.m00 * rhs.m00 + lhs.m01 * rhs.m10;
        result.m10 = lhs.m10 * rhs.m00 + rhs.m10 * lhs.m11;
        result.translateX = rhs.m00 * lhs.translateX + rhs.m10 * lhs.translateY + rhs.translateX;
        result.m01 = rhs.m01 * lhs.m00 + lhs.m01 * rhs.m11;
        result.m11 = lhs.m10 * rhs.m01 + rhs.m11 * lhs.m11;
        result.translateY = rhs.m01 * lhs.translateX + rhs.m11 * lhs.translateY + rhs.translateY;

        return result;
    }

    public static AffineMatrix invertAffine(AffineMatrix m) {
        float[] value = new float[16];
        writeAffineAsMatrix4(m, value);
        float[] mOut = new float[16];
        // The translation sits at indices 3 and 7 in writeAffineAsMatrix4 and is read back from
        // the same indices by affineFromFloats, so those two methods must keep the same placement.
        Matrix.invertM(mOut, 0, value, 0);
        return affineFromFloats(mOut);
    }

    public static AffineMatrix translationAffine(double tx, double ty) {
        AffineMatrix m = identityAffine();
        m.translateX = tx;
        m.translateY = ty;
        return m;
    }

    public static AffineMatrix identityAffine() {
        AffineMatrix m = new AffineMatrix();
        m.m00 = 1;
        m.m10 = 0;
        m.m01 = 0;
        m.m11 = 1;
        m.translateX = 0;
        m.translateY = 0;
        return m;
    }

    /**
     * Reads the layout writeAffineAsMatrix4 produces: linear entries at 0, 1, 4 and 5, translation
     * at 3 and 7; the other ten values are ignored.
     */
    public static AffineMatrix affineFromFloats(float[] m) {
        AffineMatrix m3 = new AffineMatrix();
        m3.m00 = m[0];
        m3.m10 = m[1];
        m3.m01 = m[4];
        m3.m11 = m[5];
        m3.translateX = m[3];
        m3.translateY = m[7];
        return m3;
    }

    /**
     * Writes a row-major 3x3 (index row*3 + column): the third and fourth columns are summed into
     * indices 2 and 5 and m33 goes to index 8, so m22, m23, m30, m31 and m32 are dropped.
     */
    public static void writeMatrix3x3(Matrix4 m4, float[] result) {
        result[0] = (float) m4.m00;
        result[3] = (float) m4.m10;
        result[6] = (float) m4.m20;

        result[1] = (float) m4.m01;
        result[4] = (float) m4.m11;
        result[7] = (float) m4.m21;

        result[2] = (float) m4.m02 + (float) m4.m03;
        result[5] = (float) m4.m12 + (float) m4.m13;
        result[8] = (float) m4.m33;
    }

    /**
     * result needs at least 16 slots; each Matrix4 column becomes four consecutive values, e.g.
     * m03, m13 and m23 at 12, 13 and 14.
     */
    public static void writeMatrix4x4(Matrix4 m4, float[] result) {
        result[0] = (float) m4.m00;
        result[1] = (float) m4.m10;
        result[2] = (float) m4.m20;
        result[3] = (float) m4.m30;

        result[4] = (float) m4.m01;
        result[5] = (float) m4.m11;
        result[6] = (float) m4.m21;
        result[7] = (float) m4.m31;

        result[8] = (float) m4.m02;
        result[9] = (float) m4.m12;
        result[10] = (float) m4.m22;
        result[11] = (float) m4.m32;

        result[12] = (float) m4.m03;
        result[13] = (float) m4.m13;
        result[14] = (float) m4.m23;
        result[15] = (float) m4.m33;
    }

    /**
     * Fills all sixteen slots, so a reused array keeps no old values; the z row and column are
     * identity.
     */
    public static void writeAffineAsMatrix4(AffineMatrix m, float[] result) {
        result[0] = (float) m.m00;
        result[1] = (float) m.m10;
        result[2] = (float) 0;
        result[3] = (float) m.translateX;

        result[4] = (float) m.m01;
        result[5] = (float) m.m11;
        result[6] = (float) 0;
        result[7] = (float) m.translateY;

        result[8] = (float) 0;
        result[9] = (float) 0;
        result[10] = (float) 1;
        result[11] = (float) 0;

        result[12] = (float) 0;
        result[13] = (float) 0;
        result[14] = (float) 0;
        result[15] = (float) 1;
    }

    /**
     * Reverses writeMatrix4x4: m[column*4 + row] goes to the field mRowColumn, so m needs at least
     * 16 values.
     */
    public static Matrix4 fromMatrix4(float[] m) {
        Matrix4 m4 = new Matrix4();
        m4.m00 = m[0];
        m4.m10 = m[1];
        m4.m20 = m[2];
        m4.m30 = m[3];

        m4.m01 = m[4];
        m4.m11 = m[5];
        m4.m21 = m[6];
        m4.m31 = m[7];

        m4.m02 = m[8];
        m4.m12 = m[9];
        m4.m22 = m[10];
        m4.m32 = m[11];

        m4.m03 = m[12];
        m4.m13 = m[13];
        m4.m23 = m[14];
        m4.m33 = m[15];

        return m4;
    }

    /**
     * Each of the six entries may differ from identity by less than 0.01 absolute: m00 = 1.005
     * still counts, translateX = 0.02 does not.
     */
    public static boolean isIdentity(AffineMatrix m) {
        return Math.abs(m.m00 - 1) < 0.01 && Math.abs(m.m10) < 0.01 && Math.abs(m.m01) < 0.01 &&
                Math.abs(m.m11 - 1) < 0.01 && Math.abs(m.translateX) < 0.01 && Math.abs(m.translateY) < 0.01;
    }

    /**
     * 2D affine transform: a 2x2 linear part plus a translation.
     */
    public static class AffineMatrix {
        /**
         * Named row then column as in Matrix4; translateX and translateY are the offsets
         * fromAffine places in m03 and m13.
         */
        public double m00;
        public double m10;
        public double m01;
        public double m11;
        public double translateX;
        public double translateY;
    }

    /**
     * Full 4x4 3D-transform matrix.
     * [ m00 m01 m02 m03]
     * [ m10 m11 m12 m13]
     * [ m20 m21 m22 m23]
     * [ m30 m31 m32 m33]
     */
    public static class Matrix4 {
        /**
         * Declared column by column, the same order writeMatrix4x4 and fromMatrix4 use for the
         * float array.
         */
        public double m00;
        public double m10;
        public double m20;
        public double m30;

        public double m01;
        public double m11;
        public double m21;
        public double m31;

        public double m02;
        public double m12;
        public double m22;
        public double m32;

        public double m03;
        public double m13;
        public double m23;
        public double m33;
    }

}
