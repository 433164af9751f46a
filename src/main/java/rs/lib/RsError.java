package rs.lib;

/**
 * Why a task failed: an id that code can test, a message for people and the cause, if any.
 */
public class RsError {
	private final String myId;
	private final String myMessage;
	private final Throwable myCause;

	public RsError(String id, String message) {
		this(id, message, null);
	}

	public RsError(Throwable cause) {
		// The message is the cause's toString, or "null" for a null cause.
		this("error", String.valueOf(cause), cause);
	}

	public RsError(Throwable cause, String message) {
		this("error", message, cause);
	}

	private RsError(String id, String message, Throwable cause) {
		myId = id;
		myMessage = message;
		myCause = cause;
	}

	public String getId() {
		return myId;
	}

	public String getMessage() {
		return myMessage;
	}

	@Override
	public String toString() {
		// The cause part is left out when there is none.
		return "RsError(id=" + myId + ", message=" + myMessage + (myCause != null ? ", cause=" + myCause : "") + ")";
	}
}
