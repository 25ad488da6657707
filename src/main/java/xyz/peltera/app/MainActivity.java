/*
 * Runs a single-activity native client. It signs a device in with email, password, an emailed code
 * and a signature from the device key, then keeps the session checked while the app is in the
 * foreground. Navigation goes through go(), which pushes the previous (screen, arg) pair onto a
 * back stack, offers the state to two helper screen classes, and otherwise builds one of its own
 * screens. Every screen starts with begin(), which rebuilds the whole view tree and bumps a
 * generation counter, and then fills its body from call() callbacks; call() drops responses that
 * arrive after their screen was replaced. A 401 from call, raw, an upload or the session poll goes
 * to expired(), which wipes local credentials and shows login again. Login QR links, whether
 * opened from outside or scanned, are checked by qrId and approved through a confirm dialog.
 */
package xyz.peltera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements NativeHost, so the helper screen classes build screens, navigate, send requests, show
 * dialogs and load images through this activity.
 */
public class MainActivity extends Activity implements NativeHost {
    /**
     * Opaque ARGB colours for the page background, primary text, secondary text, and the active
     * tab and scan icon.
     */
    private static final int BG = 0xFFF7FAF7;
    private static final int INK = 0xFF192D29;
    private static final int MUTED = 0xFF63746C;
    private static final int ACCENT = 0xFF246B58;

    /**
     * Both stay null if onCreate fails to build the vault; the api null checks in the lifecycle
     * methods and in go() depend on that.
     */
    private NativeApi api;
    private DeviceVault vault;
    private LinearLayout shell, header, bottom, body;
    private ScrollView scroll;
    private ProgressBar requestProgress;
    /**
     * pendingRequests counts call() requests still open for the current layout and drives the
     * progress bar. generation goes up on every layout(), so callbacks holding an older value know
     * their screen is gone.
     */
    private int pendingRequests, generation;
    /**
     * At most one message dialog is tracked; while it is showing, later messages replace its text.
     */
    private AlertDialog visibleMessage;
    /**
     * screen and arg are the current navigation state. pendingQr holds a login-QR id until a
     * session exists. challenge carries the challengeId from the start step to the verify step.
     * uploadPath and uploadField keep the pickUpload target until the picker returns.
     */
    private String screen = "home", arg = "", pendingQr = "", challenge = "", uploadPath, uploadField;
    /**
     * Can become null when a verify response has no user object; me() hands out an empty object in
     * that case.
     */
    private JSONObject currentUser = new JSONObject();
    private JSONObject uploadFields;
    private Result uploadResult;
    /**
     * Back stack of {screen, arg} pairs, most recent first.
     */
    private final Deque<String[]> history = new ArrayDeque<>();
    /**
     * Posts to the main looper, so the session poll and its reschedule run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The running focus timer, so a restart, stop, the next screen or onDestroy can cancel it.
     */
    private CountDownTimer focusTimer;
    /**
     * True between onResume and onStop; the session poll stops rescheduling itself once this goes
     * false.
     */
    private boolean foreground;
    private long lastValidation;
    /**
     * Polls the session endpoint while the app is in the foreground and a token is stored. It
     * refreshes currentUser on success and expires the session on 401. Its early return is what
     * ends the loop when the app goes to the background or logs out.
     */
    private final Runnable sessionCheck = new Runnable() {
        public void run() {
            if (!foreground || api == null || vault.token().isEmpty()) return;
            api.json("GET", "/api/mobile/auth/me", null, true, (response, status) -> {
                if (status == 401) { expired(); return; }
                if (response.optBoolean("ok")) {
                    currentUser = response.optJSONObject("user");
                    if (currentUser == null) currentUser = new JSONObject();
                }
            });
            // The next poll is scheduled as soon as this request is sent, not when it answers, so
            // polls stay 30 seconds apart even when responses are slow.
            handler.postDelayed(this, 30_000);
        }
    };

    /**
     * Builds the vault and api first, because every later step reads the stored token.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            vault = new DeviceVault(this);
            api = new NativeApi(vault);
        } catch (Exception e) {
            // If key setup throws, the method shows an exit-only dialog and returns before any
            // layout, which leaves api null.
            new AlertDialog.Builder(this)
                    .setTitle("设备安全组件不可用")
                    .setMessage("无法初始化系统密钥，请检查系统设置后重试。")
                    .setPositiveButton("退出", (d, w) -> finish())
                    .show();
            return;
        }
        // Colours the system bars before the first layout. layout() sets them again for each
        // screen.
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(NativeDesign.WHITE);
        Uri data = getIntent().getData();
        // A login-QR link that launched the app is held in pendingQr until a session is confirmed.
        // qrId returns an empty string for any other link.
        if (data != null) pendingQr = qrId(data.toString());
        // No token goes straight to the login form. A stored token is first checked with the
        // server, and the login form is shown again if that check fails.
        if (vault.token().isEmpty()) login();
        else validateSession(true);
    }

    /**
     * Handles links that arrive while the activity already exists. setIntent makes later
     * getIntent() calls see this link and not the launch link.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            String id = qrId(data.toString());
            // Links that are not valid login-QR links are ignored and leave any earlier pendingQr
            // in place. A valid id is approved now if a token exists, or after login otherwise.
            if (!id.isEmpty()) {
                pendingQr = id;
                if (!vault.token().isEmpty()) approveQr(id);
            }
        }
    }

    /**
     * Restarts the session poll on every return to the foreground.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        if (api != null && !vault.token().isEmpty()) {
            // Removing the callback first keeps a single poll loop running, even if a poll was
            // already queued.
            handler.removeCallbacks(sessionCheck);
            handler.post(sessionCheck);
        }
    }

    @Override protected void onStop() {
        super.onStop();
        foreground = false;
        // Keeps polls from piling up in the background. stopMedia ends playback when the activity
        // is no longer visible.
        handler.removeCallbacks(sessionCheck);
        stopMedia();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable and message on this handler, including the
        // session poll.
        handler.removeCallbacksAndMessages(null);
        if (focusTimer != null) focusTimer.cancel();
        stopMedia();
        // shutdownNow interrupts worker threads that are still running, such as image loads or an
        // upload being built.
        if (api != null) api.workers.shutdownNow();
    }

    /**
     * Any exception from stopping media is swallowed so lifecycle callbacks always complete.
     */
    private void stopMedia() {
        try { MediaSocialScreens.stop(); } catch (Exception e) { }
    }

    /**
     * On ok it stores the user, shows home and then handles a waiting QR approval, in that order,
     * so the approval dialog appears over the home screen. A 401 expires the session. Any other
     * failure shows the error and shows login only when renderLoginOnFailure is set.
     */
    private void validateSession(boolean renderLoginOnFailure) {
        api.json("GET", "/api/mobile/auth/me", null, true, (r, status) -> {
            if (r.optBoolean("ok")) {
                currentUser = r.optJSONObject("user");
                if (currentUser == null) currentUser = new JSONObject();
                go("home", "");
                if (!pendingQr.isEmpty()) approveQr(pendingQr);
            } else if (status == 401) {
                expired();
            } else {
                message(NativeApi.error(r));
                if (renderLoginOnFailure) login();
            }
        });
    }

    /**
     * Clears the vault, user and back stack. login() runs before message() so the notice appears
     * over the freshly built login screen.
     */
    private void expired() {
        vault.clear(); currentUser = new JSONObject(); history.clear();
        stopMedia(); login();
        message("登录已失效，请重新验证。若已在另一台安卓设备登录，原设备会自动退出。");
    }

    /**
     * Replaces the whole content view. Bumping generation turns every open call() callback stale,
     * and the counter reset matches that. A running focus timer is cancelled because its clock
     * view is about to be discarded. With tabs set, a five-entry bottom bar is added.
     */
    private void layout(boolean tabs) {
        generation++; pendingRequests = 0; requestProgress = null;
        if (focusTimer != null) focusTimer.cancel();
        shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL); shell.setBackgroundColor(BG);
        shell.setFitsSystemWindows(true); setContentView(shell);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        header = new LinearLayout(this);
        header.setPadding(dp(16), dp(6), dp(16), dp(6));
        header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(BG);
        shell.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));
        requestProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        requestProgress.setIndeterminate(true);
        requestProgress.setVisibility(View.INVISIBLE);
        // A 2 dp indeterminate bar between the header and the content, shown only while call()
        // requests are pending.
        shell.addView(requestProgress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(8), dp(16), dp(24)); scroll.addView(body);
        // Zero height with weight 1 lets the scroll area take all space between the header and the
        // tab bar.
        shell.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (tabs) {
            bottom = new LinearLayout(this); bottom.setPadding(dp(6), dp(6), dp(6), dp(6));
            bottom.setGravity(Gravity.CENTER_VERTICAL); bottom.setBackgroundColor(NativeDesign.SURFACE);
            // Each row is {label, root screen passed to rootTab, icon name}.
            String[][] entries = {{"首页", "home", "home"},
                    {"内容", "forum", "content"},
                    {"消息", "friends", "chat"},
                    {"媒体", "media", "music"},
                    {"我的", "mine", "user"}};
            for (String[] e : entries) {
                boolean active = activeTab(e[1]);
                LinearLayout tab = new LinearLayout(this);
                tab.setOrientation(LinearLayout.VERTICAL);
                tab.setGravity(Gravity.CENTER); tab.setContentDescription(e[0]);
                LinearLayout pill = new LinearLayout(this);
                pill.setGravity(Gravity.CENTER);
                // A colour of 0 leaves inactive tabs transparent; only the active tab gets the
                // emphasis pill.
                pill.setBackground(NativeDesign.shape(active ? NativeDesign.EMPHASIS : 0,
                        dp(18), 0, 0));
                pill.addView(NativeDesign.icon(this, e[2], active ? ACCENT : MUTED, 23));
                tab.addView(pill, new LinearLayout.LayoutParams(dp(58), dp(32)));
                TextView label = text(e[0], 11, active); label.setTextColor(active ? ACCENT : MUTED);
                tab.addView(label);
                tab.setOnClickListener(v -> rootTab(e[1]));
                tab.setFocusable(true);
                bottom.addView(tab, new LinearLayout.LayoutParams(0, dp(64), 1));
            }
            shell.addView(bottom);
        }
    }
    /**
     * Decides which tab is highlighted for the current screen. For example, "musicSearch" and
     * "liveStudio" match the media tab through their prefixes. The last list is the fallback for
     * the personal tab, so a screen name in none of the lists highlights no tab.
     */
    private boolean activeTab(String id) {
        if (id.equals("home")) return screen.equals("home");
        if (id.equals("forum")) return Arrays.asList("forum", "post", "newPost", "works",
                "work", "collections", "collection", "article", "search").contains(screen);
        if (id.equals("friends")) return Arrays.asList("friends", "chat", "publicProfile").contains(screen);
        if (id.equals("media")) return screen.equals("media") || screen.startsWith("music")
                || screen.startsWith("live");
        return Arrays.asList("mine", "profile", "settings", "devices", "password", "docs", "points",
                "notifications", "studio", "editor", "apps", "appsOrder", "tool", "server").contains(screen);
    }
    /**
     * Clears history and sets screen before go(), so go() sees no change and pushes nothing. A
     * root tab therefore always starts with an empty back stack and no back arrow.
     */
    private void rootTab(String id) { history.clear(); screen = id; arg = ""; go(screen, ""); }

    /**
     * Starts a tabbed screen and returns the empty body for the caller to fill. The header shows a
     * back arrow only when history has entries, and the scan button is always present.
     */
    @Override public LinearLayout begin(String title, String state) {
        layout(true);
        if (!history.isEmpty()) {
            ImageView back = NativeDesign.icon(this, "back", INK, 24);
            LinearLayout b = new LinearLayout(this); b.setGravity(Gravity.CENTER);
            b.addView(back); b.setContentDescription("返回");
            b.setOnClickListener(v -> back());
            header.addView(b, new LinearLayout.LayoutParams(dp(44), dp(48)));
        } else {
            header.addView(brandLogo());
        }
        TextView t = text(title, 21, true); t.setPadding(dp(8), 0, 0, 0);
        header.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout s = new LinearLayout(this);
        s.setGravity(Gravity.CENTER); s.setContentDescription("扫码");
        s.addView(NativeDesign.icon(this, "scan", ACCENT, 23));
        s.setOnClickListener(v -> scan());
        header.addView(s, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return body;
    }

    /**
     * Step one of sign-in. It sends the email, password, device name and the vault's public key.
     * On success it keeps the returned challengeId and moves to the code form.
     */
    private void login() {
        layout(false); header.addView(brandLogo());
        header.addView(text("豆蛙无限", 21, true));
        LinearLayout c = card(body); c.setPadding(dp(24), dp(30), dp(24), dp(30));
        c.addView(text("账号登录", 30, true));
        TextView intro = text("邮箱、密码与邮箱验证码验证", 14, false); intro.setTextColor(MUTED); c.addView(intro);
        EditText email = field(c, "已绑定的邮箱", true); email.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(c, "账号密码", true);
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        c.addView(button("验证并发送验证码", () -> {
            String account = email.getText().toString().trim();
            String secret = password.getText().toString();
            if (account.isEmpty() || secret.isEmpty()) { message("请输入邮箱和密码"); return; }
            JSONObject payload = json("email", account, "password", secret,
                    "deviceName", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            // If the public key cannot be read, no request is sent.
            try { payload.put("devicePublicKey", vault.publicKey()); }
            catch (Exception e) { message("设备密钥不可用"); return; }
            // Every control in the card is disabled while the request is open, which blocks double
            // submission; the callback enables them again whatever the outcome.
            for (int i = 0; i < c.getChildCount(); i++) c.getChildAt(i).setEnabled(false);
            api.json("POST", "/api/mobile/auth/start", payload, false, (r, s) -> {
                for (int i = 0; i < c.getChildCount(); i++) c.getChildAt(i).setEnabled(true);
                if (!r.optBoolean("ok")) { message(authError(NativeApi.error(r))); return; }
                // The password field is cleared only after a successful start.
                password.setText("");
                challenge = r.optString("challengeId");
                verifyCode(r.optString("maskedEmail"));
            });
        }));
        TextView hint = text("App 不开放注册。请先在网页完成注册、绑定邮箱并成功登录。",
                14, false);
        hint.setTextColor(MUTED); c.addView(hint);
        // Passes through openUrl, so the link is subject to its scheme allow-list.
        c.addView(button("前往网页版", () -> openUrl("https://portal.example/login")));
    }
    /**
     * Step two of sign-in. The length filter caps input at six characters, and the regex also
     * rejects shorter input. The signature over "login:" plus the challenge id shows the server
     * that this device holds the key it registered in step one.
     */
    private void verifyCode(String masked) {
        layout(false); header.addView(text("邮箱验证", 21, true));
        LinearLayout c = card(body);
        c.addView(text("输入验证码", 28, true));
        c.addView(text("验证码已发送至 " + masked, 15, false));
        EditText code = field(c, "6 位邮箱验证码", true);
        code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        c.addView(button("确认登录", () -> {
            String value = code.getText().toString();
            if (!value.matches("[0-9]{6}")) { message("请输入6位验证码"); return; }
            JSONObject payload = json("challengeId", challenge, "code", value);
            try { payload.put("signature", vault.sign("login:" + challenge)); }
            catch (Exception e) { message("设备签名失败"); return; }
            api.json("POST", "/api/mobile/auth/verify", payload, false, (r, s) -> {
                if (!r.optBoolean("ok")) { message(authError(NativeApi.error(r))); return; }
                try {
                    // getString throws if the response has no token, and storing it can also
                    // throw; both land in the catch, and the user stays on this form.
                    vault.token(r.getString("token"));
                    currentUser = r.optJSONObject("user");
                    code.setText("");
                    challenge = "";
                    // A fresh session starts with an empty back stack, then shows home, then
                    // handles any QR link that was waiting for login.
                    history.clear();
                    go("home", ""); if (!pendingQr.isEmpty()) approveQr(pendingQr);
                } catch (Exception e) { message("无法安全保存登录信息，请重新登录"); }
            });
        }));
        // Goes back to step one, which requests a new challenge.
        c.addView(button("重新验证邮箱和密码", this::login));
    }

    /**
     * Turns known sign-in error codes into messages. Any other all-caps code gets a generic
     * sign-in text, and anything else is shown unchanged. For example, "SERVER_DOWN" gives the
     * generic text, while a sentence from the server is shown as it is. call() also routes its
     * errors through here, so non-login codes get the same treatment.
     */
    private String authError(String code) {
        switch (code) {
            case "AUTH_INVALID": return "邮箱或密码不正确，请检查后重试。";
            case "RATE_LIMITED": return "操作过于频繁，请稍后重试。";
            case "CODE_INVALID": return "验证码不正确。";
            case "CODE_TOO_MANY_ATTEMPTS": return "尝试次数过多，请重新验证邮箱和密码。";
            case "CHALLENGE_EXPIRED": return "验证已过期，请重新验证邮箱和密码。";
            case "CODE_SEND_FAILED": return "验证码发送失败，请稍后重试。";
            case "WEB_LOGIN_REQUIRED": return "请先在网页完成注册、绑定邮箱并成功登录。";
            default: return code.matches("[A-Z_]+") ? "登录验证未完成，请重新尝试。" : code;
        }
    }

    /**
     * The single entry point for showing a screen. Without an api or a token it shows login. The
     * null id becomes "" before both the comparison and the assignment.
     */
    @Override public void go(String state, String id) {
        if (api == null || vault.token().isEmpty()) { login(); return; }
        // A state is pushed only when it differs, so a refresh such as go("devices", "") after a
        // revoke re-renders in place without adding a history entry.
        if (!screen.equals(state) || !arg.equals(id == null ? "" : id)) {
            history.push(new String[]{screen, arg});
        }
        screen = state; arg = id == null ? "" : id;
        // Media from the previous screen is stopped before the next one is built.
        stopMedia();
        // The content screens get the first chance, then the media and social screens; either
        // returning true means it built the screen, and the switch below never runs.
        if (ContentScreens.show(this, screen, arg) || MediaSocialScreens.show(this, screen, arg)) return;
        switch (screen) {
            case "mine": case "profile": mine(); break;
            case "settings": settings(); break;
            case "password": password(); break;
            case "devices": devices(); break;
            case "notifications": notifications(); break;
            case "points": points(); break;
            case "media": media(); break;
            case "apps": apps(); break;
            case "appsOrder": appsOrder(); break;
            case "docs": docs(arg); break;
            case "server": server(); break;
            case "tool": tools(arg); break;
            // States that no screen claims get a placeholder page.
            default: begin("功能", "apps").addView(text("请从功能列表选择入口", 16, false));
        }
    }
    /**
     * Sets screen and arg to the popped pair before go(), so go() sees no change and does not push
     * it back. With an empty history it goes to home, and go() then pushes the screen being left.
     */
    private void back() { if (!history.isEmpty()) { String[] p = history.pop(); screen = p[0]; arg = p[1]; go(screen, arg); } else go("home", ""); }
    /**
     * On home the default back handling applies, which finishes the activity.
     */
    @Override public void onBackPressed() { if (screen.equals("home")) super.onBackPressed(); else back(); }
    @Override public JSONObject me() { return currentUser == null ? new JSONObject() : currentUser; }

    /**
     * Sends an authenticated JSON request for the current screen. GET requests never carry a body.
     * The callback still runs when the response is not ok, so callers check ok themselves; a
     * response without an ok field counts as success unless the status is 400 or more.
     */
    @Override public void call(String method, String path, JSONObject data, Result done) {
        int sourceGeneration = generation;
        pendingRequests++;
        if (requestProgress != null) requestProgress.setVisibility(View.VISIBLE);
        api.json(method, path, "GET".equals(method) ? null : data, true, (response, status) -> {
        if (isFinishing()) return;
        // A 401 expires the session before the staleness check, so even a response for a replaced
        // screen logs the user out.
        if (status == 401) { expired(); return; }
        // Responses for a screen that has since been replaced are dropped.
        if (sourceGeneration != generation) return;
        // Stale responses never reach this point, so only requests for the current layout
        // decrement the counter. The bar hides when the last one returns.
        pendingRequests = Math.max(0, pendingRequests - 1);
        if (pendingRequests == 0 && requestProgress != null)
                requestProgress.setVisibility(View.INVISIBLE);
        if (status >= 400 || !response.optBoolean("ok", true)) message(authError(NativeApi.error(response)));
        done.done(response);
        });
    }
    @Override public void media(String method, String path, String bearerToken, String contentType,
                                String body, Result done) {
        // Media requests through this path get no 401 handling, no progress bar and no generation
        // check. Only the response body reaches the callback.
        api.media(method, path, bearerToken, contentType, body,
                (response, status) -> done.done(response));
    }

    /**
     * Sends a text body, UTF-8 encoded when not null, with the given content type. Only 401 is
     * handled here: there is no progress bar, no staleness check and no error message.
     */
    @Override public void raw(String method, String path, String type, String body, Result done) {
        api.send(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8),
                type, true, false, (response, status) -> {
                    if (status == 401) { expired(); return; }
                    done.done(response);
                });
    }

    /**
     * Ignored while the activity is finishing, since a dialog cannot be shown then.
     */
    @Override public void message(String text) {
        if (isFinishing()) return;
        if (visibleMessage != null && visibleMessage.isShowing()) {
            visibleMessage.setMessage(text);
            return;
        }
        visibleMessage = new AlertDialog.Builder(this).setTitle("提示").setMessage(text)
                .setPositiveButton("确定", null).create();
        // Clearing the field on dismiss lets the next message create a new dialog.
        visibleMessage.setOnDismissListener(d -> visibleMessage = null);
        visibleMessage.show();
    }
    /**
     * yes runs only on the positive button; cancelling does nothing.
     */
    @Override public void confirm(String title, String text, Runnable yes) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> yes.run()).show();
    }
    /**
     * Relative paths are resolved against the web origin, so "/apps/wheel" becomes an https link.
     * Only the two listed schemes are opened, and the comparison is case-sensitive, so an http
     * link is refused. A failure to start a viewer shows a message and does not throw.
     */
    @Override public void openUrl(String value) {
        try {
            Uri uri = Uri.parse(value.startsWith("/") ? "https://portal.example" + value : value);
            List<String> allowed = Arrays.asList("https", "ts3server");
            if (!allowed.contains(uri.getScheme())) {
                message("暂不支持此链接类型"); return;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) { message("没有可用于打开此内容的应用"); }
    }

    /**
     * Opens the custom capture screen for QR codes only; the result comes back through
     * onActivityResult.
     */
    private void scan() {
        new IntentIntegrator(this).setCaptureActivity(QrScanActivity.class)
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt("扫描豆蛙无限网页登录二维码")
                .setBeepEnabled(false).setOrientationLocked(false).initiateScan();
    }
    /**
     * Returns the id only for an https link on the web host with exactly the approve path and an
     * id of 20 to 128 letters, digits, underscores or hyphens. Every other input, including one
     * that fails to parse, gives an empty string.
     */
    private String qrId(String value) {
        try {
            Uri u = Uri.parse(value); String id = u.getQueryParameter("id");
            if ("https".equals(u.getScheme()) && "portal.example".equals(u.getHost())
                    && "/login/qr/approve".equals(u.getPath()) && id != null
                    && id.matches("[A-Za-z0-9_-]{20,128}")) return id;
        } catch (Exception e) { }
        return "";
    }
    /**
     * pendingQr is cleared first, so a link is handled once even if validateSession or
     * verification runs again. Inspect fetches the browser name and short code for the user to
     * compare; only after the user confirms is approval sent.
     */
    private void approveQr(String id) {
        pendingQr = "";
        call("POST", "/login/qr/inspect", json("id", id), response -> {
            // A failed inspect has already been reported by call(), so it just returns.
            if (!response.optBoolean("ok")) return;
            confirm("确认网页登录", "登录设备：" + response.optString("browserName", "网页浏览器")
                    + "\n核验码：" + response.optString("shortCode", "")
                    + "\n请核对电脑上的二维码与核验码，再批准登录。", () ->
                    call("POST", "/login/qr/confirm", json("id", id, "approve", true), done -> {
                        if (done.optBoolean("ok")) go("home", "");
                    }));
        });
    }
    /**
     * parseActivityResult returns non-null only for the scanner's own request, so scanner results
     * never reach the upload branch. A cancelled scan has null contents and does nothing.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                String id = qrId(result.getContents());
                if (id.isEmpty()) message("请扫描本站网页登录二维码");
                else approveQr(id);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // 501 is the request code that pickUpload uses for the document picker; a cancelled pick
        // is ignored.
        if (requestCode == 501 && resultCode == RESULT_OK && data != null) {
            upload(data.getData());
        }
    }

    /**
     * Upload without extra form fields.
     */
    @Override public void pickUpload(String path, String field, Result done) {
        pickUpload(path, field, new JSONObject(), done);
    }

    /**
     * Target, extra fields and callback are stored in fields because the chosen file arrives later
     * in onActivityResult. A second pick before that overwrites them.
     */
    @Override public void pickUpload(String path, String field, JSONObject fields, Result done) {
        uploadPath = path; uploadField = field; uploadFields = fields; uploadResult = done;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 501);
    }

    /**
     * Copies the stored upload target into locals before moving to a worker thread, so a later
     * pickUpload cannot change this upload. It builds the whole multipart/form-data body in memory
     * and posts it.
     */
    private void upload(Uri uri) {
        String path = uploadPath, field = uploadField; JSONObject fields = uploadFields;
        Result done = uploadResult;
        api.workers.execute(() -> {
            try {
                // Used when the provider gives no display name.
                String name = "upload.bin";
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0) name = cursor.getString(index);
                    }
                }
                // Quotes and line breaks in the file name become underscores so the name cannot
                // break out of the Content-Disposition header.
                name = name.replaceAll("[\\\"\r\n]", "_");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // A random UUID without hyphens gives 32 hex characters after the prefix, which
                // makes a clash with file contents unlikely.
                String boundary = "dw" + UUID.randomUUID().toString().replace("-", "");
                java.util.Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Field names outside letters, digits, underscore and square brackets are
                    // skipped silently. Values are written as they are.
                    if (!key.matches("[A-Za-z0-9_\\[\\]]+")) continue;
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + key + "\"\r\n\r\n" + fields.optString(key) + "\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
                String type = getContentResolver().getType(uri);
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                        + "\"; filename=\"" + name + "\"\r\nContent-Type: "
                        + (type == null ? "application/octet-stream" : type) + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    byte[] chunk = new byte[8192]; int count;
                    while ((count = input.read(chunk)) != -1) {
                        // The 16 MiB limit counts the whole body written so far, headers and extra
                        // fields included, so a file just under 16 MiB can still be rejected.
                        if (body.size() + count > 16 * 1024 * 1024)
                            throw new IOException("文件超过16MB");
                        body.write(chunk, 0, count);
                    }
                }
                // The closing delimiter ends with two hyphens, as multipart requires.
                body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                api.send("POST", path, body.toByteArray(),
                        "multipart/form-data; boundary=" + boundary, true, true,
                        (response, status) -> {
                            if (status == 401) { expired(); return; }
                            // Upload errors show the raw error string without authError mapping;
                            // done still gets the response.
                            if (status >= 400 || !response.optBoolean("ok", true))
                                message(NativeApi.error(response));
                            done.done(response);
                        });
            } catch (Exception e) {
                // Any failure while reading the file or building the body, including the size
                // limit, shows one generic message posted back to the main thread.
                api.main.post(() -> message("上传失败，请检查文件格式与大小后重试"));
            }
        });
    }

    /**
     * Loads an image off the main thread and sets it on the view, or leaves the view unchanged on
     * any failure.
     */
    @Override public void image(ImageView view, String url) {
        if (url == null || url.isEmpty()) return;
        api.workers.execute(() -> {
            try {
                URL target = new URL(url.startsWith("/") ? "https://portal.example" + url : url);
                // Relative paths become https through the web origin; an absolute URL with any
                // other protocol is dropped.
                if (!"https".equals(target.getProtocol())) return;
                // Only a relative cover path with a 6 to 32 character alphanumeric id goes through
                // api.connect with the original path. Every other URL, including absolute links to
                // the same endpoint, opens a plain connection.
                HttpURLConnection connection = url.matches("/ts3/api/cover\\?mid=[A-Za-z0-9]{6,32}")
                        ? api.connect("GET", url, true, false)
                        : (HttpURLConnection) target.openConnection();
                connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
                connection.setInstanceFollowRedirects(false);
                // Redirects are not followed, so a 3xx also counts as a failure here.
                if (connection.getResponseCode() != 200) { connection.disconnect(); return; }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] chunk = new byte[8192]; int count;
                    while ((count = input.read(chunk)) != -1) {
                        // Downloads over 5 MiB are aborted, and the exception is swallowed by the
                        // outer catch.
                        if (output.size() + count > 5 * 1024 * 1024)
                            throw new IOException();
                        output.write(chunk, 0, count);
                    }
                }
                connection.disconnect();
                byte[] bytes = output.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Bytes that cannot be decoded leave the bounds at -1, which ends the load here.
                if (bounds.outWidth < 1 || bounds.outHeight < 1) return;
                // Downsample until neither side exceeds 1200 px.
                int sample = 1;
                while (bounds.outWidth / sample > 1200 || bounds.outHeight / sample > 1200) sample *= 2;
                // For a 5000×3000 image the loop tries 2 (2500 wide), 4 (1250 wide) and stops at 8
                // (625×375), so the bitmap is decoded at that size.
                bounds.inSampleSize = sample; bounds.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Skipped while the activity is finishing.
                api.main.post(() -> { if (!isFinishing()) view.setImageBitmap(bitmap); });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Converts dp to pixels with rounding; at a density of 2.625, 16 dp becomes 42 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private ImageView brandLogo() {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.douwa_nav_logo);
        logo.setContentDescription("豆蛙无限");
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(32), dp(32));
        params.setMargins(0, 0, dp(8), 0); logo.setLayoutParams(params);
        return logo;
    }
    private TextView text(String value, float sp, boolean bold) {
        return NativeDesign.text(this, value, sp, bold);
    }
    private Button button(String value, Runnable action) {
        return NativeDesign.button(this, value, action, false);
    }
    private EditText field(LinearLayout parent, String hint, boolean single) {
        EditText field = NativeDesign.field(this, hint, single);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(8), 0, dp(8)); parent.addView(field, p); return field;
    }
    private LinearLayout card(LinearLayout parent) {
        LinearLayout panel = NativeDesign.card(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(8), 0, dp(12)); parent.addView(panel, p); return panel;
    }

    /**
     * Builds an object from alternating keys and values; json("id", id, "approve", true) gives two
     * keys. A trailing key without a value is ignored, and a put that throws leaves the object
     * with the keys added so far.
     */
    private static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try { for (int i = 0; i + 1 < values.length; i += 2) result.put(String.valueOf(values[i]), values[i + 1]); }
        catch (Exception ignored) { }
        return result;
    }
    /**
     * Unwraps a "data" object when one is present, so screens work with either response shape.
     */
    private static JSONObject data(JSONObject response) {
        JSONObject data = response.optJSONObject("data"); return data == null ? response : data;
    }
    /**
     * Returns an empty array in place of null so callers can loop without checks.
     */
    private static JSONArray array(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key); return array == null ? new JSONArray() : array;
    }

    /**
     * The profile card shows a loading view until /profile answers, then shows the avatar, name
     * and UID. The name falls back from nickname to username to a default. The menu cards are
     * static and appear at once.
     */
    private void mine() {
        LinearLayout c = begin("我的", "mine");
        LinearLayout profile = card(c); profile.setBackground(NativeDesign.shape(NativeDesign.EMPHASIS, dp(28), 0, 0)); profile.addView(NativeDesign.loading(this));
        call("GET", "/profile", null, response -> {
            if (!response.optBoolean("ok")) return;
            JSONObject me = data(response).optJSONObject("me");
            // me() stands in when the response has no me object.
            if (me == null) me = me(); profile.removeAllViews();
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView avatar = new ImageView(this); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setBackground(NativeDesign.shape(NativeDesign.SOFT, dp(24), 0, 0)); avatar.setClipToOutline(true);
            row.addView(avatar, new LinearLayout.LayoutParams(dp(64), dp(64))); image(avatar, me.optString("avatar"));
            LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp(16), 0, 0, 0); texts.addView(text(me.optString("nickname", me.optString("username", "豆蛙用户")), 24, true));
            TextView uid = text("UID " + me.optString("public_uid", me.optString("publicUid")), 12, false); uid.setTextColor(MUTED); texts.addView(uid);
            row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // A final copy so the lambda can capture it, since me was reassigned above.
            JSONObject person = me;
            profile.addView(row); profile.addView(NativeDesign.item(this, "公开主页", "", "user", () -> go("publicProfile", person.optString("public_uid", person.optString("publicUid", person.optString("uid"))))));
        });
        NativeDesign.heading(c, "个人空间"); LinearLayout personal = card(c);
        String[][] personalItems = {{"编辑资料", "settings", "user"}, {"好友与聊天", "friends", "chat"}, {"创作中心", "studio", "content"}, {"通知", "notifications", "bell"}, {"积分与签到", "points", "apps"}};
        for (String[] item : personalItems) personal.addView(NativeDesign.item(this, item[0], "", item[2], () -> go(item[1], "")));
        NativeDesign.heading(c, "设置与服务"); LinearLayout service = card(c);
        String[][] serviceItems = {{"小程序", "apps", "apps"}, {"登录设备", "devices", "shield"}, {"修改密码", "password", "shield"}, {"产品文档", "docs", "docs"}, {"服务器状态", "server", "apps"}};
        for (String[] item : serviceItems) service.addView(NativeDesign.item(this, item[0], "", item[2], () -> go(item[1], "")));
        // The logout callback clears the vault, history and user and shows login without checking
        // ok, so local sign-out happens whatever the server answers.
        c.addView(button("退出登录", () -> confirm("退出登录", "确认退出本台安卓设备？", () -> api.json("POST", "/api/mobile/auth/logout", new JSONObject(), true, (r, s) -> {
            vault.clear(); history.clear(); currentUser = new JSONObject(); login();
        }))));
    }

    /**
     * Loads the user's social profile by publicUid, or uid when that is missing, and shows the
     * editor only when a person object comes back. The display switch below works without waiting
     * for that request.
     */
    private void settings() {
        LinearLayout c = begin("个人设置", "mine");
        call("GET", "/api/social/users/" + Uri.encode(me().optString("publicUid", me().optString("uid"))), null, response -> {
            if (response.optBoolean("ok")) {
                JSONObject person = response.optJSONObject("person");
                if (person != null) {
                    LinearLayout editor = card(c);
                    EditText name = field(editor, "显示名称", true);
                    name.setText(person.optString("name"));
                    EditText bio = field(editor, "个人简介", false);
                    bio.setMinLines(3); bio.setText(person.optString("bio"));
                    // Sends the existing background value back along with the edited name and bio.
                    editor.addView(button("保存资料", () -> call("PUT", "/api/social/profile",
                            json("name", name.getText().toString(), "bio", bio.getText().toString(),
                                    "background", person.optString("background")),
                            saved -> { if (saved.optBoolean("ok")) go("mine", ""); })));
                    // Upload callbacks default ok to false here, so a response without ok is
                    // treated as failure.
                    editor.addView(button("更换头像", () -> pickUpload("/profile/avatar", "avatar",
                            r -> { if (r.optBoolean("ok", false)) go("mine", ""); })));
                    editor.addView(button("更换主页背景", () -> pickUpload("/api/social/profile/background",
                            "background", r -> { if (r.optBoolean("ok", false)) go("mine", ""); })));
                }
            }
        });
        LinearLayout display = card(c); display.addView(text("客户端显示", 19, true));
        display.addView(text("原生界面与网页端风格独立保存", 14, false));
        Switch large = new Switch(this); large.setText("加大正文字号");
        // The setting is kept in this activity's private preferences under "large".
        large.setChecked(getPreferences(MODE_PRIVATE).getBoolean("large", false));
        large.setOnCheckedChangeListener((b, checked) -> {
            getPreferences(MODE_PRIVATE).edit().putBoolean("large", checked).apply();
            large.setText(checked ? "加大正文字号 · 已开启" : "加大正文字号");
        });
        display.addView(large);
    }

    /**
     * No length or match check is done on the device; the server validates all three fields.
     */
    private void password() {
        LinearLayout c = begin("修改密码", "mine");
        EditText old = field(c, "当前密码", true), p1 = field(c, "新密码，至少12位", true), p2 = field(c, "再次输入新密码", true);
        int passwordType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
        old.setInputType(passwordType); p1.setInputType(passwordType); p2.setInputType(passwordType);
        c.addView(button("更新密码", () -> call("POST", "/profile/password", json("old_password", old.getText().toString(), "new_password", p1.getText().toString(), "new_password2", p2.getText().toString()), r -> {
            // login() rebuilds the body first, so the added notice appears on the login screen.
            // The local token is cleared after the change, so the user signs in again.
            if (r.optBoolean("ok")) { vault.clear(); history.clear(); login(); body.addView(text("密码已更新，请使用新密码登录", 14, false)); }
        })));
    }

    /**
     * The local device card comes from Build fields and appears at once. Web sessions come from
     * the server, each with a revoke button that refreshes this screen on success.
     */
    private void devices() {
        LinearLayout c = begin("登录设备", "mine");
        LinearLayout current = card(c);
        current.addView(text("安卓设备", 21, true));
        current.addView(text(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " · 本机", 16, false));
        current.addView(text("每个账号仅保留一台已验证的安卓设备。", 14, false));
        call("GET", "/api/mobile/account/web-devices", null, response -> {
            if (!response.optBoolean("ok")) return;
            JSONArray devices = array(response, "devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i); if (d == null) continue;
                LinearLayout row = card(c);
                row.addView(text(d.optString("name", "网页浏览器"), 17, true));
                String id = d.optString("id");
                row.addView(button("退出该网页设备", () -> confirm("退出设备", "确认撤销该网页设备的登录？",
                        () -> call("POST", "/api/mobile/account/web-devices/revoke",
                                json("id", id), revoked -> { if (revoked.optBoolean("ok")) go("devices", ""); }))));
            }
        });
    }

    /**
     * Notifications with a url get a button that routes through navigate(), so known post, work,
     * article and profile links open in the app.
     */
    private void notifications() {
        LinearLayout c = begin("通知", "mine");
        call("GET", "/notifications", null, response -> {
            if (!response.optBoolean("ok")) return;
            JSONArray rows = array(data(response), "rows");
            if (rows.length() == 0) c.addView(text("暂无通知", 16, false));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject n = rows.optJSONObject(i); if (n == null) continue;
                LinearLayout card = card(c);
                card.addView(text(n.optString("title", "通知"), 18, true)); card.addView(text(n.optString("content"), 15, false));
                String url = n.optString("url");
                if (!url.isEmpty()) card.addView(button("查看", () -> navigate(url)));
            }
            // Marking all as read re-renders the list in place through go().
            c.addView(button("全部标记已读", () -> call("POST", "/notifications/read", new JSONObject(), r -> {
                if (r.optBoolean("ok")) go("notifications", "");
            })));
        });
    }

    /**
     * Points are shown as strings, so any server format is displayed as sent. The check-in button
     * stays active even after today's check-in and refreshes the page on ok.
     */
    private void points() {
        LinearLayout c = begin("积分中心", "mine");
        call("GET", "/points", null, response -> {
            if (!response.optBoolean("ok")) return;
            JSONObject page = data(response); JSONObject me = page.optJSONObject("me");
            LinearLayout balance = card(c); balance.addView(text(me != null ? me.optString("points", "0") : "0", 42, true));
            balance.addView(text("我的积分", 16, false));
            balance.addView(button(page.optBoolean("todayCheckin") ? "今日已签到" : "每日签到",
                    () -> call("POST", "/checkin", new JSONObject(), r -> { if (r.optBoolean("ok")) go("points", ""); })));
            JSONArray logs = array(page, "logs");
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.optJSONObject(i); if (log != null) c.addView(text(log.optString("delta") + "  " + log.optString("reason"), 15, false));
            }
        });
    }

    /**
     * A fixed menu with no request; each item goes to a state that the media and social screens
     * handle.
     */
    private void media() {
        LinearLayout c = begin("媒体", "media");
        NativeDesign.heading(c, "音乐台");
        LinearLayout music = card(c); music.setBackground(NativeDesign.shape(NativeDesign.EMPHASIS, dp(28), 0, 0));
        music.addView(NativeDesign.item(this, "TS3 控制台", "", "music", () -> go("music", "")));
        LinearLayout musicItems = card(c);
        String[][] items = {{"搜索点歌", "musicSearch"}, {"我的歌单", "musicLists"}, {"本地曲库与机器人", "musicLocal"}};
        for (String[] item : items) musicItems.addView(NativeDesign.item(this, item[0], "", "music", () -> go(item[1], "")));
        NativeDesign.heading(c, "直播");
        LinearLayout live = card(c); live.addView(NativeDesign.item(this, "私域直播", "", "live", () -> go("live", "")));
        live.addView(NativeDesign.item(this, "我要开播", "", "live", () -> go("liveStudio", "")));
    }

    /**
     * Splits the server's app list into tool and game groups, each behind a header that shows or
     * hides its list.
     */
    private void apps() {
        LinearLayout c = begin("小程序", "apps");
        call("GET", "/apps", null, response -> {
            if (!response.optBoolean("ok")) return;
            JSONObject page = data(response);
            if (page.optBoolean("canManageApps")) c.addView(button("自定义排序", () -> go("appsOrder", "")));
            JSONArray all = array(page, "apps");
            for (String group : new String[]{"工具", "游戏"}) {
                LinearLayout card = card(c);
                LinearLayout list = new LinearLayout(this);
                list.setOrientation(LinearLayout.VERTICAL);
                int count = 0;
                for (int i = 0; i < all.length(); i++) { JSONObject a = all.optJSONObject(i);
                    if (a == null) continue; String key = a.optString("key");
                    // The two listed keys count as games; openApp uses the same two keys.
                    boolean game = key.equals("saltline") || key.equals("yolo-mini-fps");
                    if (game == group.equals("游戏")) { list.addView(NativeDesign.item(this, a.optString("name"), "", "apps", () -> openApp(a))); count++; }
                }
                // A group with no apps gets no header or list.
                if (count == 0) continue; card.addView(NativeDesign.item(this, group, "", "apps", () ->
                        list.setVisibility(list.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)));
                card.addView(list);
            }
        });
    }
    /**
     * Games fetch their href and open the returned runtimeUrl. The six listed keys open natively
     * through tools(), and everything else opens its href. "chem" has no native branch in tools(),
     * so it ends up at openUrl("/apps/chem") from there.
     */
    private void openApp(JSONObject app) {
        String key = app.optString("key"), url = app.optString("href");
        if (key.equals("saltline") || key.equals("yolo-mini-fps")) call("GET", url, null, response -> {
            JSONObject game = data(response).optJSONObject("game");
            if (game != null && !game.optString("runtimeUrl").isEmpty()) openUrl(game.optString("runtimeUrl"));
        });
        else if (Arrays.asList("qr", "tools", "pomodoro", "countdown", "wheel", "chem").contains(key)) go("tool", key);
        else openUrl(url);
    }

    /**
     * order is one list shared by the up and down buttons and the save button, so saving sends the
     * order as last rearranged.
     */
    private void appsOrder() {
        LinearLayout c = begin("小程序排序", "apps");
        call("GET", "/apps/order", null, response -> {
            if (!response.optBoolean("ok")) return;
            java.util.ArrayList<JSONObject> order = new java.util.ArrayList<>();
            JSONArray source = array(data(response), "order");
            for (int i = 0; i < source.length(); i++) if (source.optJSONObject(i) != null) order.add(source.optJSONObject(i));
            LinearLayout rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); c.addView(rows);
            renderOrder(rows, order);
            c.addView(button("保存全站排序", () -> {
                JSONArray keys = new JSONArray();
                for (JSONObject app : order) keys.put(app.optString("key"));
                call("POST", "/apps/order", json("order", keys), r -> { if (r.optBoolean("ok")) go("apps", ""); });
            }));
        });
    }

    /**
     * Rebuilds every row after each swap so that numbers, captured indexes and button states stay
     * correct. Pressing up on row 3 swaps indexes 2 and 1. The first row's up and last row's down
     * are disabled.
     */
    private void renderOrder(LinearLayout rows, java.util.ArrayList<JSONObject> order) {
        rows.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            int index = i; row.addView(text((i + 1) + ". " + order.get(i).optString("name"), 16, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button up = button("↑", () -> { if (index > 0) { Collections.swap(order, index, index - 1); renderOrder(rows, order); } });
            Button down = button("↓", () -> { if (index + 1 < order.size()) { Collections.swap(order, index, index + 1); renderOrder(rows, order); } });
            up.setEnabled(i > 0); down.setEnabled(i + 1 < order.size());
            row.addView(up, new LinearLayout.LayoutParams(dp(48), dp(48))); row.addView(down, new LinearLayout.LayoutParams(dp(48), dp(48)));
            rows.addView(row);
        }
    }

    /**
     * An empty slug shows a fixed index of topics. Otherwise it fetches that document, with the
     * slug URL-encoded.
     */
    private void docs(String slug) {
        if (slug.isEmpty()) {
            LinearLayout c = begin("产品文档", "mine");
            String[][] docs = {{"开始使用", "overview"}, {"账号与安全", "account"},
                    {"界面风格与主题", "style"}, {"个人主页与UID", "profile"}, {"论坛、作品与专栏", "community"},
                    {"好友与文字聊天", "friends"}, {"TS3音乐台", "music"}, {"私域直播", "live"}, {"小程序工具", "apps"}};
            for (String[] doc : docs) c.addView(button(doc[0], () -> go("docs", doc[1])));
            return;
        }
        LinearLayout c = begin("产品文档", "mine");
        call("GET", "/docs/" + Uri.encode(slug), null, response -> {
            if (!response.optBoolean("ok")) return;
            JSONObject doc = data(response); c.addView(text(doc.optString("title"), 28, true));
            JSONArray sections = array(doc, "sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null) continue; c.addView(text(section.optString("title"), 20, true));
                // Each section shows its paragraphs, then its bullets, then table rows with cells
                // joined by " · ".
                for (String key : new String[]{"paragraphs", "bullets"}) {
                    JSONArray values = array(section, key);
                    for (int j = 0; j < values.length(); j++) c.addView(text(values.optString(j), 16, false));
                }
                JSONArray rows = array(section, "table");
                for (int r = 0; r < rows.length(); r++) {
                    JSONArray row = rows.optJSONArray(r); if (row == null) continue;
                    StringBuilder line = new StringBuilder();
                    for (int cell = 0; cell < row.length(); cell++) { if (cell > 0) line.append(" · "); line.append(row.optString(cell)); }
                    c.addView(text(line.toString(), 15, false));
                }
            }
        });
    }

    /**
     * Lists every top-level key except ok and timestamp as its own card. There is no ok check, and
     * nested values appear as their JSON text.
     */
    private void server() {
        LinearLayout c = begin("服务器状态", "mine");
        call("GET", "/owner/server/api/status", null, response -> {
            java.util.Iterator<String> keys = response.keys();
            while (keys.hasNext()) {
                String key = keys.next(); if (Arrays.asList("ok", "timestamp").contains(key)) continue;
                LinearLayout card = card(c); card.addView(text(key, 17, true));
                card.addView(text(response.optString(key), 15, false));
            }
        });
    }

    /**
     * Builds a native tool for the known names. Any other name first builds an empty tool screen
     * and then hands "/apps/" plus the name to openUrl.
     */
    private void tools(String value) {
        LinearLayout c = begin("工具", "apps");
        if (value.equals("qr")) {
            EditText text = field(c, "二维码内容", false);
            ImageView qr = new ImageView(this); c.addView(qr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(300)));
            c.addView(button("生成二维码", () -> {
                // Encodes to a 720×720 bitmap; content that cannot be encoded shows a message.
                try { qr.setImageBitmap(new BarcodeEncoder().encodeBitmap(
                        text.getText().toString(), BarcodeFormat.QR_CODE, 720, 720)); }
                catch (Exception e) { message("内容过长或格式不支持"); }
            }));
            c.addView(button("扫描登录二维码", this::scan));
        } else if (value.equals("tools")) {
            EditText input = field(c, "输入文本或JSON", false); input.setMinLines(6);
            TextView output = text("", 16, false); c.addView(output);
            // A limit of -1 keeps trailing empty strings, so "a\n" counts as 2 lines.
            c.addView(button("统计字数", () -> output.setText("字符 " + input.length() + " · 行数 " + input.getText().toString().split("\n", -1).length)));
            c.addView(button("格式化JSON", () -> { try { String raw = input.getText().toString().trim();
                // A leading '[' picks array parsing; either form is printed with two-space
                // indentation.
                output.setText(raw.startsWith("[") ? new JSONArray(raw).toString(2) : new JSONObject(raw).toString(2)); }
                catch (Exception e) { message("JSON格式不正确"); } }));
            c.addView(button("生成随机密码", () -> {
                // 24 random bytes give exactly 32 Base64 characters with no padding.
                byte[] secret = new byte[24]; new java.security.SecureRandom().nextBytes(secret);
                output.setText(android.util.Base64.encodeToString(secret, android.util.Base64.NO_WRAP));
            }));
        } else if (value.equals("wheel")) {
            EditText input = field(c, "每行输入一个选项", false); input.setMinLines(5);
            TextView result = text("", 26, true); c.addView(result);
            // Input is trimmed and split on runs of newlines, so blank lines are not options.
            // Empty input gives [""], which the next check rejects.
            c.addView(button("随机选择", () -> { String[] values = input.getText().toString().trim().split("\n+");
                if (values.length == 0 || values[0].isEmpty()) { message("请输入选项"); return; }
                result.setText(values[new java.security.SecureRandom().nextInt(values.length)]); }));
        } else if (value.equals("countdown")) {
            EditText date = field(c, "目标日期，例如2027-01-01", true);
            TextView result = text("", 30, true); c.addView(result);
            c.addView(button("计算天数", () -> { try {
                // Strict parsing rejects dates such as 2027-02-30. The date means midnight in the
                // device time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                format.setLenient(false);
                // Rounds up, so a target 1.5 days away shows 2, and a past date shows zero or a
                // negative number.
                long days = (long) Math.ceil((format.parse(date.getText().toString()).getTime()
                        - System.currentTimeMillis()) / 86_400_000d);
                result.setText(days + " 天");
            } catch (Exception e) { message("请输入有效日期"); } }));
        } else if (value.equals("pomodoro")) {
            TextView clock = text("25:00", 48, true); c.addView(clock);
            c.addView(button("开始25分钟专注", () -> {
                if (focusTimer != null) focusTimer.cancel();
                // 25 minutes with one-second ticks. Any running timer is cancelled first so only
                // one clock runs; layout() also cancels it when the screen changes.
                focusTimer = new CountDownTimer(25 * 60 * 1000L, 1000) {
                    // Formats minutes and seconds, so 1,499,000 ms left shows 24:59.
                    public void onTick(long left) { clock.setText(String.format(Locale.ROOT,
                            "%02d:%02d", left / 60000, (left / 1000) % 60)); }
                    public void onFinish() {
                        clock.setText("已完成");
                        // Reports the finished session to the server after the clock already shows
                        // done.
                        call("POST", "/api/pomodoro/done", new JSONObject(),
                                response -> { if (response.optBoolean("ok")) clock.setText("已完成"); });
                    }
                }.start();
            }));
            // Stops the timer and resets the display without reporting anything.
            c.addView(button("停止", () -> { if (focusTimer != null) focusTimer.cancel(); clock.setText("25:00"); }));
        } else openUrl("/apps/" + value);
    }

    /**
     * Sends in-app links to native screens by numeric id, so "/forum/post/42" becomes go("post",
     * "42"). A /u/ path passes everything after the prefix as the profile id, and anything else
     * goes to openUrl.
     */
    private void navigate(String url) {
        if (url.matches("/forum/post/[0-9]+")) go("post", url.substring(url.lastIndexOf('/') + 1));
        else if (url.matches("/works/item/[0-9]+")) go("work", url.substring(url.lastIndexOf('/') + 1));
        else if (url.matches("/article/[0-9]+")) go("article", url.substring(url.lastIndexOf('/') + 1));
        else if (url.startsWith("/u/")) go("publicProfile", url.substring(3));
        else openUrl(url);
    }

    /**
     * Gives helper classes the Activity for building views and starting intents.
     */
    @Override public Activity activity() { return this; }
}
