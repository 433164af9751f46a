/*
 * Shows the main screen's extra actions as a dialog list and runs the chosen one on the fragment.
 * Labels are translated on each open, and a tap's position goes to run, which calls the matching
 * fragment method.
 */
package yo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import rs.lib.locale.Strings;

import yo.app.activity.MainFragment;

/**
 * The menu of the "more" button: the main screen's actions that nothing else on it starts.
 */
public class MainMenu {
	/**
	 * The order must match run's switch, where each case index is the label at that position;
	 * changing one without the other runs the wrong action.
	 */
	private static final String[] LABELS = new String[] {"Settings", "Share", "Radar", "Add widget", "Organizer", "Rate the app", "Support"};
	private final MainFragment myFragment;
	private AlertDialog myDialog;

	public MainMenu(MainFragment fragment) {
		myFragment = fragment;
	}

	public void open() {
		// Tapping again while the dialog is up does not open a second one.
		if (myDialog != null && myDialog.isShowing()) return;
		String[] items = new String[LABELS.length];
		for (int i = 0; i < LABELS.length; i++) items[i] = Strings.get(LABELS[i]);
		myDialog = new AlertDialog.Builder(myFragment.getActivity())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						run(which);
					}
				})
				.create();
		myDialog.show();
	}

	private void run(int item) {
		switch (item) {
			case 0:
				myFragment.openSettings();
				break;
			case 1:
				myFragment.share();
				break;
			case 2:
				myFragment.openRadar();
				break;
			case 3:
				myFragment.showWidgetPicker();
				break;
			case 4:
				myFragment.openOrganizer();
				break;
			case 5:
				myFragment.openStorePage();
				break;
			case 6:
				myFragment.sendSupportEmail();
				break;
		}
	}
}
