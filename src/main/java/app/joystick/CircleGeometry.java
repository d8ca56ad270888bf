package app.joystick;

import android.graphics.PointF;

public class CircleGeometry {

	/**
	 * squareSize is half the side length. For example, center (0,0) with size 5 covers -5..5 on
	 * both axes.
	 */
	public static boolean isPointInSquare(float squareCenterX, float squareCenterY, float squareSize, float pointX, float pointY) {
		return pointX>=squareCenterX-squareSize && pointX<=squareCenterX+squareSize &&
			pointY >= squareCenterY-squareSize && pointY <= squareCenterY+squareSize;
	}

	/**
	 * The square test is a cheap pre-filter. Boundary points count as inside, e.g. center (0,0),
	 * size 5, point (3,4): 9+16=25 <= 25.
	 */
	public static boolean isPointInCircle(float circleCenterX, float circleCenterY, float circleSize, float pointX, float pointY) {
		if (isPointInSquare(circleCenterX, circleCenterY, circleSize, pointX, pointY)) {
			float dX = circleCenterX-pointX;
			float dY = circleCenterY-pointY;
			return (dX*dX+dY*dY <= circleSize*circleSize);
		} else {
			return false;
		}
	}

	// The line starts at the circle's center and runs towards lineEnd.
	public static int circleLineIntersection (PointF center, float radius, 
														PointF lineEnd,
														PointF intersectionA, PointF intersectionB) {
		float dx, dy, A, B, C, det, t;

		dx = lineEnd.x - center.x;
		dy = lineEnd.y - center.y;

		A = dx * dx + dy * dy;
		// The line starts at the center, so B is always 0 and C is -radius². This gives t =
		// ±radius/sqrt(A). Example: center (0,0), r 2, end (4,0): A=16, t=±0.5, so the hits are
		// (2,0) toward lineEnd, then (-2,0).
		B = 2 * (dx * (center.x - center.x) + dy * (center.y - center.y));
		C = (center.x - center.x) * (center.x - center.x) + (center.y - center.y) * (center.y - center.y) - radius * radius;

		det = B * B - 4 * A * C;
		// A near zero means lineEnd coincides with center. Both outputs are then zeroed and 0 is
		// returned.
		if ((A <= 0.000001) || (det < 0)) {
			// No real solutions.
			intersectionA.x = 0; intersectionA.y = 0;
			intersectionB.x = 0; intersectionB.y = 0;
			return 0;
		} else if (det == 0) {
			// One solution.
			t = -B / (2 * A);
			intersectionA.x = center.x + t * dx;
			intersectionA.y = center.y + t * dy;
			intersectionB.x = 0; intersectionB.y = 0;
			return 1;
		} else {
			// Two solutions.
			t = (float) ((-B + Math.sqrt(det)) / (2 * A));
			intersectionA.x = center.x + t * dx;
			intersectionA.y = center.y + t * dy;
			t = (float) ((-B - Math.sqrt(det)) / (2 * A));
			intersectionB.x = center.x + t * dx;
			intersectionB.y = center.y + t * dy;
			return 2;
		}
	}
}
