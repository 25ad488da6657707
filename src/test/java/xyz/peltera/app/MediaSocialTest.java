/*
 * Follows the 媒体 (media) and 消息 (messages) tabs: the music console, song search, the queue and
 * playlists, the live room and the broadcaster's studio, then friends, chat and public profiles.
 * Each test acts as LIN and checks screen text. It switches to QING or MU to see the other side of
 * a friend request or to hit a permission limit. MU's credentials are declared here because only
 * this file signs in as MU.
 */
package xyz.peltera.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.WebService;

@RunWith(RobolectricTestRunner.class)
public class MediaSocialTest extends Signed {
    static final String MU = "mu@mail.example", MU_PASSWORD = "mumu-2026-pass";

    @Test public void mediaHubOpensEachMusicScreen() {
        login(LIN, LIN_PASSWORD).tap("媒体").tap("TS3 控制台");
        assertTrue(screen().contains("在线点歌") && screen().contains("播放状态：暂无播放"));
        host.tap("服务器");
        assertTrue(screen().contains("在线状态：idle"));
        host.tap("返回").tap("返回").tap("我的歌单");
        // A playlist row shows its name and song count, and another user's playlist is absent.
        assertTrue(screen().contains("[通勤路上 · 2 首]") && !screen().contains("画画时听"));
        host.tap("返回").tap("本地曲库与机器人");
        assertTrue(screen().contains("当前本地队列：0 首"));
        host.tap("返回").tap("搜索点歌");
        assertTrue(screen().contains("[field 歌曲名或歌手: ]"));
    }

    @Test public void songsAreQueuedRemovedClearedImportedAndPlayed() {
        login(LIN, LIN_PASSWORD).tap("媒体").tap("搜索点歌").type("歌曲名或歌手", "周杰伦").tap("搜索");
        // Searching by the singer drops songs by anyone else.
        assertTrue(screen().contains("[晴天 · 周杰伦]") && screen().contains("[稻香 · 周杰伦]") && !screen().contains("朴树"));
        host.tap("晴天 · 周杰伦").tap("稻香 · 周杰伦").tap("返回").tap("TS3 控制台").tap("播放队列");
        // Only the second tapped song waits in the queue. The first is not listed, and a later
        // prev brings it back as the playing song.
        assertTrue(screen().contains("稻香\n[移除]") && !screen().contains("晴天"));
        host.tap("移除");
        assertTrue(!screen().contains("稻香") && screen().contains("[清空待播]"));
        host.tap("返回").tap("返回").tap("我的歌单").tap("通勤路上 · 2 首").tap("返回").tap("TS3 控制台").tap("播放队列");
        // Opening a playlist queues both of its songs in order.
        assertTrue(screen().contains("平凡之路\n[移除]\n夜空中最亮的星\n[移除]"));
        host.tap("返回").tap("next").tap("返回").tap("TS3 控制台");
        assertTrue(screen().contains("播放状态：平凡之路"));
        host.tap("prev").tap("pause").tap("返回").tap("TS3 控制台").tap("服务器");
        // pause shows on the server screen as status paused.
        assertTrue(screen().contains("在线状态：paused"));
        host.tap("返回");
        assertTrue(screen().contains("播放状态：晴天"));
        host.tap("播放队列").tap("清空待播").tap("确定");
        // Clearing asks for confirmation and then removes every waiting song.
        assertTrue(!screen().contains("平凡之路") && !screen().contains("夜空中最亮的星"));
        host.tap("返回").tap("stop").tap("返回").tap("TS3 控制台");
        assertTrue(screen().contains("播放状态：暂无播放"));
        host.tap("prev").tap("返回").tap("TS3 控制台");
        // prev after stop still brings back the song played last.
        assertTrue(screen().contains("播放状态：晴天"));
    }

    @Test public void liveRoomConnectsThroughWhepTakesCommentsAndEndsItsSessionOnLeaving() {
        login(LIN, LIN_PASSWORD).tap("媒体").tap("私域直播");
        // Only rooms this user may watch are listed, each with its host and viewer count.
        assertTrue(screen().contains("阿青的画画直播\n阿青  ·  0 人观看") && !screen().contains("木木的直播间"));
        host.tap("进入直播间").waitSeconds(5);
        // waitSeconds(5) lets the connection finish. Entering counts this user as one viewer, and
        // playback starts muted with an unmute button.
        assertTrue(screen(), screen().contains("阿青的画画直播\n在线观众  1\n阿青\n直播已连接\n[取消静音]"));
        host.tap("取消静音");
        assertTrue(screen().contains("[静音]"));
        host.choose("720p30").tap("刷新画面").waitSeconds(5);
        // Changing quality and refreshing reconnects and keeps the viewer count.
        assertTrue(screen().contains("在线观众  1\n阿青\n直播已连接"));
        host.type("发送文字弹幕", "画得真好").tap("发送");
        assertTrue(screen().contains("阿青  欢迎来看直播") && screen().contains("林间  画得真好"));
        host.tap("返回");
        // Leaving ends the viewing session, so the count returns to 0.
        assertTrue(screen().contains("阿青  ·  0 人观看"));
        switchTo(MU, MU_PASSWORD).tap("媒体").tap("私域直播").tap("进入直播间");
        // MU lacks live permission and gets the not-enabled notice.
        assertTrue(screen().contains("当前账户暂未开通此功能。"));
    }

    @Test public void studioSavesItsTitleAndShowsObsCredentialsAndAccessListsItsUsers() {
        login(LIN, LIN_PASSWORD).tap("媒体").tap("我要开播");
        assertTrue(screen().contains("[field 直播标题: 林间的直播间]") && screen().contains("当前状态：未开播"));
        host.type("直播标题", "").tap("保存直播资料");
        assertTrue(screen().contains("直播标题不能为空"));
        host.back().type("直播标题", "湖边慢直播").tap("保存直播资料").tap("生成 OBS 推流信息");
        // Saving changes the status line, and generating the push details shows an ingest address
        // and an expiry line.
        assertTrue(screen(), screen().contains("当前状态：资料已保存") && screen().contains("推流地址：https://app.example/live/media/room-3-source/whip")
                && screen().contains("有效期至："));
        host.tap("返回").tap("私域直播").tap("直播权限");
        // The access list shows each permitted user as name over UID, and MU is not among them.
        assertTrue(screen().contains("林间\n100001") && screen().contains("阿青\n100002") && !screen().contains("木木"));
    }

    @Test public void friendsAddAcceptRejectChatAndRemove() {
        login(LIN, LIN_PASSWORD).tap("消息");
        assertTrue(screen().contains("我的好友  1 / 10") && screen().contains("木木\nUID 100003"));
        // Each bad UID gives its own message: unknown user, oneself, or an existing friend.
        for (String[] attempt : new String[][]{{"999999", "用户不存在"}, {"100001", "不能添加自己为好友"}, {"100003", "你们已经是好友"}}) {
            host.type("输入对方 UID", attempt[0]).tap("发送好友申请");
            assertTrue(attempt[1], screen().contains(attempt[1]));
            host.back();
        }
        host.type("输入对方 UID", "100002").tap("发送好友申请");
        // A valid request shows no message and just clears the UID field.
        assertTrue(screen().contains("[field 输入对方 UID: ]"));
        switchTo(QING, QING_PASSWORD).tap("消息");
        assertTrue(screen().contains("好友申请\n木木  ·  UID 100003") && screen().contains("林间  ·  UID 100001"));
        // 拒绝 takes the first request, MU's, and 接受 then takes LIN's, leaving one friend and no
        // requests.
        host.tap("拒绝").tap("接受");
        assertTrue(screen(), screen().contains("我的好友  1 / 10") && screen().contains("林间\nUID 100001") && !screen().contains("\n好友申请\n"));
        host.tap("发消息").type("输入消息", "晚上好").tap("发送");
        assertTrue(screen().contains("晚上好"));
        switchTo(LIN, LIN_PASSWORD).tap("消息").tap("发消息#2");
        assertTrue(screen().contains("文字聊天") && screen().contains("晚上好"));
        // Opening the chat marks the new message read in the stored data, where it is the third
        // message.
        assertTrue(WebService.data().optJSONArray("messages").optJSONObject(2).optBoolean("read"));
        host.tap("返回").tap("移除").tap("确定");
        // After removing MU, LIN still has one friend, QING, so the count stays 1 / 10.
        assertTrue(screen().contains("我的好友  1 / 10") && !screen().contains("木木"));
    }

    @Test public void publicProfileShowsTheMessageButtonOnlyToAFriend() {
        login(LIN, LIN_PASSWORD).tap("消息").tap("查看主页");
        assertTrue(screen().contains("木木\nUID  100003\n这个人还没有填写简介\n[发消息]"));
        host.tap("发消息");
        assertTrue(screen().contains("站长好！") && screen().contains("欢迎你，木木。"));
        host.tap("内容").tap("搜索").type("关键词", "阿青").tap("搜索").tap("阿青");
        // A non-friend's profile has no 发消息 button.
        assertTrue(screen().contains("阿青\nUID  100002\n插画爱好者。") && !screen().contains("发消息"));
    }
}
