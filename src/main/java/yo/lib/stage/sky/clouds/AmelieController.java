package yo.lib.stage.sky.clouds;

/**
 * The fun mode's figure among the cumulus clouds: shown only while enabled.
 */
public class AmelieController {
	private boolean myIsEnabled = false;

	public void setEnabled(boolean enabled) {
		myIsEnabled = enabled;
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}
}
