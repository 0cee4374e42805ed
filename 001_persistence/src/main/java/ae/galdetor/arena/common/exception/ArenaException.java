package ae.galdetor.arena.common.exception;

/**
 * Checked failure of an Arena operation, with a message or the cause it wraps.
 */
public class ArenaException extends Exception {

	private static final long serialVersionUID = 1L;

	public ArenaException(String message) {
		super(message);
	}

	public ArenaException(Throwable cause) {
		super(cause);
	}
}
