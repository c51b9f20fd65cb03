package com.beltevik.fyuse;

/**
 * 3x3 float matrices stored column-major in 9-element arrays. Row r, column c is at index c*3 + r,
 * so index 1 is row 1, column 0, and index 3 is row 0, column 1.
 */
class ColumnMajor {
    /**
     * Result = LHS * RHS.
     */
    // [lhs_00, lhs_01, lhs_02]   [rhs_00 rhs_01 rhs_02]
    // [lhs_10, lhs_11, lhs_12] * [rhs_10 rhs_11 rhs_12]
    // [lhs_20, lhs_21, lhs_22]   [rhs_20 rhs_21 rhs_22]
    //
    // = L00*R00+L01*R10+L02*R20, L00*R01+L01*R11+L02*R21, L00*R02+L01*R12+L02*R22
    //   L10*R00+L11*R10+L12*R20, L10*R01+L11*R11+L12*R21, L10*R02+L11*R12+L12*R22
    //   L20*R00+L21*R10+L22*R20, L20*R01+L21*R11+L22*R21, L20*R02+L21*R12+L22*R22
    //
    // = 00_00 = L00*R00 + L01*R10 + L02*R20
    //   00_01 = L00*R01 + L01*R11 + L02*R21
    //   00_02 = L00*R02 + L01*R12 + L02*R22
    //   10_00 = L10*R00 + L11*R10 + L12*R20
    //   10_01 = L10*R01 + L11*R11 + L12*R21
    //   10_02 = L10*R02 + L11*R12 + L12*R22
    //   20_00 = L20*R00 + L21*R10 + L22*R20
    //   20_01 = L20*R01 + L21*R11 + L22*R21
    //   20_02 = L20*R02 + L21*R12 + L22*R22
    static void multiplyMatrix3fMatrix3f(float[] res, float[] lhs, float[] rhs) {
        ErrorHandler.expectEqual(res.length, 9);
        ErrorHandler.expectEqual(lhs.length, 9);
        ErrorHandler.expectEqual(rhs.length, 9);

        // Every input is copied into a local before any output is written, so res may be the same
        // array as lhs or rhs.
        final float lhs_00 = lhs[0]; final float lhs_01 = lhs[3]; final float lhs_02 = lhs[6];
        final float lhs_10 = lhs[1]; final float lhs_11 = lhs[4]; final float lhs_12 = lhs[7];
        final float lhs_20 = lhs[2]; final float lhs_21 = lhs[5]; final float lhs_22 = lhs[8];

        final float rhs_00 = rhs[0]; final float rhs_01 = rhs[3]; final float rhs_02 = rhs[6];
        final float rhs_10 = rhs[1]; final float rhs_11 = rhs[4]; final float rhs_12 = rhs[7];
        final float rhs_20 = rhs[2]; final float rhs_21 = rhs[5]; final float rhs_22 = rhs[8];

        final float res_00 = lhs_00 * rhs_00 + lhs_01 * rhs_10 + lhs_02 * rhs_20;
        final float res_01 = lhs_00 * rhs_01 + lhs_01 * rhs_11 + lhs_02 * rhs_21;
        final float res_02 = lhs_00 * rhs_02 + lhs_01 * rhs_12 + lhs_02 * rhs_22;

        final float res_10 = lhs_10 * rhs_00 + lhs_11 * rhs_10 + lhs_12 * rhs_20;
        final float res_11 = lhs_10 * rhs_01 + lhs_11 * rhs_11 + lhs_12 * rhs_21;
        final float res_12 = lhs_10 * rhs_02 + lhs_11 * rhs_12 + lhs_12 * rhs_22;

        final float res_20 = lhs_20 * rhs_00 + lhs_21 * rhs_10 + lhs_22 * rhs_20;
        final float res_21 = lhs_20 * rhs_01 + lhs_21 * rhs_11 + lhs_22 * rhs_21;
        final float res_22 = lhs_20 * rhs_02 + lhs_21 * rhs_12 + lhs_22 * rhs_22;

        res[0] = res_00; res[3] = res_01; res[6] = res_02;
        res[1] = res_10; res[4] = res_11; res[7] = res_12;
        res[2] = res_20; res[5] = res_21; res[8] = res_22;
    }

    static float determinantMatrix3f(float[] mat) {
        ErrorHandler.expectEqual(mat.length, 9);
        final float m00 = mat[0]; final float m01 = mat[3]; final float m02 = mat[6];
        final float m10 = mat[1]; final float m11 = mat[4]; final float m12 = mat[7];
        final float m20 = mat[2]; final float m21 = mat[5]; final float m22 = mat[8];

        // Rule of Sarrus. For example, diag(2,3,4) gives 2*3*4 = 24, and all the off-diagonal
        // products are zero.
        return +m00 *m11*m22 + m01*m12*m20 + m02*m10*m21 -
                m00*m12*m21 - m01*m10*m22 - m02*m11*m20;
    }

    static void invertMatrix3f(float[] inv, float[] mat) {
        ErrorHandler.expectEqual(inv.length, 9);
        ErrorHandler.expectEqual(mat.length, 9);

        final float m00 = mat[0]; final float m01 = mat[3]; final float m02 = mat[6];
        final float m10 = mat[1]; final float m11 = mat[4]; final float m12 = mat[7];
        final float m20 = mat[2]; final float m21 = mat[5]; final float m22 = mat[8];

        // A zero determinant makes inv_det infinite, and the entries become infinite or NaN.
        // Callers must pass an invertible matrix.
        final float inv_det = 1.0f / determinantMatrix3f(mat);

        // Each entry is a cofactor of the transpose scaled by 1/det. For diag(2,3,4): inv_00 =
        // (3*4)/24 = 0.5 and inv_11 = (2*4)/24 ≈ 0.333.
        final float inv_00 = inv_det * (m11*m22 - m12*m21);
        final float inv_01 = inv_det * (m02*m21 - m01*m22);
        final float inv_02 = inv_det * (m01*m12 - m02*m11);

        final float inv_10 = inv_det * (m12*m20 - m10*m22);
        final float inv_11 = inv_det * (m00*m22 - m02*m20);
        final float inv_12 = inv_det * (m02*m10 - m00*m12);

        final float inv_20 = inv_det * (m10*m21 - m11*m20);
        final float inv_21 = inv_det * (m01*m20 - m00*m21);
        final float inv_22 = inv_det * (m00*m11 - m01*m10);

        // The determinant and all inputs are read before this first write, so inv may alias mat.
        inv[0] = inv_00; inv[3] = inv_01; inv[6] = inv_02;
        inv[1] = inv_10; inv[4] = inv_11; inv[7] = inv_12;
        inv[2] = inv_20; inv[5] = inv_21; inv[8] = inv_22;
    }
}
