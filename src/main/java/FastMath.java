public final class FastMath {

	// Angle of (dx, dy) in radians, 0 <= a < 2*pi; atan on [0, 1] by a polynomial.
	public static float atan2(int dy, int dx) {
		if (dx == 0 && dy == 0)
			return 0F;
		float ax = Math.abs(dx), ay = Math.abs(dy);
		float z = ax >= ay ? ay / ax : ax / ay;
		float z2 = z * z;
		float a = z * (0.9998660F + z2 * (-0.3302995F + z2 * (0.1801410F + z2 * (-0.0851330F + z2 * 0.0208351F))));
		if (ay > ax)
			a = 1.5707964F - a;
		if (dx < 0)
			a = 3.1415927F - a;
		if (dy < 0)
			a = 6.2831855F - a;
		return a;
	}
}
