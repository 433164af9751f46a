/*
 * Shares the current landscape through an Android send chooser, either as the landscape's own
 * picture file or as a JPEG screenshot of the rendered scene. share runs on the main thread; for a
 * picture landscape stored at an absolute local path it first asks which of the two to send, and
 * every other landscape goes straight to the screenshot. The screenshot route crosses threads:
 * captureScreenshot sets the sharing flag and shows a cancelable progress dialog, the GL thread
 * draws a frame, reads its pixels and builds the texts, then the main thread saves the file and
 * opens the chooser. The sharing and cancelled flags and the subject, caption and shareText fields
 * carry state across those steps.
 */
package yo.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.MainThread;
import android.support.v4.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.AppHost;
import rs.lib.bitmap.GlScreenshot;
import rs.lib.graphics.Stage;
import rs.lib.time.Moment;
import rs.lib.time.TimeRange;
import rs.lib.util.ExceptionUtil;

import yo.app.view.AppView;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;
import yo.lib.stage.landscape.LandscapeInfo;

public class LandscapeShare {
    /**
     * True from captureScreenshot until hideProgress; while it is set, share ignores new requests.
     * Only the screenshot route sets it, so the landscape-file chooser never blocks a later
     * request.
     */
    private boolean sharing;
    private AlertDialog progressDialog;
    /**
     * Reset at the start of each screenshot and set by cancelListener on the main thread; read on
     * the GL thread between capture steps and again on the main thread before the file is written.
     */
    private boolean cancelled;
    /**
     * subject, shareText and caption are written on the GL thread by prepareScreenshot (subject
     * inside buildShareText) and read on the main thread by shareImage afterwards.
     */
    private String subject;
    private String shareText;
    private String caption;
    private MainFragment host;

    public void onPause() {

    }

    public void onResume() {

    }

    public LandscapeShare (MainFragment host) {
        this.host = host;
    }

    private MainActivity getHostActivity() {
        return host.getMainActivity();
    }

    /**
     * Fires when the progress dialog is cancelled, which showProgress allows. The flag only stops
     * later steps and does not interrupt a capture already running.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }
    };

    @MainThread
    public void share() {
        // Throws rather than skipping, because the dialogs and the sharing flag are only touched
        // from the main thread.
        if(Thread.currentThread() != AppHost.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        if(sharing) {
            rs.lib.Log.warning("Share requested while sharing, skipped");
            return;
        }
        LandscapeInfo info = host.getHostController().getAppView().getStage().getLandscape().info;
        String path = info.getLocalPath();
        // ExceptionUtil.equal compares the type. The leading '/' check offers the choice only when
        // the landscape has an absolute local file path, which shareFile turns into a File.
        if(ExceptionUtil.equal(info.getType(), "picture") && path.startsWith("/")) {
            showShareChoice();
        }
        else {
            captureScreenshot();
        }
    }

    private void showShareChoice() {
        CharSequence[] options = new CharSequence[] {rs.lib.locale.Strings.get("Landscape"), rs.lib.locale.Strings.get("Full Screen")};
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setTitle(rs.lib.locale.Strings.get("Share"));
        builder.setItems(options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the 'Landscape' option: it sends the picture file and records
                        // a tracker event. Index 1 is 'Full Screen' and takes the screenshot
                        // route.
                        if(which == 0) {
                            shareFile();
                            AppHost.getInstance().tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("sky_eraser")
                                    .setAction("share")
                                    .build());
                        }
                        else if(which == 1) {
                            captureScreenshot();
                        }
                    }
                });
        builder.show();
    }

    @MainThread
    private void captureScreenshot() {
        // The flags are set before the GL work is queued, so a repeated share() and the cancel
        // listener both see the new run.
        sharing = true;
        cancelled = false;
        showProgress();
        host.getHostController().glThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                prepareScreenshot();
            }
        });
    }

    @MainThread
    private void shareFile() {
        LandscapeInfo info = host.getHostController().getAppView().getStage().getLandscape().info;
        // The landscape is read again here, when the option is picked, so the type is checked
        // again.
        if (!ExceptionUtil.equal(info.getType(), "picture")) return;
        String path = info.getLocalPath();
        File file = new File(path);
        String landscapeName = info.getName();
        // Generated names such as 'landscape_42' are dropped, leaving a subject of the localized
        // product name and 'Landscape' joined by ' | '. A name like 'Harbor' is appended as a
        // third ' | ' part.
        if (landscapeName != null && landscapeName.startsWith("landscape_")) {
            landscapeName = null;
        }
        String productName = rs.lib.locale.Strings.get("YoWindow Weather");
        String localizedLandscape = rs.lib.locale.Strings.get("Landscape");
        String subject = productName + " | " + localizedLandscape;
        if (landscapeName != null) {
            subject += " | " + landscapeName;
        }
        // Plain and HTML versions of the same message; receivers that read EXTRA_HTML_TEXT can
        // show the download link as an anchor.
        String text = rs.lib.locale.Strings.get("YoWindow Weather app required to open the landscape.") + "\n"
                + rs.lib.locale.Strings.get("Download YoWindow Weather") + " https://download.example/app" + "\n";
        String htmlText = rs.lib.locale.Strings.get("YoWindow Weather app required to open the landscape.")
                + "\n<br/><a href=\"https://download.example/app\">Download YoWindow Weather</a>\n<br/>";
        String chooserTitle = rs.lib.locale.Strings.get("Share");
        Intent share=new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
             contentUri = FileProvider.getUriForFile(host.getContext(), "yo.app.fileprovider", file);
        }
        else {
            contentUri = Uri.fromFile(file);
        }        
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        // A custom MIME type rather than an image type, marking the payload as a landscape file.
        share.setType("application/yowindow");
        share.setFlags(share.getFlags()| Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both share routes call beginExternalActivity just before the chooser opens and use
        // request code 11. This route starts the chooser through the activity, so the result goes
        // to the activity's onActivityResult and not to the fragment's.
        host.beginExternalActivity();
        host.getActivity().startActivityForResult(Intent.createChooser(share, chooserTitle), 11);
    }

    /**
     * Builds a new dialog on each call and keeps it in progressDialog, which hideProgress later
     * dismisses.
     */
    private void showProgress() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setMessage(rs.lib.locale.Strings.get("Please wait...")).setCancelable(true).setTitle("YoWindow");
        builder.setOnCancelListener(cancelListener);
        progressDialog = builder.create();
        progressDialog.show();
    }

    private void hideProgress(boolean cancelled) {
        // The cancelled argument is not used; the dialog is dismissed and the sharing flag reset.
        progressDialog.dismiss();
        sharing  = false;
    }

    /**
     * Runs on the GL thread. The bitmap and texts are produced here, and the file write and
     * chooser launch are posted to the main thread. captureBitmap returns null once it sees
     * cancelled; the posted runnable tests cancelled first and only then uses the bitmap.
     */
    private void prepareScreenshot() {
        Bitmap bitmap = captureBitmap();
        
        caption = buildShareText();
        // For a caption of 'London' this gives 'London, #' followed by the localized product name,
        // a space and the share URL.
        shareText = caption + ", #" + rs.lib.locale.Strings.get("YoWindow Weather") + " " + HostModel.getShareUrl();
        AppHost.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                // Tested on the main thread, where the cancel listener writes the flag, so a
                // cancel that arrives after capture still stops the share.
                if(cancelled) {
                    hideProgress(cancelled);
                    return;
                }
                // The screenshot goes under the external storage directory plus AppDirs.root,
                // which mkdirs creates if missing. Each screenshot overwrites the same file name.
                String dir = Environment.getExternalStorageDirectory().getPath() + "/" + yo.lib.AppDirs.root;
                File file = new File(dir);
                file.mkdirs();
                String imagePath = dir + "/yowindow_screenshot.";
                try {
                    imagePath += "jpg";
                    // JPEG at quality 100, matching the image/jpeg type set in shareImage.
                    saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, imagePath);
                }
                catch(Exception e) {
                    rs.lib.Log.error("file save error...\n" + e);
                    // Nothing to share: the file is missing or an older screenshot.
                    bitmap.recycle();
                    hideProgress(cancelled);
                    return;
                }
                // Once the bitmap is written it is no longer needed, and recycle frees its pixel
                // memory.
                bitmap.recycle();
                file = new File(imagePath);
                Uri contentUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentUri = FileProvider.getUriForFile(host.getContext(), "yo.app.fileprovider", file);
               }
               else {
                   contentUri = Uri.fromFile(file);
               }
               // The chooser is launched before the progress dialog is dismissed.
               shareImage(contentUri);
               hideProgress(cancelled);
            }
        });

    }

    /**
     * The caption is also placed in a 'selectedText' extra, a non-standard key that only receivers
     * looking for it will read. The chooser is started through the fragment, so the result for
     * request code 11 reaches the fragment's onActivityResult.
     */
    private void shareImage(Uri contentUri) {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.setType("image/jpeg");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        intent.putExtra("selectedText", caption);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        String title = rs.lib.locale.Strings.get("Share");
        Intent chooserIntent = Intent.createChooser(intent, title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[0]));
        host.beginExternalActivity();
        host.startActivityForResult(chooserIntent, 11);
    }

    /**
     * Runs on the GL thread inside prepareScreenshot. Besides returning the caption, it sets
     * subject to the product name plus the location. The first line depends on the moment: live
     * gives just the location name, today or tomorrow gives a localized forecast phrase, another
     * date inside the forecast's GMT range gives 'Weather forecast for <weekday> (<day>) in
     * <location>', and any other date gives '<location>, <day>'. When weather data exists, a
     * second line with temperature and sky description follows.
     */
    private String buildShareText() {
        MomentModel momentModel = host.getLocationController().getMomentModel();

        Moment moment = momentModel.moment;
        Location location = momentModel.location;

        String locationName = location.getInfo().getName();
        this.subject = rs.lib.locale.Strings.get("YoWindow Weather") + ": " + locationName;
        String title = locationName;
        if(!moment.isLive()) {
            if(moment.isToday()) {
                title = rs.lib.locale.Strings.format("Today in {0} (forecast)", locationName);
            }
            else if(moment.isTomorrow()) {
                title = rs.lib.locale.Strings.format("Tomorrow in {0} (forecast)", locationName);
            }
            else {
                Date momentTime = momentModel.moment.getLocalTime();
                Date gmtTime = momentModel.moment.getGmtDate();
                // Date.getMonth() is zero-based and indexes the month-name list directly;
                // getDate() is the day of the month. The fifth day of the third month therefore
                // becomes the list entry at index 2, a space and 5.
                String day = rs.lib.locale.DateNames.getMonthNames().get(momentTime.getMonth()) + " " + momentTime.getDate();
                boolean isForecast = false;
                // With no forecast time range, the date counts as not forecast and falls to the
                // '<location>, <day>' form.
                TimeRange timeRange = location.weather.forecast.getTimeRangeGmt();
                if(timeRange != null) {
                    isForecast = timeRange.contains(gmtTime);
                }
                if(isForecast) {
                    // Date.getDay() returns 0 for Sunday through 6 for Saturday and indexes the
                    // weekday-name list.
                    String dayOfWeek = rs.lib.locale.DateNames.getWeekdayNames().get(momentTime.getDay());
                    dayOfWeek += " (" + day + ")";
                    title = rs.lib.locale.Strings.format("Weather forecast for {0} in {1}", dayOfWeek, locationName);
                }
                else {
                    title = locationName + ", " + day;
                }
            }
        }
        Weather weather = momentModel.weather;
        if(weather.have) {
            // When the temperature is missing but a description exists, the second line starts
            // with ', '.
            String temperature = "";
            YoNumber temperatureData = weather.temperature;
            if(temperatureData.isProvided()) {
                temperature += rs.lib.units.UnitManager.getInstance().formatValue("temperature", temperatureData.getValue(), true);
            }
            YoString weatherText = weather.sky.description;
            if(weatherText.isProvided()) {
                temperature += ", " + rs.lib.locale.Strings.get(weatherText.getValue());
            }
            title += "\n" + temperature;
        }
        return title;
    }

    /**
     * Returns null if cancel is seen after the frame is drawn or after the pixels are read.
     * Otherwise it returns a bitmap read from origin (0,0) at the stage's width and height.
     */
    private Bitmap captureBitmap() {
        Bitmap bitmap = null;
        AppView appView = host.getHostController().getAppView();
        // Render a fresh frame so the GL buffer holds the current scene
        appView.getRenderer().onDrawFrame();

        if(cancelled) return bitmap;

        Stage stage = appView.getStage();

        bitmap =  GlScreenshot.capture(0, 0, stage.getWidth(), stage.getHeight());
        if(cancelled) return null;

        // Marked opaque, since the saved JPEG keeps no alpha channel.
        bitmap.setHasAlpha(false);
        
        return bitmap;
    }
    
    /**
     * Opening the path throws FileNotFoundException, an IOException, when it cannot be written;
     * prepareScreenshot catches it and ends the share.
     */
    protected void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) throws IOException {
        // The stream is closed whether or not compress or flush throws.
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(format, quality, out);
            out.flush();
        } finally {
            out.close();
        }
    }
}
