/*
 * Declares what a screen can ask of its host: the current user JSON, the activity, a content
 * container from begin, navigation, requests answered through Result, and messages, dialogs,
 * links, images and upload picking.
 */
package xyz.peltera.app;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;

public interface NativeHost {
    interface Result { void done(JSONObject payload); }
    JSONObject me();
    Activity activity();
    LinearLayout begin(String title, String actionLabel);
    void go(String screen, String id);
    void call(String method, String path, JSONObject body, Result result);
    void media(String method, String path, String bearerToken, String contentType, String body, Result result);
    void raw(String method, String path, String contentType, String body, Result result);
    void message(String value);
    void openUrl(String value);
    void confirm(String title, String message, Runnable action);
    void image(ImageView target, String url);
    void pickUpload(String targetPath, String fileField, Result result);
    /**
     * This overload also passes a metadata object along with the upload target.
     */
    void pickUpload(String targetPath, String fileField, JSONObject metadata, Result result);
}
