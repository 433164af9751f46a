package yo.app;

/**
 * The answer to a runtime permission request: granted or not.
 */
public interface PermissionCallback {
	/**
	 * Called with false whenever the permission is not granted.
	 */
	void onResult(boolean granted);
}
