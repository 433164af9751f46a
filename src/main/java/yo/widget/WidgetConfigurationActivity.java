/*
 * Runs the screen where the user sets up a home-screen app widget: its location, whether controls
 * show, the weather icon style, a light, dark or custom colour theme, background transparency and
 * rounded corners. Every control edits m_widgetSettings, a clone of the host's saved
 * WidgetSettings, and calls updatePreview, which inflates the RemoteViews of a non-interactive
 * WidgetController into the layout. buildResultIntent copies the choices into the host's shared
 * settings and hands the result intent to WidgetManager.configureWidget. It runs from the Create
 * Widget button for a new widget and from every onStop for an existing one. m_widgetController
 * stays null until setupPreview runs at the end of onCreate, so code reached earlier checks it
 * before refreshing.
 */
package yo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.util.ExceptionUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.view.ColorBoxTextView;

public class WidgetConfigurationActivity extends AppCompatActivity implements ColorPickerDialogListener {
	private int m_widgetId;
	/**
	 * Holds Location.ID_HOME or a concrete location id, and is sent as the "selectedId" extra of
	 * the result intent.
	 */
	private String m_selectedLocationId;
	/**
	 * Working copy that all preview edits go to. The host's settings change only when
	 * buildResultIntent copies fields back.
	 */
	private WidgetSettings m_widgetSettings;
	private Switch m_showControlsSwitch;
	private WidgetController m_widgetController;
	private int mWidgetType;
	/**
	 * Set through setShowControls and only read in onCreate to show or hide the switch, so it must
	 * be set before onCreate runs.
	 */
	private boolean mShowControls;
	/**
	 * Read from the "extra_new_widget" extra, which defaults to true. It decides whether the
	 * create button shows and whether onStop saves.
	 */
	private boolean mIsNewWidget;

	/**
	 * Host's shared settings, read in onCreate for the starting state of every control.
	 */
	private WidgetSettings m_savedSettings;
	private RadioButton mShapeRadio;
	private RadioButton mColorRadio;
	private RadioButton mColorBrightRadio;
	private TextView locationNameView;
	private ColorBoxTextView mBackgroundColorView;
	private ColorBoxTextView mTextColorView;
	private View mIconsSection;
	private RadioButton mThemeLightRadio;
	private RadioButton mThemeDarkRadio;
	private RadioButton mThemeCustomRadio;
	private View mCustomThemeSection;
	private Switch m_roundedCornersSwitch;

	/**
	 * The type picks which controller and which default size config WidgetManager supplies for the
	 * preview.
	 */
	public WidgetConfigurationActivity(int widgetType) {
		super();
		mWidgetType = widgetType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log2.debug) Log2.log("WidgetConfigurationActivity.onCreate()");

		// Ends without setting a result when the host failed to start.
		if (Host.getInstance().startupError != null) {
			finish();
			return;
		}

		m_widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id there is nothing to configure, so the activity closes at once.
        if(m_widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

		setContentView(R.layout.widget_configuration_layout);

		TextView locationsTitle = (TextView)findViewById(R.id.location_title);
		locationsTitle.setText(Strings.get("Location"));

		handleIntent(getIntent());

		locationNameView = (TextView)findViewById(R.id.location_name);
		locationNameView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLocationPicker();
			}
		});

		m_showControlsSwitch = (Switch) findViewById(R.id.show_controls_switch);
		m_showControlsSwitch.setText(Strings.get("Show controls"));
		m_showControlsSwitch.setVisibility(mShowControls ? View.VISIBLE : View.GONE);

		TextView iconsTitleLabel = (TextView)findViewById(R.id.weather_icons_label);
		iconsTitleLabel.setText(Strings.get("Weather icons"));

		TextView themeLabel = (TextView)findViewById(R.id.theme_label);
		themeLabel.setText(Strings.get("Theme"));

		mCustomThemeSection = findViewById(R.id.custom_theme_section);
		mShapeRadio = (RadioButton)findViewById(R.id.rb_shape);
		// Below API 21 the foreground layer of the blue background shape is wrapped and tinted in
		// code with the shape tint colour.
		if (Build.VERSION.SDK_INT < 21) {
			LayerDrawable l = (LayerDrawable)ContextCompat.getDrawable(this, R.drawable.weather_icon_blue_background_shape);
			Drawable foreground = DrawableCompat.wrap(l.findDrawableByLayerId(R.id.weather_icon_layer));
			DrawableCompat.setTint(foreground, ContextCompat.getColor(this, R.color.weather_icon_shape_tint));
			l.setDrawableByLayerId(R.id.weather_icon_layer, foreground);
		}

		mColorRadio = (RadioButton)findViewById(R.id.rb_color);
		mColorBrightRadio = (RadioButton)findViewById(R.id.rb_color_bright);

		m_savedSettings = Host.getInstance().getHostModel().getWidgetSettings();
		// Options for this widget start on the home location. Later getOptions(m_widgetId) calls
		// on the working copy look up this object.
		m_widgetSettings = (WidgetSettings) m_savedSettings.clone();
		WidgetOptions options = new WidgetOptions(m_widgetId, mWidgetType, Location.ID_HOME);
		m_widgetSettings.addOptions(options);
		
		mIsNewWidget = getIntent().getBooleanExtra("extra_new_widget", true);
		// A new widget takes the global showControls default, except INSPECTOR, which starts with
		// controls off. An existing widget copies its own saved per-widget flag, so the saved
		// settings must already hold options for m_widgetId.
		if (mIsNewWidget) {
			boolean showControls = m_savedSettings.showControls;
			if (mWidgetType == WidgetManager.INSPECTOR) {
				// controls start off for this widget type
				showControls = false;
			}
			m_showControlsSwitch.setChecked(showControls);
			options.setShowControls(showControls);
		} else {
			options.setShowControls(m_savedSettings.getOptions(m_widgetId).isShowControls());
			m_showControlsSwitch.setChecked(options.isShowControls());
		}

		m_showControlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_widgetSettings.getOptions(m_widgetId).setShowControls(isChecked);
				updatePreview();
			}
		});

		String colorStyle = null;
		if (m_savedSettings.hasColorStyle()) {
			colorStyle = m_savedSettings.getColorStyle();
		} else {
			boolean isThemeCustoms = m_savedSettings.getAllOptions().size() > 1;
			if (isThemeCustoms) colorStyle = "shape";
		}
		checkStyleRadio(colorStyle);

		mShapeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				m_widgetSettings.setColorStyle("shape");
				updatePreview();
			}
		});

		mColorRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				m_widgetSettings.setColorStyle("color");
				updatePreview();
			}
		});

		mColorBrightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				m_widgetSettings.setColorStyle("colorBright");
				updatePreview();
			}
		});

		mIconsSection = findViewById(R.id.icons_section);

		mBackgroundColorView = (ColorBoxTextView)findViewById(R.id.background_color);
		mTextColorView = (ColorBoxTextView)findViewById(R.id.text_color);

		mBackgroundColorView.setText(Strings.get("Background color..."));
		mTextColorView.setText(Strings.get("Text color") + "...");

		mBackgroundColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickColor(view.getId());
			}
		});
		mTextColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickColor(view.getId());
			}
		});
		mThemeLightRadio = (RadioButton)findViewById(R.id.rb_theme_light);
		mThemeDarkRadio = (RadioButton)findViewById(R.id.rb_theme_dark);
		mThemeCustomRadio = (RadioButton)findViewById(R.id.rb_theme_custom);

		// init builtin
		switch (m_savedSettings.theme) {
		case 0:
			mThemeLightRadio.setChecked(true);
			break;
		case 2:
			mThemeCustomRadio.setChecked(true);
			break;
		default:
			mThemeDarkRadio.setChecked(true);
			break;
		}

		// Presets 0 and 1 overwrite the cloned colours with fixed ones, while 2 keeps the saved
		// custom colours. No preview refresh happens yet because m_widgetController is still null.
		applyThemePreset(m_savedSettings.theme);

		// Both preset radios show a sample 10-degree temperature drawn in that preset's text
		// colour, so each acts as a swatch.
		mThemeLightRadio.setText(WeatherUtil.formatTemperature(10f, true, true));
		mThemeLightRadio.setTextColor(0xff334357);

		mThemeDarkRadio.setText(WeatherUtil.formatTemperature(10f, true, true));
		mThemeDarkRadio.setTextColor(Color.WHITE);

		mThemeCustomRadio.setText(Strings.get("Custom") +  "...");

		final RadioGroup predefinedThemesGroup = (RadioGroup) findViewById(R.id.rg_predefined_themes);
		final RadioGroup customThemeGroup  = (RadioGroup) findViewById(R.id.rg_custom_theme);

		// Light and dark sit in one RadioGroup and custom in another. Each listener clears the
		// other group so that only one of the three stays checked.
		mThemeLightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				applyThemePreset(0);
				customThemeGroup.clearCheck();
			}
		});

		mThemeDarkRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				applyThemePreset(1);
				customThemeGroup.clearCheck();
			}
		});

		mThemeCustomRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) return;
				// The theme is read before applyThemePreset(2) overwrites it. Coming from dark
				// checks the shape radio and coming from light checks the colour radio, and that
				// radio's listener then writes the style and refreshes the preview.
				int theme = m_widgetSettings.theme;
				if (theme == 1) {
					checkStyleRadio("shape");
				} else if (theme == 0) {
					checkStyleRadio("color");
				}
				applyThemePreset(2);
				predefinedThemesGroup.clearCheck();
			}
		});

		TextView opacityLabel = (TextView)findViewById(R.id.background_alpha_label);
		opacityLabel.setText(Strings.get("Transparency"));

		m_roundedCornersSwitch = (Switch) findViewById(R.id.rounded_corners);
		m_roundedCornersSwitch.setChecked(m_savedSettings.roundedCorners);
		m_roundedCornersSwitch.setText(Strings.get("Rounded corners"));
		m_roundedCornersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_widgetSettings.roundedCorners = isChecked;
				// Forecast controllers rebuild their remote views first so the corner change shows
				// in the refreshed preview.
				refreshForecastPreview();
				updatePreview();
			}
		});

		View createWidgetButton = findViewById(R.id.create_widget_button);
		createWidgetButton.setVisibility(mIsNewWidget ? View.VISIBLE: View.GONE);


		// setupControls sets m_selectedLocationId and the seek bar before setupPreview creates the
		// controller and draws the first preview.
		setupControls();
		setupPreview();
	}

	/**
	 * Matching ignores case. Anything other than "color" or "colorBright", null included, checks
	 * the shape radio. Once listeners are attached, checking a radio also fires its listener.
	 */
	private void checkStyleRadio(String style) {
		RadioButton b = mShapeRadio;
		if ("color".equalsIgnoreCase(style)) {
			b = mColorRadio;
		} else if ("colorBright".equalsIgnoreCase(style)) {
			b = mColorBrightRadio;
		}
		b.setChecked(true);
	}

	/**
	 * The clicked view's id serves as the dialog id so onColorSelected can tell which colour was
	 * picked. The OR forces full opacity, for example 0x00334357 becomes 0xff334357, since
	 * transparency comes from the seek bar instead.
	 */
	private void pickColor(int colorTarget) {
		int color = colorTarget == R.id.background_color ? m_widgetSettings.backgroundColor :  m_widgetSettings.textColor;
		ColorPickerDialog.newBuilder()
				.setDialogType(ColorPickerDialog.TYPE_CUSTOM)
				.setShowAlphaSlider(false)
				.setDialogId(colorTarget)
				.setColor(0xff << 24 | color)
				.show(this);
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		refreshForecastPreview();

		// Any dialog id other than the background view's is taken as the text colour.
		if (dialogId == R.id.background_color) {
			setBackgroundColor(color);
		} else {
			setTextColor(color);
		}
	}

	@Override
	public void onDialogDismissed(int dialogId) {
	}

	private void setTextColor(int color) {
		m_widgetSettings.textColor = color;
		mTextColorView.setBoxColor(color);
		updatePreview();
	}

	private void setBackgroundColor(int color) {
		m_widgetSettings.backgroundColor = color;
		mBackgroundColorView.setBoxColor(color);
		updatePreview();
	}

	/**
	 * Index 0 is light (white background, "color" icons) and 1 is dark ("shape" icons); both hide
	 * the custom colour pickers. Index 2 keeps the current colours, shows them in the boxes and
	 * reveals the pickers. Any other index only stores the number.
	 */
	private void applyThemePreset(int themeIndex) {
		switch (themeIndex) {
			case 0:
				m_widgetSettings.backgroundColor = Color.WHITE;
				m_widgetSettings.textColor = 0xff334357;
				m_widgetSettings.setColorStyle("color");
				mCustomThemeSection.setVisibility(View.GONE);
				break;
			case 1:
				m_widgetSettings.backgroundColor = 0xff02192e;
				m_widgetSettings.textColor = Color.WHITE;
				m_widgetSettings.setColorStyle("shape");
				mCustomThemeSection.setVisibility(View.GONE);
				break;
			case 2:
				mBackgroundColorView.setBoxColor(m_widgetSettings.backgroundColor);
				mTextColorView.setBoxColor(m_widgetSettings.textColor);
				mCustomThemeSection.setVisibility(View.VISIBLE);
				break;
		}
		m_widgetSettings.theme = themeIndex;
		// During onCreate the controller does not exist yet, so the refresh is skipped there.
		if (m_widgetController != null) {
			refreshForecastPreview();
			updatePreview();
		}
	}

	/**
	 * Builds parallel id and name lists for a single-choice dialog. Entry 0 is "Home", labelled
	 * with the resolved home location's name when one is known.
	 */
	private void showLocationPicker() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		final ArrayList<String> idList = new ArrayList<String>(locationManager.getIds());
		ArrayList<String> nameList = new ArrayList<String>();
		String homeLocationId = locationManager.resolveHomeId();
		// The resolved home id fills slot 0 only to keep both lists aligned. Tapping slot 0
		// reports Location.ID_HOME instead of that id.
		idList.add(0, homeLocationId);
		String name = Strings.get("Home");
		String homeLocationName = null;
		if (homeLocationId != null) {
			LocationInfo homeInfo = LocationInfoCollection.geti().get(homeLocationId);
			if (homeInfo != null) {
				homeLocationName = homeInfo.getName();
			}
		}
		if (homeLocationName != null) name = name + " (" + homeLocationName + ")";
		nameList.add(name);
		// Stays 0, the Home entry, unless a later entry's id equals m_selectedLocationId.
		int position = 0;
		// Entries with no LocationInfo are dropped from both lists, so a list index is an idList
		// index.
		for (int i = 1; i < idList.size(); i++) {
			String id = idList.get(i);
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) {
				// Stepping i back revisits the index that the next id has shifted into. For
				// example, with [home, a, b] where a has no info, a is removed at 1, i drops to 0,
				// the loop adds one, and b is read at 1.
				idList.remove(i--);
				continue;
			}
			nameList.add(info.getName());
			if (ExceptionUtil.equal(m_selectedLocationId ,id)) {
				position = i;
			}
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(Strings.get("Locations"));
		String[] elements = new String[nameList.size()];
		nameList.toArray(elements);

		b.setSingleChoiceItems(elements, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
				String id = idList.get(index);
				if (index == 0) id = Location.ID_HOME;
				WidgetConfigurationActivity.this.onLocationTapped(id);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = b.create();
        dialog.show();

	}

	/**
	 * A checked light or dark preset decides the style, "color" or "shape", whatever the icon
	 * radios show. Custom falls through to the icon radios, and nothing checked gives "shape".
	 */
	private String getSelectedStyle() {
		if (mThemeLightRadio.isChecked()) {
			return "color";
		} else if (mThemeDarkRadio.isChecked()) {
			return "shape";
		} else if (mColorRadio.isChecked()) {
			return "color";
		} else if (mColorBrightRadio.isChecked()) {
			return "colorBright";
		} else {
			return "shape";
		}
	}

	/**
	 * Shows the current wallpaper behind the preview when one can be loaded. The controller gets
	 * this widget's options and the working settings, draws no live widget and ignores taps. Every
	 * event it dispatches rebuilds the preview.
	 */
	private void setupPreview() {
		View preview = findViewById(R.id.preview);
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		Drawable drawable = wallpaperManager.getDrawable();
        if(drawable != null) {
        	ViewCompat.setBackground(preview, drawable);
        }

		WidgetOptions options = m_widgetSettings.getOptions(m_widgetId);

		WidgetManager widgetManager = Host.getInstance().getWidgetManager();
		m_widgetController = widgetManager.createController(this, mWidgetType, options);
		m_widgetController.setStyle(m_widgetSettings);
		m_widgetController.setRemoteViewsEnabled(false);
		m_widgetController.setInteractive(false);
		m_widgetController.eventDispatcher.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				updatePreview();
			}
		});
		m_widgetController.start();
		updatePreview();
	}

	private void updatePreview() {
		View preview = findViewById(R.id.preview);
		ViewGroup parent = (ViewGroup)findViewById(R.id.preview_holder);
		WidgetManager widgetManager = Host.getInstance().getWidgetManager();
        WidgetConfig settings = null;
        // Per-widget size options exist only from API 16 on. Missing or invalid options fall back
        // to the widget type's default config.
        if (Build.VERSION.SDK_INT > 15) {
            Bundle opts = AppWidgetManager.getInstance(this).getAppWidgetOptions(m_widgetId);
            if (opts != null) {
				settings = new WidgetConfig(opts);
            }
        }
		if (settings == null || !settings.isValid()) {
			settings = widgetManager.getDefaultConfig(this, mWidgetType);
		}
		m_widgetController.setConfig(settings);
		RemoteViews views = m_widgetController.createRemoteViews();
        View instance = views.apply(getApplicationContext(), parent);
		int orientation = getResources().getConfiguration().orientation;

		// Portrait uses the minimum width and maximum height, landscape the maximum width and
		// minimum height, both converted from dp to pixels. The preview area is that height plus
		// one content margin above and one below.
		boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
		int spaceWidth = LayoutUtils.convertDipToPixels(this, isPortrait ? settings.minWidth : settings.maxWidth);
		int spaceHeight = LayoutUtils.convertDipToPixels(this, isPortrait ? settings.maxHeight : settings.minHeight);

		FrameLayout.LayoutParams sl = (FrameLayout.LayoutParams)parent.getLayoutParams();
		sl.width = spaceWidth;
		sl.height = spaceHeight;
		parent.setLayoutParams(sl);
		RelativeLayout.LayoutParams rl =  (RelativeLayout.LayoutParams)preview.getLayoutParams();
		rl.height = spaceHeight + 2 * getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		preview.setLayoutParams(rl);

		// The previous inflated instance is removed so that each call shows exactly one copy of
		// the widget.
		parent.removeAllViews();
		parent.addView(instance);

	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		// Below API 11 returning null makes the inflater create views itself.
		return Build.VERSION.SDK_INT >= 11 ? super.onCreateView(parent, name, context, attrs) : null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Log2.debug) Log2.log("WidgetConfigurationActivity.onDestroy()");
		// Releases the preview controller, then the wallpaper bitmap that setupPreview loaded.
		if (m_widgetController != null) {
			m_widgetController.dispose();
			m_widgetController = null;
		}
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        wallpaperManager.forgetLoadedWallpaper();
	}

	@Override
	protected void onStop() {
		// An existing widget is saved every time the screen stops, without setting an activity
		// result. A new widget is saved only through the create button.
		if (!mIsNewWidget) {
			buildResultIntent();
		}

		super.onStop();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		cleanup();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only the stored intent changes, so a later intent does not re-read the widget id or
		// other extras.
		setIntent(intent);

		handleIntent(intent);

	}

	private void handleIntent(Intent intent) {
		setIntent(intent);
		Log2.log("WidgetConfigurationActivity.onNewIntent()");
	}

	private void setupControls() {

		m_selectedLocationId = Location.ID_HOME;
		// An existing widget starts on its saved location. The label must be updated after this,
		// since updateLocationLabel needs a non-null id.
		if (!mIsNewWidget) {
			m_selectedLocationId = m_savedSettings.getOptions(m_widgetId).locationId;
		}

		updateLocationLabel();
		WidgetSettings ws = Host.getInstance().getHostModel().getWidgetSettings();

		SeekBar alphaSeekBar = (SeekBar)findViewById(R.id.background_alpha_seekBar);
		alphaSeekBar.setVisibility(View.VISIBLE);

		// Alpha runs 0 to 1 and the bar 0 to 100. The cast truncates, so 0.357 shows as 35, and
		// moving the bar stores progress / 100 in the working copy.
		alphaSeekBar.setProgress((int)(ws.getBackgroundAlpha() * 100));
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				m_widgetSettings.setBackgroundAlpha(seekBar.getProgress()/100f);
				updatePreview();
			}
		});

		Button createWidgetButton = (Button)findViewById(R.id.create_widget_button);
		createWidgetButton.setText(Strings.get("Create Widget"));
		createWidgetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createWidgetAndFinish();
			}
		});

	}

	private void cleanup() {
	}

	/**
	 * Returns RESULT_OK with the widget id extra, after buildResultIntent has saved the settings
	 * and configured the widget.
	 */
	private void createWidgetAndFinish() {
		if (Log2.debug) Log2.log("createWidgetAndFinish(), widgetId=" + m_widgetId);
		Intent resultValue = buildResultIntent();
		setResult(Activity.RESULT_OK, resultValue);
		finish();
	}

	/**
	 * The saved settings take the transparency from the seek bar, the style from the radios
	 * through getSelectedStyle, the flag from the switch, and the colours, theme and corners from
	 * the working copy. The forecast preview and this widget's running forecast controller are
	 * refreshed before configureWidget receives the intent.
	 */
	private Intent buildResultIntent() {
		Intent resultValue = new Intent();
		resultValue.setClass(this, WidgetConfigurationActivity.class);
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_widgetId);
		resultValue.putExtra("selectedId", m_selectedLocationId);
		resultValue.putExtra("showControls", m_showControlsSwitch.isChecked());
		WidgetSettings ws = Host.getInstance().getHostModel().getWidgetSettings();
		SeekBar alphaSeekBar = (SeekBar) findViewById(R.id.background_alpha_seekBar);
		ws.setBackgroundAlpha(alphaSeekBar.getProgress() / 100f);
		ws.setColorStyle(getSelectedStyle());
		ws.showControls = m_showControlsSwitch.isChecked();
		ws.backgroundColor = m_widgetSettings.backgroundColor;
		ws.textColor = m_widgetSettings.textColor;
		ws.theme = m_widgetSettings.theme;
		ws.roundedCorners = m_widgetSettings.roundedCorners;
		WidgetManager widgetManager = Host.getInstance().getWidgetManager();
		refreshForecastPreview();
		refreshForecastController();
		widgetManager.configureWidget(this, mWidgetType, m_widgetId, resultValue);
		return resultValue;
	}

	private void refreshForecastPreview() {
		if (m_widgetController instanceof ForecastWidgetController) {
			((ForecastWidgetController) m_widgetController).updateRemoteViews();
		}
	}

	private void refreshForecastController() {
		// Looks up the controller WidgetManager keeps for the placed widget, not the preview's, so
		// the widget itself redraws.
		WidgetController wc = Host.getInstance().getWidgetManager().getController(m_widgetId);
		if (wc instanceof ForecastWidgetController) {
			((ForecastWidgetController) wc).updateRemoteViews();
		}
	}

	private void onLocationTapped(String id) {

		Log2.log(id + " tapped");
		// "select_location" opens the search screen. Any other id becomes the selection, is stored
		// in this widget's working options, and makes the preview controller reload its location.
		if ("select_location".equalsIgnoreCase(id)) {
			startLocationSearch();
		} else {
			m_selectedLocationId = id;
			m_widgetSettings.getOptions(m_widgetId).locationId = m_selectedLocationId;
			if (m_widgetController != null) {
				m_widgetController.onLocationChanged();
			}
			updateLocationLabel();
		}
	}


	/**
	 * A known location shows its name. Home shows "Home" followed by the resolved home location's
	 * name in brackets when it can be found. The id comparison ignores case.
	 */
	private void updateLocationLabel() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		String name = "";
		LocationInfo info = LocationInfoCollection.geti().get(m_selectedLocationId);
		if (info != null) name = info.getName();
		if (m_selectedLocationId.equalsIgnoreCase(Location.ID_HOME)) name = Strings.get("Home");
		String homeLocationName = null;
		if (m_selectedLocationId.equalsIgnoreCase(Location.ID_HOME)) {
			String homeLocationId = locationManager.resolveHomeId();
			if (homeLocationId != null) {
				LocationInfo homeInfo = LocationInfoCollection.geti().get(homeLocationId);
				if (homeInfo != null) {
					homeLocationName = homeInfo.getName();
				}
			}
			if (homeLocationName != null) name = name + " (" + homeLocationName + ")";
		}
		locationNameView.setText(name);
	}

	private void startLocationSearch() {
		Intent intent = new Intent();
		intent.setClass(this, LocationSearchActivity.class);
		// The search screen opens single-top with ACTION_SEARCH and an empty query, carrying the
		// location server URL and server language. Request code 1 is the one onActivityResult
		// handles.
		intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, "");
		String url = YoServer.geti().locationServerUrl;
		if (url == null) {
			// A missing server URL throws instead of opening a search that has no server.
			throw new RuntimeException("locationServerUrl is null, skipped");
		}
		intent.putExtra("extraServerUrl", url);
		intent.putExtra("extraLanguage", Strings.getServerLanguage(Strings.getLocale()));
		startActivityForResult(intent, 1);
	}

	private void onSuggestionSelected(String locationId, String name) {
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		// A suggestion with no known LocationInfo is logged and ignored.
		if (info == null) {
			Log2.warning("onSuggestionSelected(), info is null, skipped");
			return;
		}
		showLocation(info);
	}

	/**
	 * Relabels and checks the first radio of the locations group and sets the id that
	 * buildResultIntent sends as "selectedId".
	 */
	private void showLocation(LocationInfo info) {
		RadioGroup group = (RadioGroup)findViewById(R.id.widget_locations_radio_group);
		RadioButton locationRadioButton = (RadioButton) group.getChildAt(0);
		locationRadioButton.setText(info.getName() + " (" + Strings.get("Tap to search for a location") + ")");
		// always first
		locationRadioButton.setChecked(true);
		m_selectedLocationId = info.getId();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log2.log("onActivityResult, requestCode=" + requestCode);
		// Code 1 matches the request made in startLocationSearch. The chosen id and name come back
		// as the "extraLocationId" and "extraName" extras.
		switch (requestCode) {
			case 1:
				// the search screen may be closed without a result
				if (data == null) break;
				String locationId = data.getStringExtra("extraLocationId");
				String name = data.getStringExtra("extraName");
				onSuggestionSelected(locationId, name);
				break;
		}
	}

	/**
	 * Only affects the switch's visibility when called before onCreate reads mShowControls.
	 */
	public void setShowControls(boolean show) {
		mShowControls = show;
	}
}
