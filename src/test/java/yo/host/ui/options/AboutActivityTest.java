/*
 * AboutActivity must load HTML into its WebView that contains the app's version name, the device
 * model and manufacturer, and a call to javaApi.enableDebug(). The test then calls that JavaScript
 * interface method through reflection and expects the debug option to flip and the activity to
 * finish.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import yo.app.R;
import yo.host.model.options.DebugOptions;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutActivityTest extends ScreenTest {

	@Test
	public void pageFilledAndJavaScriptTogglesDebug() throws Exception {
		AboutActivity activity = start(AboutActivity.class).get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_content));
		String html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Build " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName));
		assertTrue(html.contains("\"" + Build.MODEL + "\", manufacturer: \"" + Build.MANUFACTURER + "\""));
		assertTrue(html.contains("javaApi.enableDebug()"));

		boolean wasEnabled = DebugOptions.isEnabled();
		Object javaApi = web.getJavascriptInterface("javaApi");
		Method enableDebug = javaApi.getClass().getMethod("enableDebug");
		// setAccessible lets reflection call the method even when the interface object's class is
		// not public.
		enableDebug.setAccessible(true);
		enableDebug.invoke(javaApi);
		ShadowLooper.idleMainLooper();
		// The test compares against the value before the call, so it passes whether debug started
		// on or off.
		assertTrue(DebugOptions.isEnabled() != wasEnabled);
		assertTrue(activity.isFinishing());
	}
}
