/*
 * The Robolectric host set-up that the tests and the start share: it installs the device key
 * store stand-in, starts the web service stand-in once per JVM, launches MainActivity and does a
 * phone user's part (tap a label, type into the field with a hint, back, wait, return a scan or a
 * picked document, open a link), letting the app's requests finish before the screen is read.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import keystore.DeviceKeyStore;
import service.WebService;
import xyz.peltera.app.MainActivity;
import xyz.peltera.app.QrScanActivity;

public final class Host {
    public ActivityController<MainActivity> controller;
    /** What the app asked the system to open since the last command: links, the scanner, the picker. */
    public final List<Intent> started = new ArrayList<>();
    private ShadowActivity.IntentForResult scanRequest, pickRequest;

    public Host() {
        DeviceKeyStore.install();
        WebService.start();
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // The phone has a back camera, which the user allowed when the scanner first asked.
        android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
        camera.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    public MainActivity app() { return controller.get(); }

    /** Starts MainActivity as the launcher does, or with a link when one is given. */
    public Host launch(String link) {
        if (controller != null) controller.pause().stop().destroy();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return settle();
    }

    /** Lets queued work run until the app's requests are answered and the main thread is idle. */
    public Host settle() {
        for (int quiet = 0, i = 0; quiet < 3 && i < 4000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = workersIdle() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            // A worker that has just taken a task looks idle for an instant, so quiet is counted
            // over a few milliseconds.
            sleep(idle ? 2 : 5);
        }
        collectStarted();
        return this;
    }

    public Host waitSeconds(long seconds) {
        for (long s = 0; s < seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        return this;
    }

    private boolean workersIdle() {
        try {
            Field apiField = MainActivity.class.getDeclaredField("api");
            apiField.setAccessible(true);
            Object api = apiField.get(app());
            if (api == null) return true;
            Field workersField = api.getClass().getDeclaredField("workers");
            workersField.setAccessible(true);
            ThreadPoolExecutor workers = (ThreadPoolExecutor) workersField.get(api);
            return workers.getActiveCount() == 0 && workers.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void collectStarted() {
        ShadowActivity shadow = shadowOf(app());
        for (ShadowActivity.IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
            if (request.intent.getComponent() != null && QrScanActivity.class.getName().equals(request.intent.getComponent().getClassName())) scanRequest = request;
            else if (Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) pickRequest = request;
        }
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) started.add(intent);
    }

    /** The scanner's intent as IntentIntegrator made it, or null when no scan is open. */
    public Intent scanIntent() { return scanRequest == null ? null : scanRequest.intent; }

    /** Returns the scanned text to the app, as the scanner does after a read. */
    public Host scan(String text) {
        if (scanRequest == null) throw new IllegalStateException("no scan is open");
        Intent result = new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(app()).receiveResult(scanRequest.intent, Activity.RESULT_OK, result);
        scanRequest = null;
        return settle();
    }

    /** Returns a file to the app, as the document picker does after a choice. */
    public Host pick(String path) {
        if (pickRequest == null) throw new IllegalStateException("no document picker is open");
        Intent result = new Intent().setData(Documents.uri(path));
        shadowOf(app()).receiveResult(pickRequest.intent, Activity.RESULT_OK, result);
        pickRequest = null;
        return settle();
    }

    /** Opens a link that the app handles, as the browser hands it on. */
    public Host open(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return settle();
    }

    public Host back() {
        if (dialog() != null) dialog().cancel();
        else app().onBackPressed();
        return settle();
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() { return dialog() != null ? dialog().getWindow().getDecorView() : app().getWindow().getDecorView(); }

    /**
     * Taps the view that shows the label: its text or its description, whole, or else in part;
     * "LABEL#N" taps the Nth of them.
     */
    public Host tap(String label) {
        Matcher numbered = Pattern.compile("(.+)#([0-9]+)").matcher(label);
        int nth = numbered.matches() ? Integer.parseInt(numbered.group(2)) : 1;
        String shown = numbered.matches() ? numbered.group(1) : label;
        List<View> found = new ArrayList<>();
        for (int pass = 0; pass < 4 && found.size() < nth; pass++) {
            found.clear();
            find(root(), shown, pass < 2, pass % 2 == 0, view -> target(view) != null, found);
        }
        if (found.size() < nth) throw new IllegalArgumentException("nothing to tap shows " + label + "\n" + screen());
        target(found.get(nth - 1)).performClick();
        return settle();
    }

    /** The view that takes a tap on this one: itself or the nearest clickable parent. */
    private static View target(View view) {
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** Types into the field whose hint is given, replacing what it held. */
    public Host type(String hint, String text) {
        View field = find(root(), hint, EditText.class::isInstance);
        if (!(field instanceof EditText)) throw new IllegalArgumentException("no field " + hint + "\n" + screen());
        ((EditText) field).setText(text);
        return this;
    }

    /** Picks an option in the drop-down that holds it. */
    public Host choose(String option) {
        View view = find(root(), option, Spinner.class::isInstance);
        if (!(view instanceof Spinner)) throw new IllegalArgumentException("no choice " + option + "\n" + screen());
        Spinner spinner = (Spinner) view;
        for (int i = 0; i < spinner.getCount(); i++) if (option.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        return this;
    }

    private static View find(View root, String label, Predicate<View> kind) {
        List<View> found = new ArrayList<>();
        find(root, label, true, true, kind, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds the views that show the label (exactly or in part) as their text, or as their description. */
    private static void find(View view, String label, boolean exact, boolean text, Predicate<View> kind, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (kind.test(view)) for (String shown : labels(view, text)) if (exact ? shown.equals(label) : shown.contains(label)) { found.add(view); return; }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), label, exact, text, kind, found);
        }
    }

    private static List<String> labels(View view, boolean text) {
        List<String> labels = new ArrayList<>();
        if (!text) {
            if (view.getContentDescription() != null) labels.add(view.getContentDescription().toString());
            return labels;
        }
        if (view instanceof EditText) labels.add(String.valueOf(((EditText) view).getHint()));
        else if (view instanceof TextView) labels.add(((TextView) view).getText().toString());
        if (view instanceof Spinner) for (int i = 0; i < ((Spinner) view).getCount(); i++) labels.add(String.valueOf(((Spinner) view).getItemAtPosition(i)));
        return labels;
    }

    /** The screen as text: one line a view, with the open dialog after it. */
    public String screen() {
        StringBuilder out = new StringBuilder(screenOf(app()));
        if (dialog() != null) {
            out.append("---- dialog ----\n");
            print(dialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    public static String screenOf(Activity activity) {
        StringBuilder out = new StringBuilder();
        print(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence description = view.getContentDescription();
        if (view instanceof EditText) {
            out.append("[field ").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof CompoundButton) {
            out.append("[switch ").append(((CompoundButton) view).getText()).append(((CompoundButton) view).isChecked() ? ": on]\n" : ": off]\n");
        } else if (view instanceof android.widget.Button) {
            out.append("[").append(((TextView) view).getText()).append(view.isEnabled() ? "]\n" : " (disabled)]\n");
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof Spinner) {
            out.append("[choice: ").append(((Spinner) view).getSelectedItem()).append("]\n");
            return;
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            out.append("[image ").append(description == null ? "" : description + " ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
        } else if (description != null && view.isClickable()) {
            out.append("[").append(description).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
