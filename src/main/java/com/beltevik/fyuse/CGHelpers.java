/*
 * Supplies iOS-style affine and 3D transform value types with static builders, composers and
 * converters. 2D composition is computed by hand. 3D rotation, translation and composition, and
 * the 2D inverse, run through android.opengl.Matrix on float[16] arrays, so their values pass
 * through float precision. Each builder returns a new object and leaves its inputs unchanged.
 */
package com.beltevik.fyuse;

import android.opengl.Matrix;

/**
 * Helper class porting iOS related objects to Android.
 */

public class CGHelpers {
	// Constants and structures mirror iOS where appropriate.

	// iOS rotation values CCW.
	public static final int UIImageOrientationUp = 0;
	public static final int UIImageOrientationLeft = 90;
	public static final int UIImageOrientationDown = 180;
	public static final int UIImageOrientationRight = -90;

	/**
	 * The fields map a point as x' = a*x + b*y + tx and y' = c*x + d*y + ty, the reading that
	 * CGAffineTransformConcat and CATransform3DMakeAffineTransform both follow.
	 */
	public static class CGAffineTransform {
		public double a;
		public double b;
		public double c;
		public double d;
		public double tx;
		public double ty;
	}

	public static class CATransform3D
	{
		public double	m11,m12,m13,m14;
		public double	m21,m22,m23,m24;
		public double	m31,m32,m33,m34;
		public double	m41,m42,m43,m44;

	}

	public static CGAffineTransform CGAffineTransformIdentity() {
		CGAffineTransform tForm = new CGAffineTransform();
		tForm.a = 1.0;
		tForm.b = 0.0;
		tForm.c = 0.0;
		tForm.d = 1.0;
		tForm.tx = 0.0;
		tForm.ty = 0.0;
		return tForm;
	}

	/**
	 * Each field is compared with a tolerance of 0.01, so tx = 0.009 still counts as identity and
	 * tx = 0.01 does not.
	 */
	public static boolean CGAffineTransformIsIdentity(CGAffineTransform tForm) {
		if (Math.abs(tForm.a - 1.0) < 0.01 &&
			Math.abs(tForm.b) < 0.01 &&
			Math.abs(tForm.c) < 0.01 &&
			Math.abs(tForm.d - 1.0) < 0.01 &&
			Math.abs(tForm.tx) < 0.01 &&
			Math.abs(tForm.ty) < 0.01) { return true; }
		else return false;
	}

	public static CGAffineTransform CGAffineTransformMakeScale(double sx, double sy) {
		CGAffineTransform tForm = new CGAffineTransform();
		tForm.a = sx;
		tForm.b = 0.0;
		tForm.c = 0.0;
		tForm.d = sy;
		tForm.tx = 0.0;
		tForm.ty = 0.0;
		return tForm;
	}

	public static CATransform3D CATransform3DIdentity()
	{
		CATransform3D tForm3D = new CATransform3D();
		tForm3D.m11 = 1.0; tForm3D.m12 = 0.0; tForm3D.m13= 0.0; tForm3D.m14 = 0.0;
		tForm3D.m21 = 0.0; tForm3D.m22 = 1.0; tForm3D.m23= 0.0; tForm3D.m24= 0.0;
		tForm3D.m31 = 0.0; tForm3D.m32 = 0.0; tForm3D.m33 = 1.0; tForm3D.m34 = 0.0;
		tForm3D.m41 = 0.0; tForm3D.m42 = 0.0; tForm3D.m43 = 0.0; tForm3D.m44 = 1.0;

		return tForm3D;
	}

	/**
	 * b and c are placed transposed, with the translation in row four, so a row vector (x, y, 0,
	 * 1) times the result gives the same x' and y' as the affine transform.
	 */
	public static CATransform3D CATransform3DMakeAffineTransform(CGAffineTransform tForm2d)
	{
		CATransform3D tForm3d = new CATransform3D();
		tForm3d.m11 = tForm2d.a; tForm3d.m12 = tForm2d.c; tForm3d.m13 = 0; tForm3d.m14 = 0;
		tForm3d.m21 = tForm2d.b; tForm3d.m22 = tForm2d.d; tForm3d.m23 = 0; tForm3d.m24 = 0;
		tForm3d.m31 = 0; tForm3d.m32 = 0; tForm3d.m33 = 1; tForm3d.m34 = 0;
		tForm3d.m41 = tForm2d.tx; tForm3d.m42 = tForm2d.ty; tForm3d.m43 = 0; tForm3d.m44 = 1;

		return tForm3d;
	}

	/**
	 * The angle is in radians because it goes into Math.cos and Math.sin; pi/2 gives a and d near
	 * 0, b = 1 and c = -1.
	 */
	public static CGAffineTransform CGAffineTransformMakeRotation(double angle) {
		CGAffineTransform tForm = new CGAffineTransform();
		tForm.a = Math.cos(angle);
		tForm.b = Math.sin(angle);
		tForm.c = -Math.sin(angle);
		tForm.d = Math.cos(angle);
		tForm.tx = 0.0;
		tForm.ty = 0.0;
		return tForm;
	}

	/**
	 * Unlike the 2D version, the angle here is in degrees, because Matrix.setRotateM takes
	 * degrees.
	 */
	public static CATransform3D CATransform3DMakeRotation(double angle, double x, double y, double z)
	{
		float[] mat = new float[16];
		Matrix.setRotateM(mat, 0, (float) angle, (float)x, (float)y, (float)z);
		return matToCATransform3D(mat);
	}

	/**
	 * translateM on the identity puts the offset in slots 12 to 14, which come back as m41, m42
	 * and m43.
	 */
	public static CATransform3D CATransform3DMakeTranslation(double x, double y, double z)
	{
		float[] mat = new float[16];
		Matrix.setIdentityM(mat, 0);
		Matrix.translateM(mat, 0, (float)x, (float) y, (float) z);
		return matToCATransform3D(mat);
	}

	/**
	 * trans acts first and the rotation after it, in CGAffineTransformConcat's order.
	 */
	public static CGAffineTransform CGAffineTransformRotate(CGAffineTransform trans, double angle) {
		return (CGAffineTransformConcat(trans, CGAffineTransformMakeRotation(angle)));
	}

	public static CATransform3D CATransform3DRotate(CATransform3D trans, double angle, double x, double y, double z)
	{
		float[] mat = new float[16];
		CATransform3DToMat(trans,mat);

		Matrix.rotateM(mat, 0, (float) angle, (float) x, (float) y, (float) z);

		return matToCATransform3D(mat);
	}

	public static CATransform3D CATransform3DTranslate(CATransform3D trans, double x, double y, double z)
	{
		float[] mat = new float[16];
		CATransform3DToMat(trans,mat);

		Matrix.translateM(mat, 0, (float)x, (float) y, (float) z);

		return matToCATransform3D(mat);
	}

	public static CGAffineTransform CGAffineTransformMakeTranslation(double tx, double ty) {
		CGAffineTransform trans = CGAffineTransformIdentity();
		trans.tx = tx;
		trans.ty = ty;
		return trans;
	}

	public static CGAffineTransform CGAffineTransformInvert(CGAffineTransform trans)
    {
        // Use a 4x4 Android matrix and its inverse
        float[] mat = new float[16];
        // Read row by row, the array is [[a, b, 0, tx], [c, d, 0, ty], [0, 0, 1, 0], [0, 0, 0,
        // 1]]; the inverse of a transpose is the transpose of the inverse, so reading the same
        // slots back gives the inverse either way. For a = d = 2 and tx = 6, this yields a = 0.5
        // and tx = -3. For a singular transform, invertM returns false and mat_inv stays all
        // zeros, so every field comes back 0.
        affineToMat(trans, mat);
        float[] mat_inv = new float[16];
        Matrix.invertM(mat_inv, 0, mat, 0);
        return (matToAffine(mat_inv));
    }

	/**
	 * The result is transB times transA, so a point goes through transA first and then transB: A =
	 * translation (5, 0) and B = scale (2, 2) give a = 2 and tx = 10, which sends (1, 0) to (12,
	 * 0).
	 */
	public static CGAffineTransform CGAffineTransformConcat(CGAffineTransform transA, CGAffineTransform transB) {
		CGAffineTransform transC = new CGAffineTransform();
		transC.a = transB.a * transA.a + transB.b * transA.c;
		transC.b = transB.a * transA.b + transB.b * transA.d;
		transC.tx = transB.a * transA.tx + transB.b * transA.ty + transB.tx;
		transC.c = transB.c * transA.a + transB.d * transA.c;
		transC.d = transB.c * transA.b + transB.d * transA.d;
		transC.ty = transB.c * transA.tx + transB.d * transA.ty + transB.ty;

		return transC;
	}

	public static CATransform3D CATransform3DConcat(CATransform3D transA, CATransform3D transB)
	{
		float[] matA = new float[16];
		CATransform3DToMat(transA,matA);
		float[] matB = new float[16];
		CATransform3DToMat(transB,matB);

		float[] matC = new float[16];
		// The m-fields fill the arrays in row order, which Matrix reads column-major, so the
		// product read back equals transB times transA; with row vectors, a point goes through
		// transB first, then transA.
		Matrix.multiplyMM(matC,0,matA,0,matB,0);
		CATransform3D transC = matToCATransform3D(matC);
		return transC;
	}

    public static void affineToMat(CGAffineTransform affine, float[] mat) {
        mat[0] = (float)affine.a;
        mat[1] = (float)affine.b;
        mat[2] = (float)0;
        mat[3] = (float)affine.tx;
        mat[4] = (float)affine.c;
        mat[5] = (float)affine.d;
        mat[6] = (float)0;
        mat[7] = (float)affine.ty;
        mat[8] = (float)0;
        mat[9] = (float)0;
        mat[10] = (float)1;
        mat[11] = (float)0;
        mat[12] = (float)0;
        mat[13] = (float)0;
        mat[14] = (float)0;
        mat[15] = (float)1;
    }

    /**
     * Only the six slots that affineToMat writes are read; anything else in the array is dropped.
     */
    public static CGAffineTransform matToAffine(float[] mat) {
        CGAffineTransform affine = new CGAffineTransform();
        affine.a = mat[0];
        affine.b = mat[1];
        affine.tx = mat[3];
        affine.c = mat[4];
        affine.d = mat[5];
        affine.ty = mat[7];
        return affine;
    }

	/**
	 * Copies m11 to m44 into slots 0 to 15 in row order, so m41 to m43 land in slots 12 to 14,
	 * where android.opengl.Matrix keeps translation.
	 */
	public static void CATransform3DToMat(CATransform3D trans, float[] mat) {
		mat[0] = (float)trans.m11;
		mat[1] = (float)trans.m12;
		mat[2] = (float)trans.m13;
		mat[3] = (float)trans.m14;
		mat[4] = (float)trans.m21;
		mat[5] = (float)trans.m22;
		mat[6] = (float)trans.m23;
		mat[7] = (float)trans.m24;
		mat[8] = (float)trans.m31;
		mat[9] = (float)trans.m32;
		mat[10] = (float)trans.m33;
		mat[11] = (float)trans.m34;
		mat[12] = (float)trans.m41;
		mat[13] = (float)trans.m42;
		mat[14] = (float)trans.m43;
		mat[15] = (float)trans.m44;
	}

	public static CATransform3D matToCATransform3D(float[] mat) {
		CATransform3D trans = new CATransform3D();
		trans.m11 = mat[0];
		trans.m12 = mat[1];
		trans.m13 = mat[2];
		trans.m14 = mat[3];
		trans.m21 = mat[4];
		trans.m22 = mat[5];
		trans.m23 = mat[6];
		trans.m24 = mat[7];
		trans.m31 = mat[8];
		trans.m32 = mat[9];
		trans.m33 = mat[10];
		trans.m34 = mat[11];
		trans.m41 = mat[12];
		trans.m42 = mat[13];
		trans.m43 = mat[14];
		trans.m44 = mat[15];
		return trans;
	}

	/**
	 * Reads nine entries. Index 1 goes to m21 and index 3 to m12, which transposes the upper
	 * block; indexes 2 and 5 become the translation m41 and m42, 6 and 7 fill m13 and m23, and 8
	 * becomes m44.
	 */
	public static CATransform3D androidMatrixToCATransform3D(float[] android_mat, CGSize sz) {
		CATransform3D trans = new CATransform3D();
		trans.m11 = android_mat[0];
		trans.m12 = android_mat[3];
		trans.m13 = android_mat[6];
		trans.m14 = (double)0.0;
		trans.m21 = android_mat[1];
		trans.m22 = android_mat[4];
		trans.m23 = android_mat[7];
		trans.m24 = (double)0.0;
		trans.m31 = (double)0.0;
		trans.m32 = (double)0.0;
		trans.m33 = (double)1.0;
		trans.m34 = (double)0.0;
		trans.m41 = android_mat[2];
		trans.m42 = android_mat[5];
		trans.m43 = (double)0.0;
		trans.m44 = android_mat[8];

		return trans;
	}

	/**
	 * Writes only nine slots, the reverse of androidMatrixToCATransform3D, except that slots 2 and
	 * 5 take m31 + m41 and m32 + m42; a round trip from a nine-entry array returns the same
	 * values, since m31 and m32 are zero there.
	 */
	public static void CATransform3DToAndroidMatrix(CATransform3D trans, float[] android_mat, CGSize sz) {
		android_mat[0] = (float)trans.m11;
		android_mat[3] = (float)trans.m12;
		android_mat[6] = (float)trans.m13;
		android_mat[1] = (float)trans.m21;
		android_mat[4] = (float)trans.m22;
		android_mat[7] = (float)trans.m23;
		android_mat[2] = (float)trans.m31 + (float)trans.m41;
		android_mat[5] = (float)trans.m32 + (float)trans.m42;
		android_mat[8] = (float)trans.m44;
	}
}
