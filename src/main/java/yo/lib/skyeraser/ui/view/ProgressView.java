/*
 * A full-screen overlay that inflates the view_progress layout into itself, paints a translucent
 * grey background, and consumes every touch. While it is shown, nothing inside it or beneath it
 * reacts to input. All three constructors go through initView.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import yo.lib.R;

public class ProgressView extends FrameLayout implements View.OnTouchListener {
    public ProgressView(@NonNull Context context) {
        super(context);
        initView();
    }

    public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_progress, this, true);
        // Because the view registers itself as its own touch listener, onTouch runs before
        // onTouchEvent; both return true, so the event is consumed either way.
        setOnTouchListener(this);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.radar_grey_transparent));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
