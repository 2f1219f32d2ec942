/*
 * Immutable value type holding four integer insets, convertible to and from
 * android.graphics.Insets. of2 is the factory that maps all-zero values to the shared EMPTY
 * instance, and both max and fromInsets go through it. Equality and hashing are field-wise, so any
 * two instances with the same four values compare equal.
 */
package app.util;

import android.graphics.Insets;

public final class InsetsCompat {
	public static final InsetsCompat EMPTY = new InsetsCompat(0, 0, 0, 0);
	public final int left;
	public final int top;
	public final int right;
	public final int bottom;
	public InsetsCompat(int left, int top, int right, int bottom) {
		this.left   = left;
		this.top    = top;
		this.right  = right;
		this.bottom = bottom;
	}

	/**
	 * Takes each side's maximum separately: (1,0,2,0) and (0,3,1,0) give (1,3,2,0).
	 */
	public static InsetsCompat max (InsetsCompat a, InsetsCompat b) {
		return of2(
				Math.max(a.left, b.left),
				Math.max(a.top, b.top),
				Math.max(a.right, b.right),
				Math.max(a.bottom, b.bottom)
		);
	}
	public static InsetsCompat of2 (int left, int top, int right, int bottom) {
		// All-zero values return the shared EMPTY, so no object is allocated. The public
		// constructor can still create other zero instances, which equals treats as equal to
		// EMPTY.
		if (left == 0 && top == 0 && right == 0 && bottom == 0) {
			return EMPTY;
		} else {
			return new InsetsCompat(left, top, right, bottom);
		}
	}
	public static InsetsCompat fromInsets(Insets insets) {
		return of2(insets.left, insets.top, insets.right, insets.bottom);
	}
	public Insets toPlatformInsets() {
		return InsetsApi.of(left, top, right, bottom);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		InsetsCompat insets = (InsetsCompat) obj;
		if (bottom != insets.bottom) {
			return false;
		}
		if (left != insets.left) {
			return false;
		}
		if (right != insets.right) {
			return false;
		}
		return top == insets.top;
	}

	@Override
	public int hashCode() {

		// Combines the fields in the order left, top, right, bottom with multiplier 31, over the
		// same four fields that equals compares.
		int result = left;
		result = 31 * result + top;
		result = 31 * result + right;
		result = 31 * result + bottom;
		return result;
	}

	@Override
	public String toString() {
		return "Insets{" +
				"left=" + left +
				", top=" + top +
				", right=" + right +
				", bottom=" + bottom +
				'}';
	}

	public static class InsetsApi {

		public static Insets of(int left, int top, int right, int bottom) {
			return Insets.of(left, top, right, bottom);
		}
	}
}
