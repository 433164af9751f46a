/*
 * Edits widget appearance: a pair of radio buttons picks shape or color style, and a seek bar sets
 * background opacity. onCreate binds the radios and then calls loadPreferences, which reads the
 * shared WidgetSettings. onStop writes both values back and asks the widget manager to refresh.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import rs.lib.locale.Strings;

import yo.app.R;
import yo.host.Host;
import yo.widget.WidgetSettings;

public class WidgetSettingsActivity extends BaseOptionsActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Strings.get("Widgets"));
        
        setContentView(R.layout.widget_settings_layout);
        shapeRadio = (RadioButton) findViewById(R.id.rb_shape);
        colorRadio = (RadioButton) findViewById(R.id.rb_color);
        
        TextView textView;
    
        textView = (TextView)findViewById(R.id.weather_icons_label);
        textView.setText(Strings.get("Weather icons"));
        
        textView = (TextView)findViewById(R.id.background_alpha_label);
        textView.setText(Strings.get("Background"));
        
        loadPreferences();
    }

    private void loadPreferences() {
        WidgetSettings widgetSettings = Host.getInstance().getHostModel().getWidgetSettings();
        String style = null;
        if (widgetSettings.hasColorStyle()) style = widgetSettings.getColorStyle();
        // A stored color style wins. With no style and more than one option, shape is chosen. With
        // no style and at most one option, style stays null and the color radio is checked.
        if (widgetSettings.getAllOptions().size() > 1 && style == null) style = "shape";
        ("shape".equalsIgnoreCase(style) ? shapeRadio : colorRadio).setChecked(true);
       
        SeekBar seekBar = (SeekBar)findViewById(R.id.background_alpha_seekBar);
        seekBar.setVisibility(View.VISIBLE);
        // Alpha is a fraction from 0 to 1 shown on a 0 to 100 scale; for example, 0.4 sets
        // progress 40, and saving divides 40 back to 0.4.
        seekBar.setProgress((int)(widgetSettings.getBackgroundAlpha()*100));
    }

    @Override
    protected void onStop() {
    	savePreferences();
    	super.onStop();
    }

    private void savePreferences() {
        WidgetSettings widgetSettings = Host.getInstance().getHostModel().getWidgetSettings();

        SeekBar seekBar = (SeekBar)findViewById(R.id.background_alpha_seekBar);
        widgetSettings.setBackgroundAlpha((float)seekBar.getProgress()/100);
        // Only two styles are written: colorBright when the color radio is checked, otherwise
        // shape.
        String style = colorRadio.isChecked() ? "colorBright" : "shape";
        widgetSettings.setColorStyle(style);
        Host.getInstance().getWidgetManager().refresh();
    }
    
    /**
     * Assigned in onCreate before loadPreferences reads them; loading and saving both depend on
     * that order.
     */
    private RadioButton shapeRadio;
    private RadioButton colorRadio;
}
