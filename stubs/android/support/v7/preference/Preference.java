// Stand-in for the support preference library's Preference (android.support.v7.preference; no
// version is served): a row with title and summary that PreferenceFragmentCompat shows. A tap runs
// onClick() (subclasses change their value there, asking the change listener first), then the
// click listener. Nothing is persisted: callers load and save the values themselves.
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
	static final String NS = "http://schemas.android.com/apk/res/android";

	public interface OnPreferenceClickListener {
		boolean onPreferenceClick(Preference preference);
	}

	public interface OnPreferenceChangeListener {
		boolean onPreferenceChange(Preference preference, Object newValue);
	}

	final Context myContext;
	private final String myKey;
	private CharSequence myTitle;
	private CharSequence mySummary;
	private boolean myEnabled;
	private OnPreferenceClickListener myClickListener;
	private OnPreferenceChangeListener myChangeListener;
	PreferenceGroup myParent;
	int myOrder = -1;
	private View myView;

	/**
	 * Only attributes in the android namespace are read here; the support library also reads its
	 * own app namespace ones, such as app:key.
	 */
	public Preference(Context context, AttributeSet attrs) {
		myContext = context;
		CharSequence key = text(context, attrs, "key");
		myKey = key == null ? null : key.toString();
		myTitle = text(context, attrs, "title");
		mySummary = text(context, attrs, "summary");
		myEnabled = attrs.getAttributeBooleanValue(NS, "enabled", true);
	}

	static CharSequence text(Context context, AttributeSet attrs, String name) {
		int id = attrs.getAttributeResourceValue(NS, name, 0);
		return id != 0 ? context.getText(id) : attrs.getAttributeValue(NS, name);
	}

	public String getKey() {
		return myKey;
	}

	public void setTitle(CharSequence title) {
		myTitle = title;
		notifyChanged();
	}

	CharSequence getTitle() {
		return myTitle;
	}

	public void setSummary(CharSequence summary) {
		mySummary = summary;
		notifyChanged();
	}

	public void setEnabled(boolean enabled) {
		// Dependent preferences are not notified here, unlike the support library's setEnabled.
		myEnabled = enabled;
		notifyChanged();
	}

	/** Nothing is persisted by this stand-in, so there is no initial value to take it from. */
	public void setDefaultValue(Object defaultValue) {
	}

	public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
		myClickListener = listener;
	}

	public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
		myChangeListener = listener;
	}

	public boolean callChangeListener(Object newValue) {
		return myChangeListener == null || myChangeListener.onPreferenceChange(this, newValue);
	}

	void performClick() {
		if (!myEnabled) return;
		onClick();
		// The listener's result is ignored here; in the support library a false result lets the
		// click go on, for example to the preference's intent.
		if (myClickListener != null) myClickListener.onPreferenceClick(this);
	}

	protected void onClick() {
	}

	protected void notifyChanged() {
		if (myView != null) onBindView(myView);
	}

	void notifyHierarchyChanged() {
		Preference root = this;
		while (root.myParent != null) root = root.myParent;
		if (root instanceof PreferenceScreen) ((PreferenceScreen) root).onHierarchyChanged();
	}

	View createView(ViewGroup parent) {
		myView = onCreateView(parent);
		if (!(this instanceof PreferenceGroup)) {
			myView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performClick();
				}
			});
		}
		onBindView(myView);
		return myView;
	}

	/** The row: title and summary, and an empty android.R.id.widget_frame at the end for a subclass's widget. */
	protected View onCreateView(ViewGroup parent) {
		Context context = parent.getContext();
		int padding = dp(context, 16);
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
		row.setMinimumHeight(dp(context, 64));
		TypedValue background = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) row.setBackgroundResource(background.resourceId);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		title.setTextAppearance(context, android.R.style.TextAppearance_Material_Subhead);
		texts.addView(title);
		TextView summary = new TextView(context);
		summary.setId(android.R.id.summary);
		summary.setTextAppearance(context, android.R.style.TextAppearance_Material_Body1);
		summary.setAlpha(0.7f);
		texts.addView(summary);
		FrameLayout widgetFrame = new FrameLayout(context);
		widgetFrame.setId(android.R.id.widget_frame);
		row.addView(widgetFrame);
		return row;
	}

	protected void onBindView(View view) {
		TextView title = (TextView) view.findViewById(android.R.id.title);
		if (title != null) title.setText(myTitle);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		if (summary != null) {
			summary.setText(mySummary);
			summary.setVisibility(TextUtils.isEmpty(mySummary) ? View.GONE : View.VISIBLE);
		}
		// Only the row itself is enabled or disabled here; the support library sets the state on
		// every view inside it.
		view.setEnabled(myEnabled);
		view.setAlpha(myEnabled ? 1f : 0.4f);
	}

	static int dp(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}
}
