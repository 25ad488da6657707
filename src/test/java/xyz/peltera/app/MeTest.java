/*
 * Walks the 我的 (mine) tab and the screens under it: profile and settings, password change,
 * devices, notifications, points, the mini-app list and its tools, product docs, and server
 * status. Changes are checked on screen and, where the screen cannot show them, in
 * WebService.data() or WebService.signedIn(). Several tests call switchTo to show that a control
 * or a screen is open to LIN but not to another account. lastLink is how links that leave the app
 * are checked.
 */
package xyz.peltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.WebService;

@RunWith(RobolectricTestRunner.class)
public class MeTest extends Signed {
    /**
     * Returns the data of the newest intent the Host started, so it is only meaningful right after
     * a tap that starts one.
     */
    private String lastLink() { return host.started.get(host.started.size() - 1).getDataString(); }

    @Test public void mineShowsNameUidAvatarAndThePublicProfileLink() {
        login(LIN, LIN_PASSWORD).tap("我的");
        // The header renders the avatar, the name and the UID on consecutive lines.
        assertTrue(screen(), screen().contains("[image 64x64]\n林间\nUID 100001"));
        host.tap("公开主页");
        assertTrue(screen().contains("个人主页") && screen().contains("UID  100001") && screen().contains("社区站长，喜欢摄影。"));
    }

    @Test public void settingsSaveNameBioAndAvatarAndKeepTheLargeTextSwitch() throws Exception {
        login(QING, QING_PASSWORD).tap("我的").tap("编辑资料");
        assertTrue(screen().contains("[field 显示名称: 阿青]") && screen().contains("[field 个人简介: 插画爱好者。]"));
        // Clearing the display name must be refused.
        host.type("显示名称", "").tap("保存资料");
        assertTrue(screen().contains("显示名称不能为空"));
        host.back().type("显示名称", "青青").type("个人简介", "画画和散步").tap("保存资料");
        assertTrue(screen().contains("青青\nUID 100002"));
        host.tap("编辑资料").tap("更换头像").pick(picture("face.png"));
        // The new avatar takes the picked picture's 12x8 size.
        assertTrue(screen(), screen().contains("[image 12x8]\n青青"));
        host.tap("编辑资料");
        assertTrue(screen().contains("[field 个人简介: 画画和散步]") && screen().contains("[switch 加大正文字号: off]"));
        // launch(null) relaunches the app. The switch still reading on afterwards shows the
        // setting is kept across launches, not only on the open screen.
        host.tap("加大正文字号").launch(null).tap("我的").tap("编辑资料");
        assertTrue(screen().contains("[switch 加大正文字号: on]"));
    }

    @Test public void passwordChangeSignsOutAndTheNewPasswordLogsIn() {
        // The password "short" has 5 characters, fewer than the 12 required, so it is refused.
        login(LIN, LIN_PASSWORD).tap("我的").tap("修改密码").type("当前密码", LIN_PASSWORD).type("新密码，至少12位", "short")
                .type("再次输入新密码", "short").tap("更新密码");
        assertTrue(screen().contains("新密码至少12位"));
        host.back().type("新密码，至少12位", "a-new-long-password").type("再次输入新密码", "a-new-long-password").tap("更新密码");
        assertTrue(screen().contains("账号登录") && screen().contains("密码已更新，请使用新密码登录"));
        // The server must end the session too, not only the app.
        assertFalse(WebService.signedIn(LIN));
        host.type("已绑定的邮箱", LIN).type("账号密码", LIN_PASSWORD).tap("验证并发送验证码");
        // The old password no longer signs in.
        assertTrue(screen().contains("邮箱或密码不正确"));
        host.back();
        assertTrue(login(LIN, "a-new-long-password").screen().contains("热门讨论"));
    }

    @Test public void devicesListWebSessionsAndRevokeOne() throws Exception {
        // open() hands the app a web login link, and 确定 approves it, which adds a second web
        // session.
        login(LIN, LIN_PASSWORD).open(WebService.newWebLogin("Edge · Windows")).tap("确定").tap("我的").tap("登录设备");
        assertTrue(screen().contains("Firefox · Linux") && screen().contains("Edge · Windows") && !screen().contains("Safari"));
        host.tap("退出该网页设备").tap("确定");
        // The revoked session disappears while the newly approved one stays.
        assertTrue(!screen().contains("Firefox · Linux") && screen().contains("Edge · Windows"));
    }

    @Test public void notificationsOpenLinksAndAreAllMarkedRead() throws Exception {
        login(LIN, LIN_PASSWORD).tap("我的").tap("通知");
        assertTrue(screen().contains("新评论\n阿青评论了你的帖子《欢迎来到社区》") && !screen().contains("作品推荐"));
        host.tap("查看");
        assertEquals("https://portal.example/help", lastLink());
        // The #3 suffix picks the third 查看 control, and this one opens a post inside the app
        // rather than an intent.
        host.tap("查看#3");
        assertTrue(screen().contains("第一次来，支持一下！"));
        host.back().tap("全部标记已读");
        // Stored notifications 0 and 1 must be marked read, while entry 3 must stay unread.
        for (JSONObject n : java.util.List.of(WebService.data().getJSONArray("notifications").getJSONObject(0), WebService.data().getJSONArray("notifications").getJSONObject(1)))
            assertTrue(n.getBoolean("read"));
        assertFalse(WebService.data().getJSONArray("notifications").getJSONObject(3).getBoolean("read"));
    }

    @Test public void pointsCheckInOnceADay() {
        login(LIN, LIN_PASSWORD).tap("我的").tap("积分与签到");
        assertTrue(screen().contains("120\n我的积分") && screen().contains("+100  注册奖励"));
        host.tap("每日签到");
        // Checking in adds 5, so 120 + 5 = 125. The button turns into [今日已签到] and a +5 history
        // line appears.
        assertTrue(screen().contains("125\n我的积分") && screen().contains("[今日已签到]") && screen().contains("+5  每日签到"));
        host.tap("今日已签到");
        // A second check-in on the same day is refused.
        assertTrue(screen().contains("今天已经签到过了"));
    }

    @Test public void appsOpenGamesToolsAndLinksAndAManagerReordersThem() {
        login(LIN, LIN_PASSWORD).tap("我的").tap("小程序");
        assertTrue(screen().contains("工具\n二维码生成") && screen().contains("游戏\n盐线"));
        host.tap("盐线");
        // A game link carries a ticket query parameter.
        assertTrue(lastLink().startsWith("https://portal.example/games/saltline/?ticket="));
        host.tap("在线白板");
        assertEquals("https://portal.example/apps/whiteboard", lastLink());
        host.tap("化学方程式");
        assertEquals("https://portal.example/apps/chem", lastLink());
        host.back().tap("二维码生成");
        assertTrue(screen().contains("[field 二维码内容: ]"));
        host.back().tap("自定义排序").tap("↓").tap("保存全站排序");
        // After ↓ and a save, 文本工具 must come before 二维码生成 in the list.
        assertTrue(screen(), screen().indexOf("文本工具") < screen().indexOf("二维码生成"));
        switchTo(QING, QING_PASSWORD).tap("我的").tap("小程序");
        // Another account sees the tools but no 自定义排序 (reorder) control.
        assertTrue(screen().contains("文本工具") && !screen().contains("自定义排序"));
    }

    @Test public void toolsMakeAQrCodeCountFormatPickAndCountDown() {
        login(LIN, LIN_PASSWORD).tap("我的").tap("小程序").tap("二维码生成").tap("生成二维码");
        // Generating from an empty field is refused.
        assertTrue(screen().contains("内容过长或格式不支持"));
        host.back().type("二维码内容", "https://portal.example").tap("生成二维码");
        assertTrue(screen().contains("[image 720x720]"));
        host.tap("返回").tap("文本工具").type("输入文本或JSON", "{\"a\":[1,2]}\n").tap("统计字数");
        // The input {"a":[1,2]} is 11 characters, and the trailing newline makes 12 characters
        // over 2 lines.
        assertTrue(screen().contains("字符 12 · 行数 2"));
        host.tap("格式化JSON");
        // Formatting indents by two spaces and puts each array element on its own line.
        assertTrue(screen().contains("{\n  \"a\": [\n    1,\n    2\n  ]\n}"));
        host.type("输入文本或JSON", "{a:").tap("格式化JSON");
        assertTrue(screen().contains("JSON格式不正确"));
        host.back().tap("生成随机密码");
        // The generated password is 32 characters of letters, digits, + and /, on its own line.
        assertTrue(screen().matches("(?s).*\n[A-Za-z0-9+/]{32}\n.*"));
        host.tap("返回").tap("幸运转盘").type("每行输入一个选项", " \n ").tap("随机选择");
        assertTrue(screen().contains("请输入选项"));
        host.back().type("每行输入一个选项", "火锅\n\n面条").tap("随机选择");
        // Blank and all-space lines are dropped, and either remaining option may be picked, so
        // both results are accepted.
        assertTrue(screen().contains("\n火锅\n[随机选择]") || screen().contains("\n面条\n[随机选择]"));
        host.tap("返回").tap("倒数日").type("目标日期，例如2027-01-01", "2027-02-30").tap("计算天数");
        // February 30 does not exist, so the date is refused.
        assertTrue(screen().contains("请输入有效日期"));
        host.back().type("目标日期，例如2027-01-01", "2099-01-01").tap("计算天数");
        assertTrue(screen().matches("(?s).*\n[0-9]{5} 天\n.*"));
    }

    @Test public void pomodoroCountsDownAndReportsWhenDone() throws Exception {
        login(LIN, LIN_PASSWORD).tap("我的").tap("小程序").tap("番茄钟").tap("开始25分钟专注").waitSeconds(60);
        // After 60 simulated seconds the 25-minute timer reads 24:00, or 23:59 if a tick lands
        // just past the minute.
        assertTrue(screen().contains("24:00") || screen().contains("23:59"));
        host.waitSeconds(24 * 60);
        assertTrue(screen().contains("已完成"));
        host.tap("开始25分钟专注").tap("返回").waitSeconds(25 * 60);
        host.tap("番茄钟").tap("开始25分钟专注").launch(null).waitSeconds(25 * 60);
        // One run finished in view, one ran after 返回 left the screen, and one ran across a
        // relaunch. The first stored user's pomodoros must be exactly 1.
        assertEquals(1, WebService.data().getJSONArray("users").getJSONObject(0).getInt("pomodoros"));
    }

    @Test public void docsIndexOpensEachDocument() {
        login(LIN, LIN_PASSWORD).tap("我的").tap("产品文档");
        for (String title : new String[]{"开始使用", "账号与安全", "界面风格与主题", "个人主页与UID", "论坛、作品与专栏", "好友与文字聊天", "TS3音乐台", "私域直播", "小程序工具"}) {
            host.tap(title);
            // Each document opens with the docs header and a [扫码] button, then its title on its
            // own line.
            assertTrue(title, screen().contains("产品文档\n[扫码]\n" + title + "\n"));
            host.back();
        }
        host.tap("账号与安全");
        assertTrue(screen().contains("方式 · 说明") && screen().contains("每个账号只保留一台安卓设备"));
    }

    @Test public void serverStatusShowsFiguresToTheOwnerOnly() {
        login(LIN, LIN_PASSWORD).tap("我的").tap("服务器状态");
        // The owner sees uptime and memory in MB, and no raw timestamp key.
        assertTrue(screen().contains("运行时间") && screen().contains("内存") && screen().contains(" MB") && !screen().contains("timestamp"));
        switchTo(QING, QING_PASSWORD).tap("我的").tap("服务器状态");
        // Another account gets the not-enabled notice instead of the figures.
        assertTrue(screen().contains("当前账户暂未开通此功能。") && !screen().contains("运行时间"));
    }
}
