/*
 * Builds the app's native screens for the voice music bot, live streaming, friends, text chat and
 * public profiles as Android views, each inside the root layout that the host's begin returns.
 * show maps a route name to a screen builder and sends every name starting with "music" to the
 * nested router. Builders add their fixed widgets, then request JSON through the host's call and
 * add more views in the callback. The live room keeps its player and a five-second poll in static
 * fields that stop ends. Several screens refresh after a change by navigating to their own route
 * again.
 */
package xyz.peltera.app;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaSocialScreens {
    /**
     * The colours are the shared palette of NativeDesign.
     */
    private static final int PAD = 16, BG = NativeDesign.BG, SURFACE = NativeDesign.SURFACE,
            INK = NativeDesign.INK, MUTED = NativeDesign.MUTED, BORDER = NativeDesign.BORDER,
            ACCENT = NativeDesign.ACCENT;
    /**
     * Bound to the main looper, so the live poll runnable and the UI updates it makes run on the
     * UI thread.
     */
    private static final Handler liveHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending live-room poll. liveRoom sets it, and stop clears it. Because the poll
     * re-posts itself only while this is non-null, clearing it ends the chain after any in-flight
     * request.
     */
    private static Runnable livePoll;
    /**
     * Holds the player of the currently open live room, so that stop can halt playback when
     * leaving or switching rooms.
     */
    private static NativeLivePlayer activePlayer;

    private MediaSocialScreens() {}

    /**
     * Starts a new screen through the host and applies the standard page padding: 16 dp left and
     * right, 18 dp top and 24 dp bottom. Every screen builder begins here.
     */
    private static LinearLayout box(NativeHost h, String title, String route) {
        LinearLayout root = h.begin(title, route);
        root.setPadding(NativeDesign.dp(h.activity(), PAD), NativeDesign.dp(h.activity(), 18), NativeDesign.dp(h.activity(), PAD), NativeDesign.dp(h.activity(), 24));
        root.setBackgroundColor(BG);
        return root;
    }

    /**
     * A null value becomes an empty string. The 6-pixel vertical padding is in raw pixels, not dp.
     */
    private static TextView text(NativeHost h, String value, float size, int color) {
        TextView view = new TextView(h.activity());
        view.setText(value == null ? "" : value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, 6, 0, 6);
        return view;
    }

    private static Button button(NativeHost h, String label, View.OnClickListener action) {
        Button button = new Button(h.activity());
        button.setText(label);
        button.setTextColor(INK);
        button.setOnClickListener(action);
        return button;
    }

    /**
     * Multi-line by default. Callers that want one line, such as the music search box, switch it
     * back after creation.
     */
    private static EditText input(NativeHost h, String hint) {
        EditText edit = new EditText(h.activity());
        edit.setHint(hint);
        edit.setTextColor(INK);
        edit.setHintTextColor(MUTED);
        edit.setSingleLine(false);
        edit.setPadding(12, 8, 12, 8);
        return edit;
    }


    /**
     * Never returns null. A null object or a missing key both give "", so callers can chain
     * isEmpty or concatenation without checks.
     */
    private static String stringField(JSONObject object, String key) {
        return object == null ? "" : object.optString(key, "");
    }

    /**
     * Returns the named array, or a new empty array when the object is null or the key is missing
     * or not an array. Loops over the result then simply run zero times.
     */
    private static JSONArray arr(JSONObject object, String key) {
        return object == null || object.optJSONArray(key) == null
                ? new JSONArray() : object.optJSONArray(key);
    }

    /**
     * Shows the server's "error" text when it is present and non-empty. Otherwise it shows a
     * generic "request not finished, try again later" message.
     */
    private static void error(NativeHost h, JSONObject object) {
        h.message(stringField(object, "error").isEmpty()
                ? "请求未完成，请稍后重试"
                : stringField(object, "error"));
    }

    /**
     * Adds one card per object in source, with the title in large ink and the subtitle in smaller
     * muted text. Entries that are not JSON objects are skipped. With a non-null actionLabel, each
     * card gets a button that opens the "post" route with the item's id. A 10 dp gap follows every
     * card.
     */
    private static void listText(NativeHost h, LinearLayout root,
            JSONArray source, String titleKey, String subtitleKey,
            String actionLabel) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            LinearLayout row = card(h);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(text(h, stringField(item, titleKey), 17, INK));
            row.addView(text(h, stringField(item, subtitleKey), 13, MUTED));
            if (actionLabel != null) {
                String id = stringField(item, "id");
                row.addView(button(h, actionLabel, v -> h.go("post", id)));
            }
            root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            gap(h, root);
        }
    }


    /**
     * Returns true only when a screen was built. The prefix check runs before the switch, so
     * "musicFoo" goes to MusicScreens and returns false there without reaching the cases below.
     */
    public static boolean show(NativeHost h, String name, String arg) {
        if (name == null) return false;
        if (name.startsWith("music")) return MusicScreens.show(h, name, arg);
        switch (name) {
            case "live": live(h); return true;
            case "liveStudio": liveStudio(h); return true;
            case "liveRoom": liveRoom(h, arg); return true;
            case "liveAccess": liveAccess(h); return true;
            case "friends": friends(h); return true;
            case "chat": chat(h, arg); return true;
            case "publicProfile": profile(h, arg); return true;
            default: return false;
        }
    }

    /**
     * Tears down every background activity of these screens: the music screens' stop, any pending
     * live poll, and the active live player. Both static fields are nulled, so a second call does
     * nothing.
     */
    public static void stop() {
        MusicScreens.stop();
        if (livePoll != null) { liveHandler.removeCallbacks(livePoll); livePoll = null; }
        if (activePlayer != null) { activePlayer.stop(); activePlayer = null; }
    }


    /**
     * The four player buttons are created inside the state callback, so they appear only after a
     * state response whose ok is not false. Each posts to /ts3/api/player/<action> and is labelled
     * with the raw action name, for example "pause".
     */
    private static void music(NativeHost h) {
        LinearLayout root = box(h, "TS3 语音音乐台", "music");
        root.addView(text(h, "在线点歌", 24, INK));
        root.addView(text(h,
                "网页端用于控制播放；实际听音请使用 TS3 客户端连接相应频道。", 14, MUTED));
        root.addView(button(h, "搜索点歌", v -> h.go("musicSearch", "")));
        root.addView(button(h, "播放队列", v -> h.go("musicQueue", "")));
        root.addView(button(h, "服务器", v -> h.go("musicServer", "")));
        h.call("GET", "/ts3/api/state", null, data -> {
            // Music endpoints default ok to true, so a response without an ok field counts as
            // success. The live and social endpoints below default it to false.
            if (!data.optBoolean("ok", true)) {
                error(h, data); return;
            }
            JSONObject current = data.optJSONObject("current");
            root.addView(text(h, "播放状态：" + (current == null
                    ? "暂无播放" : stringField(current, "name")), 15, INK));
            for (String a : new String[]{"prev", "pause", "next", "stop"})
                root.addView(button(h, a, v -> h.call("POST",
                        "/ts3/api/player/" + a, null, r -> {
                    if (!r.optBoolean("ok", true)) error(h, r);
                })));
        });
    }

    /**
     * Each tap runs a new search and appends result buttons under the earlier ones. The key
     * travels URL-encoded in the query string and also in the JSON body.
     */
    private static void musicSearch(NativeHost h) {
        LinearLayout root = box(h, "搜索点歌", "musicSearch");
        EditText query = input(h, "歌曲名或歌手");
        query.setSingleLine(true);
        root.addView(query);
        root.addView(button(h, "搜索", v -> {
            JSONObject body = new JSONObject();
            try { body.put("key", query.getText().toString()); } catch (Exception ignored) {}
            h.call("GET", "/ts3/api/bot/search?key=" + Uri.encode(query.getText().toString()),
                    body, data -> {
                JSONArray songs = arr(data, "songs");
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject song = songs.optJSONObject(i);
                    if (song == null) continue;
                        // Tapping a result posts it to the playlist with its songmid, name,
                        // singer, the action "end" and a duration taken from "interval", which
                        // defaults to 0 when missing.
                        Button item = button(h, stringField(song, "name") + " · "
                        + stringField(song, "singer"), bv -> {
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("songmid", stringField(song, "songmid"));
                            payload.put("name", stringField(song, "name"));
                            payload.put("singer", stringField(song, "singer"));
                            payload.put("action", "end"); payload.put("duration", song.optInt("interval", 0));
                        } catch (Exception ignored) {}
                        h.call("POST", "/ts3/api/playlist", payload, r -> {
                            if (!r.optBoolean("ok", true)) error(h, r);
                        });
                    });
                    root.addView(item);
                }
            });
        }));
    }

    /**
     * Lists queued songs, each with a remove button that deletes by URL-encoded id and then
     * re-opens this route to redraw the list.
     */
    private static void musicQueue(NativeHost h) {
        LinearLayout root = box(h, "播放队列", "musicQueue");
        h.call("GET", "/ts3/api/bot/queue", null, data -> {
            if (!data.optBoolean("ok", true)) { error(h, data); return; }
            JSONArray list = arr(data, "queued");
            for (int i = 0; i < list.length(); i++) {
                JSONObject song = list.optJSONObject(i);
                if (song == null) continue;
                String id = stringField(song, "id");
                LinearLayout row = new LinearLayout(h.activity());
                row.addView(text(h, stringField(song, "name"), 15, INK));
                row.addView(button(h, "移除", v -> h.call("DELETE",
                        "/ts3/api/playlist/" + Uri.encode(id), null, r -> {
                    if (r.optBoolean("ok", true)) h.go("musicQueue", "");
                })));
                root.addView(row);
            }
            // Asks for confirmation first. The confirm text states that only queued songs are
            // cleared and current playback continues.
            root.addView(button(h, "清空待播", v -> h.confirm("清空待播", "仅清空排队歌曲，不停止当前播放", () ->
                    h.call("POST", "/ts3/api/playlist/clear", null, r -> {
                if (r.optBoolean("ok", true)) h.go("musicQueue", "");
            }))));
        });
    }

    /**
     * Each saved list becomes a button labelled "name · count 首". Tapping it imports that list
     * into the playlist in "add" mode.
     */
    private static void musicLists(NativeHost h) {
        LinearLayout root = box(h, "我的歌单", "musicLists");
        h.call("GET", "/ts3/api/bot/mylists", null, data -> {
            if (!data.optBoolean("ok", true)) { error(h, data); return; }
            JSONArray lists = arr(data, "lists");
            for (int i = 0; i < lists.length(); i++) {
                JSONObject list = lists.optJSONObject(i);
                if (list == null) continue;
                String id = stringField(list, "id");
                root.addView(button(h, stringField(list, "name") + " · " + stringField(list, "count") + " 首", v -> {
                    JSONObject body = new JSONObject();
                    try { body.put("id", id); body.put("mode", "add"); } catch (Exception ignored) {}
                    h.call("POST", "/ts3/api/playlist/import", body, r -> {
                        if (!r.optBoolean("ok", true)) error(h, r);
                    });
                }));
            }
        });
    }

    /**
     * Shows only the number of entries in the bot queue's "queued" array, or the error message
     * when ok is false.
     */
    private static void musicLocal(NativeHost h) {
        LinearLayout root = box(h, "本地播放", "musicLocal");
        root.addView(text(h, "本地音乐与在线播放相互独立。", 15, INK));
        h.call("GET", "/ts3/api/bot/queue", null, data -> {
            if (data.optBoolean("ok", true)) root.addView(text(h, "当前本地队列："
                    + arr(data, "queued").length() + " 首", 14, MUTED));
            else error(h, data);
        });
    }

    /**
     * Shows the status string only when ok is not false. A failed response adds nothing and shows
     * no message.
     */
    private static void musicServer(NativeHost h) {
        LinearLayout root = box(h, "服务器", "musicServer");
        root.addView(text(h, "服务器状态由账户权限与 TS3 客户端连接状态决定。", 15, INK));
        h.call("GET", "/ts3/api/state", null, data -> {
            if (data.optBoolean("ok", true)) root.addView(text(h, "在线状态：" + stringField(data, "status"), 14, MUTED));
        });
    }


    /**
     * Routes the "music…" screens to the methods above. They keep no timer or player, so stop has
     * nothing to end.
     */
    private static final class MusicScreens {
        /**
         * The caller has already checked that name is non-null and starts with "music". Exact
         * names pick a screen, and any other name returns false.
         */
        static boolean show(NativeHost h, String name, String arg) {
            switch (name) {
                case "music": music(h); return true;
                case "musicSearch": musicSearch(h); return true;
                case "musicQueue": musicQueue(h); return true;
                case "musicLists": musicLists(h); return true;
                case "musicLocal": musicLocal(h); return true;
                case "musicServer": musicServer(h); return true;
                default: return false;
            }
        }

        static void stop() {}
    }

    /**
     * Heading in bold at size 22 from NativeDesign, recoloured to the palette's ink.
     */
    private static TextView title(NativeHost h, String value) {
        TextView v = NativeDesign.text(h.activity(), value, 22, true);
        v.setTextColor(INK); return v;
    }

    /**
     * Wraps NativeDesign's card and replaces its padding with 16 dp horizontally and 14 dp
     * vertically.
     */
    private static LinearLayout card(NativeHost h) {
        LinearLayout c = NativeDesign.card(h.activity());
        c.setPadding(NativeDesign.dp(h.activity(),16),NativeDesign.dp(h.activity(),14),NativeDesign.dp(h.activity(),16),NativeDesign.dp(h.activity(),14));
        return c;
    }

    /**
     * Muted bold label with 8 dp vertical padding. The horizontal padding of 2 is raw pixels.
     */
    private static TextView sectionLabel(NativeHost h, String value) {
        TextView v = NativeDesign.text(h.activity(), value, 13, true);
        v.setTextColor(MUTED);
        v.setAllCaps(false);
        v.setPadding(2, NativeDesign.dp(h.activity(), 8),
                2, NativeDesign.dp(h.activity(), 8));
        return v;
    }

    private static void divider(NativeHost h, LinearLayout root) {
        View v = new View(h.activity());
        v.setBackgroundColor(BORDER);
        root.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeDesign.dp(h.activity(),1)));
    }

    /**
     * A 10 dp tall Space used between cards. Its width of 1 pixel does not affect a vertical
     * layout.
     */
    private static void gap(NativeHost h, LinearLayout root) {
        root.addView(new Space(h.activity()), new LinearLayout.LayoutParams(1,NativeDesign.dp(h.activity(),10)));
    }

    /**
     * Prefers "name" and falls back to "nickname" when name is empty. A null person gives "".
     */
    private static String personName(JSONObject person) {
        return person == null ? "" : (stringField(person,"name").isEmpty()
                ? stringField(person,"nickname") : stringField(person,"name"));
    }

    /**
     * Draws a round frame: the corner radius is half the size, so 44 dp gives a 22 dp radius. An
     * image is requested only when the url is non-empty. Otherwise only the bordered shape shows.
     */
    private static void avatar(NativeHost h, LinearLayout root, String url, int sizeDp) {
        ImageView v = new ImageView(h.activity());
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setBackground(NativeDesign.shape(BORDER,NativeDesign.dp(h.activity(),sizeDp/2),1,BORDER));
        root.addView(v,new LinearLayout.LayoutParams(NativeDesign.dp(h.activity(),sizeDp),NativeDesign.dp(h.activity(),sizeDp)));
        if(url!=null&&!url.isEmpty()) h.image(v,url);
    }

    /**
     * Lists live rooms. The placeholder appears only when the rooms array is empty, and entries
     * whose "online" is not true are skipped. Each card shows the owner's avatar, the title or
     * "未命名直播", the owner's name, the viewer count, an optional 150 dp cover and an enter button.
     */
    private static void live(NativeHost h) {
        LinearLayout root = box(h, "私域直播", "live");
        root.addView(title(h,"正在开播"));
        root.addView(text(h,"只展示当前有实际推流的直播间。点击卡片进入观看。",14,MUTED));
        LinearLayout actions=card(h);actions.setOrientation(LinearLayout.HORIZONTAL);actions.setGravity(android.view.Gravity.CENTER_VERTICAL|android.view.Gravity.RIGHT);
        actions.addView(NativeDesign.button(h.activity(),"刷新列表",()->h.go("live",""),false));
        actions.addView(NativeDesign.button(h.activity(),"我要开播",()->h.go("liveStudio",""),true));
        actions.addView(NativeDesign.button(h.activity(),"直播权限",()->h.go("liveAccess",""),false));
        root.addView(actions);
        gap(h,root);
        h.call("GET", "/live/api/rooms", null, data -> {
            if (!data.optBoolean("ok", false)) { error(h, data); return; }
            JSONArray rooms = arr(data, "rooms");
            if(rooms.length()==0){root.addView(NativeDesign.empty(h.activity(),"当前没有正在直播的房间"));return;}
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject room = rooms.optJSONObject(i);
                if (room == null || !room.optBoolean("online", false)) continue;
                String id=stringField(room,"id");
                LinearLayout item=card(h); LinearLayout line=new LinearLayout(h.activity());
                avatar(h,line,stringField(room.optJSONObject("owner"),"avatar"),44);
                LinearLayout meta=new LinearLayout(h.activity());meta.setOrientation(LinearLayout.VERTICAL);meta.setPadding(12,0,0,0);
                meta.addView(NativeDesign.text(h.activity(),stringField(room,"title").isEmpty()?"未命名直播":stringField(room,"title"),18,true));
                // The viewer count reads "readers", falls back to "viewers", then to 0. For
                // example {"viewers":7} shows 7.
                meta.addView(NativeDesign.text(h.activity(),personName(room.optJSONObject("owner"))+"  ·  "+room.optInt("readers",room.optInt("viewers",0))+" 人观看",13,false));
                line.addView(meta,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));item.addView(line);
                String cover=stringField(room,"cover");if(!cover.isEmpty()){ImageView img=new ImageView(h.activity());img.setScaleType(ImageView.ScaleType.CENTER_CROP);item.addView(img,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,NativeDesign.dp(h.activity(),150)));h.image(img,cover);}
                item.addView(NativeDesign.button(h.activity(),"进入直播间",()->h.go("liveRoom",id),true));
                root.addView(item);gap(h,root);
            }
        });
    }

    /**
     * Calling stop first cancels any earlier room's poll and player before this room's are stored
     * in the static fields.
     */
    private static void liveRoom(NativeHost h, String roomId) {
        stop();
        LinearLayout root=box(h,"直播间","liveRoom");
        LinearLayout header=card(h);
        TextView name=NativeDesign.text(h.activity(),"直播加载中",22,true);header.addView(name);
        TextView state=NativeDesign.text(h.activity(),"",14,false);header.addView(state);root.addView(header);gap(h,root);
        TextView status=NativeDesign.text(h.activity(),"正在连接直播",13,false);root.addView(status);
        // The player reports its status through the callback, which writes into the status line
        // above the controls. It is stored as activePlayer so stop can halt it.
        NativeLivePlayer player=new NativeLivePlayer(h,root,status::setText);activePlayer=player;
        LinearLayout controls=card(h);controls.setOrientation(LinearLayout.HORIZONTAL);
        // Toggles mute and relabels through controls.getChildAt(0). That lookup works only because
        // this button is the first child added to controls.
        Button mute=NativeDesign.button(h.activity(),"取消静音",()->{player.setMuted(!player.isMuted());((Button)controls.getChildAt(0)).setText(player.isMuted()?"取消静音":"静音");},false);controls.addView(mute);
        // Starts with the single option "source" until the room details arrive and the option list
        // is replaced.
        Spinner quality=new Spinner(h.activity());quality.setAdapter(new ArrayAdapter<>(h.activity(),android.R.layout.simple_spinner_dropdown_item,new String[]{"source"}));controls.addView(quality,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // Reloads the stream using the currently selected quality key.
        controls.addView(NativeDesign.button(h.activity(),"刷新画面",()->player.refresh(roomId,String.valueOf(quality.getSelectedItem())),false));root.addView(controls);
        LinearLayout comments=new LinearLayout(h.activity());comments.setOrientation(LinearLayout.VERTICAL);
        LinearLayout commentCard=card(h);commentCard.addView(NativeDesign.text(h.activity(),"直播间互动",19,true));commentCard.addView(comments);
        // A trimmed empty message is ignored. On success the field is cleared and the comment list
        // is reloaded.
        EditText text=NativeDesign.field(h.activity(),"发送文字弹幕",true);commentCard.addView(text);commentCard.addView(NativeDesign.button(h.activity(),"发送",()->{
            String body=text.getText().toString().trim();if(body.isEmpty())return;JSONObject payload=new JSONObject();try{payload.put("text",body);}catch(Exception ignored){}
            h.call("POST","/live/api/rooms/"+Uri.encode(roomId)+"/messages",payload,r->{if(!r.optBoolean("ok",false)){error(h,r);return;}text.setText("");loadLiveMessages(h,roomId,comments);});},true));root.addView(commentCard);
        // Fills the header from the room details and rebuilds the quality list from variants that
        // are online and have a non-empty key. When none qualify it falls back to "source". For
        // example, variants [{key:"720p",online:true},{key:"480p",online:false}] give just "720p".
        // The comments are loaded afterwards.
        h.call("GET","/live/api/rooms/"+Uri.encode(roomId),null,data->{JSONObject room=data.optJSONObject("room");if(room==null){error(h,data);return;}name.setText(stringField(room,"title").isEmpty()?"直播间":stringField(room,"title"));JSONObject owner=room.optJSONObject("owner");header.addView(NativeDesign.text(h.activity(),personName(owner),14,false));state.setText("在线观众  "+room.optInt("readers",room.optInt("viewers",0)));JSONArray variants=room.optJSONArray("variants");ArrayList<String> keys=new ArrayList<>();if(variants!=null)for(int i=0;i<variants.length();i++){JSONObject v=variants.optJSONObject(i);if(v!=null&&v.optBoolean("online",false)&&!stringField(v,"key").isEmpty())keys.add(stringField(v,"key"));}if(keys.isEmpty())keys.add("source");quality.setAdapter(new ArrayAdapter<>(h.activity(),android.R.layout.simple_spinner_dropdown_item,keys.toArray(new String[0])));loadLiveMessages(h,roomId,comments);});
        // Playback starts on "source" right away, without waiting for the variant list.
        player.start(roomId,"source");
        // Every 5000 ms the poll refreshes the viewer count and the comments, then re-posts itself
        // only if livePoll is still set. Once stop nulls the field, the loop ends after the
        // request in flight.
        livePoll=()->h.call("GET","/live/api/rooms/"+Uri.encode(roomId),null,data->{JSONObject room=data.optJSONObject("room");if(room!=null)state.setText("在线观众  "+room.optInt("readers",room.optInt("viewers",0)));loadLiveMessages(h,roomId,comments);if(livePoll!=null)liveHandler.postDelayed(livePoll,5000);});liveHandler.postDelayed(livePoll,5000);
    }

    /**
     * Clears and rebuilds the whole comment list on each load, showing each commenter's 30 dp
     * avatar, name and text. A response whose ok is not true is ignored silently, so the poll
     * leaves old comments in place.
     */
    private static void loadLiveMessages(NativeHost h,String roomId,LinearLayout list){h.call("GET","/live/api/rooms/"+Uri.encode(roomId)+"/messages",null,data->{if(!data.optBoolean("ok",false))return;list.removeAllViews();JSONArray items=arr(data,"messages");if(items.length()==0){list.addView(NativeDesign.empty(h.activity(),"暂无弹幕"));return;}for(int i=0;i<items.length();i++){JSONObject o=items.optJSONObject(i);if(o==null)continue;JSONObject user=o.optJSONObject("user");LinearLayout row=new LinearLayout(h.activity());avatar(h,row,stringField(user,"avatar"),30);TextView body=NativeDesign.text(h.activity(),personName(user)+"  "+stringField(o,"text"),14,false);body.setPadding(10,4,0,4);row.addView(body);list.addView(row);}});}

    /**
     * Fills the title, description and cover fields from the studio room. Both buttons are added
     * only after that load succeeds, because the credential request needs the room id. Each
     * credential request asks to publish the "source" variant and appends the URL and expiry lines
     * to the card. Save sends the three field values with PUT.
     */
    private static void liveStudio(NativeHost h){LinearLayout root=box(h,"我要开播","liveStudio");root.addView(title(h,"开播工作台"));EditText name=NativeDesign.field(h.activity(),"直播标题",true),about=NativeDesign.field(h.activity(),"直播简介（可选）",false),cover=NativeDesign.field(h.activity(),"封面 HTTPS 地址（可选）",true);root.addView(name);root.addView(about);root.addView(cover);TextView state=NativeDesign.text(h.activity(),"正在读取直播间信息…",14,false);root.addView(state);LinearLayout cred=card(h);cred.addView(NativeDesign.text(h.activity(),"OBS 连接信息",18,true));cred.addView(NativeDesign.text(h.activity(),"仅在需要时生成，凭证不会写入日志。",14,false));root.addView(cred);h.call("GET","/live/api/studio",null,data->{JSONObject room=data.optJSONObject("room");if(room==null){error(h,data);return;}name.setText(stringField(room,"title"));about.setText(stringField(room,"description"));cover.setText(stringField(room,"cover"));state.setText(room.optBoolean("online",false)?"当前状态：直播中":"当前状态：未开播");String id=stringField(room,"id");root.addView(NativeDesign.button(h.activity(),"生成 OBS 推流信息",()->{JSONObject payload=new JSONObject();try{payload.put("action","publish");payload.put("variant","source");}catch(Exception ignored){}h.call("POST","/live/api/rooms/"+Uri.encode(id)+"/credentials",payload,r->{if(!r.optBoolean("ok",false)){error(h,r);return;}cred.addView(NativeDesign.text(h.activity(),"推流地址："+stringField(r,"url"),13,false));cred.addView(NativeDesign.text(h.activity(),"有效期至："+stringField(r,"expiresAt"),13,false));});},false));root.addView(NativeDesign.button(h.activity(),"保存直播资料",()->{JSONObject payload=new JSONObject();try{payload.put("title",name.getText().toString());payload.put("description",about.getText().toString());payload.put("cover",cover.getText().toString());}catch(Exception ignored){}h.call("PUT","/live/api/studio",payload,r->{if(!r.optBoolean("ok",false)){error(h,r);return;}state.setText("当前状态：资料已保存");});},true));});}

    /**
     * Lists users by name with their uid underneath and no action button. No ok check is made, so
     * a failed response shows just the heading.
     */
    private static void liveAccess(NativeHost h) {
        LinearLayout root = box(h, "直播权限", "liveAccess");
        root.addView(text(h, "直播权限管理", 24, INK));
        h.call("GET", "/live/api/access", null, data -> listText(
                h, root, arr(data, "users"), "name", "uid", null));
    }


    /**
     * Sends friend requests by trimmed UID and clears the field on success. The friend list header
     * shows the count against 10. Each friend offers chat, profile, and a confirmed removal that
     * re-opens this route. Pending requests take the sender from "from" or else "user" and are
     * skipped when both are missing. Accept and reject use the request's own id.
     */
    private static void friends(NativeHost h){LinearLayout root=box(h,"好友与聊天","friends");root.addView(title(h,"好友与聊天"));root.addView(text(h,"通过 UID 添加好友，最多保留 10 个好友。",14,MUTED));LinearLayout add=card(h);add.addView(sectionLabel(h,"添加联系人"));EditText uid=NativeDesign.field(h.activity(),"输入对方 UID",true);add.addView(uid);add.addView(NativeDesign.button(h.activity(),"发送好友申请",()->{JSONObject body=new JSONObject();try{body.put("uid",uid.getText().toString().trim());}catch(Exception ignored){}h.call("POST","/api/social/requests",body,data->{if(data.optBoolean("ok",false)){uid.setText("");return;}error(h,data);});},true));root.addView(add);gap(h,root);h.call("GET","/api/social/friends",null,data->{if(!data.optBoolean("ok",false)){error(h,data);return;}JSONArray list=arr(data,"friends");root.addView(sectionLabel(h,"我的好友  "+list.length()+" / 10"));if(list.length()==0)root.addView(NativeDesign.empty(h.activity(),"还没有好友，使用 UID 添加第一位好友"));for(int i=0;i<list.length();i++){JSONObject user=list.optJSONObject(i);if(user==null)continue;String id=stringField(user,"uid");LinearLayout item=card(h);LinearLayout line=new LinearLayout(h.activity());avatar(h,line,stringField(user,"avatar"),44);LinearLayout info=new LinearLayout(h.activity());info.setOrientation(LinearLayout.VERTICAL);info.setPadding(12,0,0,0);info.addView(NativeDesign.text(h.activity(),personName(user),17,true));info.addView(NativeDesign.text(h.activity(),"UID "+id,13,false));line.addView(info,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));item.addView(line);LinearLayout action=new LinearLayout(h.activity());action.addView(NativeDesign.button(h.activity(),"发消息",()->h.go("chat",id),true));action.addView(NativeDesign.button(h.activity(),"查看主页",()->h.go("publicProfile",id),false));action.addView(NativeDesign.button(h.activity(),"移除",()->h.confirm("移除好友","移除后需要重新申请才能聊天。",()->h.call("DELETE","/api/social/friends/"+Uri.encode(id),null,r->{if(r.optBoolean("ok",false))h.go("friends","");else error(h,r);})),false));item.addView(action);root.addView(item);gap(h,root);}JSONArray requests=arr(data,"requests");if(requests.length()>0){root.addView(sectionLabel(h,"好友申请"));for(int i=0;i<requests.length();i++){JSONObject req=requests.optJSONObject(i);if(req==null)continue;JSONObject user=req.optJSONObject("from");if(user==null)user=req.optJSONObject("user");if(user==null)continue;String rid=stringField(req,"id");LinearLayout item=card(h);item.addView(NativeDesign.text(h.activity(),personName(user)+"  ·  UID "+stringField(user,"uid"),16,true));LinearLayout action=new LinearLayout(h.activity());action.addView(NativeDesign.button(h.activity(),"接受",()->h.call("POST","/api/social/requests/"+Uri.encode(rid)+"/accept",null,r->{if(r.optBoolean("ok",false))h.go("friends","");else error(h,r);}),true));action.addView(NativeDesign.button(h.activity(),"拒绝",()->h.call("POST","/api/social/requests/"+Uri.encode(rid)+"/reject",null,r->{if(r.optBoolean("ok",false))h.go("friends","");else error(h,r);}),false));item.addView(action);root.addView(item);gap(h,root);}}});}

    /**
     * Builds the conversation view and the compose box. After a successful send it clears the
     * input and reloads the latest page, using before 0, into the same list.
     */
    private static void chat(NativeHost h,String peerUid){LinearLayout root=box(h,"文字聊天","chat");LinearLayout list=new LinearLayout(h.activity());list.setOrientation(LinearLayout.VERTICAL);root.addView(title(h,"文字聊天"));root.addView(text(h,"仅限好友之间交流，消息仅支持文字。",13,MUTED));LinearLayout box=card(h);box.addView(sectionLabel(h,"会话记录"));box.addView(list);root.addView(box);LinearLayout compose=card(h);EditText body=NativeDesign.field(h.activity(),"输入消息",true);compose.addView(body);compose.addView(NativeDesign.button(h.activity(),"发送",()->{String text=body.getText().toString().trim();if(text.isEmpty())return;JSONObject payload=new JSONObject();try{payload.put("text",text);}catch(Exception ignored){}h.call("POST","/api/social/chats/"+Uri.encode(peerUid)+"/messages",payload,data->{if(data.optBoolean("ok",false)){body.setText("");loadMessages(h,list,peerUid,0);}else error(h,data);});},true));root.addView(compose);loadMessages(h,list,peerUid,0);}

    /**
     * Requests at most 50 messages. A positive before adds a cursor, for example before=120 gives
     * "?limit=50&before=120", and 0 omits it. Each reload replaces the list. A message is drawn as
     * the user's own when its senderUid equals the host's publicUid: right-aligned on the accent
     * colour with white text. Afterwards the id of the last array entry is posted as read, and the
     * reply is ignored.
     */
    private static void loadMessages(NativeHost h,LinearLayout list,String peer,int before){h.call("GET","/api/social/chats/"+Uri.encode(peer)+"/messages?limit=50"+(before>0?"&before="+before:""),null,data->{if(!data.optBoolean("ok",false)){error(h,data);return;}list.removeAllViews();JSONArray items=arr(data,"messages");if(items.length()==0){list.addView(NativeDesign.empty(h.activity(),"暂无消息，发送第一条消息吧"));return;}for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;boolean self=stringField(item,"senderUid").equals(stringField(h.me(),"publicUid"));TextView bubble=NativeDesign.text(h.activity(),stringField(item,"text"),15,false);bubble.setTextColor(self?Color.WHITE:INK);bubble.setBackground(NativeDesign.shape(self?ACCENT:Color.WHITE,NativeDesign.dp(h.activity(),16),1,self?ACCENT:BORDER));bubble.setPadding(14,10,14,10);LinearLayout row=new LinearLayout(h.activity());row.setGravity(self?android.view.Gravity.RIGHT:android.view.Gravity.LEFT);row.addView(bubble,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));list.addView(row);TextView time=text(h,formatTime(item.optLong("createdAt")),11,MUTED);time.setGravity(self?android.view.Gravity.RIGHT:android.view.Gravity.LEFT);list.addView(time);}JSONObject last=items.optJSONObject(items.length()-1);if(last!=null){JSONObject payload=new JSONObject();try{payload.put("messageId",last.optLong("id"));}catch(Exception ignored){}h.call("POST","/api/social/chats/"+Uri.encode(peer)+"/read",payload,r->{});}});}

    /**
     * Treats the value as epoch milliseconds and formats it as month-day hour:minute in the
     * default locale. A zero or missing value shows nothing. A new formatter is built on each
     * call.
     */
    private static String formatTime(long value){if(value<=0)return "";return new SimpleDateFormat("MM-dd HH:mm",Locale.getDefault()).format(new Date(value));}

    /**
     * Needs both ok and a person object; otherwise it shows the error. Adds a 120 dp banner only
     * when a background is set and falls back to placeholder text for an empty bio. The message
     * button appears only when the profile is not the viewer's own and isFriend is true.
     */
    private static void profile(NativeHost h,String uid){LinearLayout root=box(h,"个人主页","publicProfile");h.call("GET","/api/social/users/"+Uri.encode(uid),null,data->{if(!data.optBoolean("ok",false)){error(h,data);return;}JSONObject person=data.optJSONObject("person");if(person==null){error(h,data);return;}LinearLayout c=card(h);String background=stringField(person,"background");if(!background.isEmpty()){ImageView banner=new ImageView(h.activity());banner.setScaleType(ImageView.ScaleType.CENTER_CROP);c.addView(banner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,NativeDesign.dp(h.activity(),120)));h.image(banner,background);}LinearLayout head=new LinearLayout(h.activity());avatar(h,head,stringField(person,"avatar"),64);LinearLayout text=new LinearLayout(h.activity());text.setOrientation(LinearLayout.VERTICAL);text.setPadding(14,0,0,0);text.addView(NativeDesign.text(h.activity(),personName(person),24,true));text.addView(NativeDesign.text(h.activity(),"UID  "+stringField(person,"uid"),13,false));head.addView(text);c.addView(head);c.addView(NativeDesign.text(h.activity(),stringField(person,"bio").isEmpty()?"这个人还没有填写简介":stringField(person,"bio"),16,false));if(!data.optBoolean("isSelf",false)&&data.optBoolean("isFriend",false))c.addView(NativeDesign.button(h.activity(),"发消息",()->h.go("chat",stringField(person,"uid")),true));root.addView(c);});}

}
