/*
 * myVolumePercent holds the value. The slider is added beside the title in onCreateView and set
 * from the field on each bind, and the user's drags write back to the field. Letting go plays a
 * beep through a ToneGenerator that stays open until the next release, and the owner must call
 * release to free the last one.
 */
package yo.host.ui.options;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * The sound volume, 0..100, on a slider under the title; letting go of the slider plays a short
 * preview at the new volume on the music stream.
 */
public class SoundPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private int myVolumePercent;
	private ToneGenerator myPreview;

	public SoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getVolumePercent() {
		return myVolumePercent;
	}

	public void setVolumePercent(int percent) {
		myVolumePercent = percent;
		// notifyChanged rebinds the view, so the slider shows the new value.
		notifyChanged();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View row = super.onCreateView(parent);
		SeekBar seekBar = new SeekBar(parent.getContext());
		// The id lets onBindView find the added slider.
		seekBar.setId(android.R.id.progress);
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(this);
		((ViewGroup) row.findViewById(android.R.id.title).getParent()).addView(seekBar);
		return row;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((SeekBar) view.findViewById(android.R.id.progress)).setProgress(myVolumePercent);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the user's moves are stored; setProgress in onBindView reports fromUser false and
		// does not write back.
		if (fromUser) myVolumePercent = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The previous generator is freed first, so at most one exists; at 0 no tone plays.
		release();
		if (myVolumePercent == 0) return;
		// ToneGenerator takes volume on the same 0..100 scale as the percent.
		myPreview = new ToneGenerator(AudioManager.STREAM_MUSIC, myVolumePercent);
		myPreview.startTone(ToneGenerator.TONE_PROP_BEEP, 300);
	}

	/**
	 * Frees the preview player.
	 */
	public void release() {
		if (myPreview == null) return;
		myPreview.release();
		myPreview = null;
	}
}
