package app.files;

import java.io.Closeable;

public abstract class Closeables {
	
	/**
	 * Closes a Closeable if it is not null. When a throwable is already given, a failure while closing is
	 * added to it as suppressed instead of being thrown.
	 */
	public static final void closeFinally(Closeable closeable, Throwable throwable) {
		// Closing while a throwable is already in flight must not replace it, so a close failure
		// is then added to it as suppressed.
		try {
			if (closeable != null) {
				if (throwable == null) {
					closeable.close();
				} else {
					try {
						closeable.close();
					} catch (Throwable closeFailure) {
						throwable.addSuppressed(closeFailure);
					}
				}
			}
		} catch (Throwable undeclared) {
			// Rethrows as is, so a checked IOException from close escapes although none is
			// declared.
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
