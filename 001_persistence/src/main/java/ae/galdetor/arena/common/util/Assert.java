/*
 * Argument guards that throw IllegalArgumentException with the given message when a condition
 * fails; both isNotNull forms reduce to isTrue(object != null, message).
 */
package ae.galdetor.arena.common.util;

/**
 * Argument checks that throw IllegalArgumentException when they fail.
 */
public final class Assert {

	private Assert() {
	}

	public static void isNotNull(Object object) {
		isNotNull(object, "The argument shouldn't be null");
	}

	public static void isNotNull(Object object, String message) {
		isTrue(object != null, message);
	}

	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}
}
