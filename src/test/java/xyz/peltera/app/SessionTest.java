/*
 * Covers sign-in and the life of a session: the login screen, each login error, relaunch,
 * sign-out, web logins approved by scan or by link, and back navigation. loginFromAnotherDevice
 * calls the mobile auth endpoints directly with its own EC key pair, doing the same
 * start-then-verify exchange, so the server sees a second device. post sends a JSON body and
 * parses the JSON reply.
 */
package xyz.peltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import service.WebService;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Signed {
    @Test public void launchShowsLoginAndLogsInWithTheMailedCode() {
        // A launch with no stored session opens on login with empty fields.
        String screen = host.launch(null).screen();
        assertTrue(screen, screen.contains("账号登录") && screen.contains("[field 已绑定的邮箱: ]")
                && screen.contains("[field 账号密码: ]") && screen.contains("[验证并发送验证码]"));
        assertTrue(login(LIN, LIN_PASSWORD).screen().contains("热门讨论"));
        assertTrue(WebService.signedIn(LIN));
    }

    @Test public void loginShowsEachMistake() {
        host.launch(null).tap("验证并发送验证码");
        assertTrue(screen().contains("请输入邮箱和密码"));
        host.back().type("已绑定的邮箱", LIN).type("账号密码", "wrong-password").tap("验证并发送验证码");
        assertTrue(screen().contains("邮箱或密码不正确，请检查后重试。"));
        host.back().type("账号密码", LIN_PASSWORD).tap("验证并发送验证码").type("6 位邮箱验证码", "12345").tap("确认登录");
        // A five-digit code is refused before it is checked.
        assertTrue(screen().contains("请输入6位验证码"));
        // Picks a code that cannot equal the real one.
        String wrong = WebService.lastCode().equals("000000") ? "111111" : "000000";
        for (int i = 1; i <= 5; i++) {
            host.back().type("6 位邮箱验证码", wrong).tap("确认登录");
            // The first four wrong codes say so, and the fifth ends the challenge.
            assertTrue(screen(), screen().contains(i < 5 ? "验证码不正确。" : "尝试次数过多，请重新验证邮箱和密码。"));
        }
        host.back().type("6 位邮箱验证码", WebService.lastCode()).tap("确认登录");
        // Once the challenge has ended, even the right code is rejected and the user must start
        // over.
        assertTrue(screen().contains("验证已过期，请重新验证邮箱和密码。"));
        assertFalse(WebService.signedIn(LIN));
    }

    @Test public void relaunchKeepsTheSessionUntilAnotherDeviceEndsIt() throws Exception {
        login(LIN, LIN_PASSWORD).launch(null);
        assertTrue(screen().contains("热门讨论") && !screen().contains("账号登录"));
        loginFromAnotherDevice(LIN, LIN_PASSWORD);
        // A login from another device ends this one's session. After 30 seconds the app has
        // noticed and shows the expired notice.
        host.waitSeconds(30);
        assertTrue(screen(), screen().contains("账号登录") && screen().contains("登录已失效，请重新验证。"));
        // Relaunching does not bring the ended session back.
        assertTrue(host.launch(null).screen().contains("账号登录"));
    }

    @Test public void logoutFromMineEndsTheToken() {
        login(LIN, LIN_PASSWORD).tap("我的").tap("退出登录").tap("确定");
        assertTrue(screen().contains("账号登录"));
        assertFalse(WebService.signedIn(LIN));
    }

    @Test public void scannedOrLaunchingLinkApprovesAWebLogin() throws Exception {
        login(LIN, LIN_PASSWORD).tap("扫码").scan("https://example.com/login");
        // A link that is not this site's web-login link is refused.
        assertTrue(screen().contains("请扫描本站网页登录二维码"));
        String link = WebService.newWebLogin("Edge · Windows");
        host.back().tap("扫码");
        // Builds the scanner activity from the intent the Host would start, only to read its
        // screen.
        String scanner = Host.screenOf(Robolectric.buildActivity(QrScanActivity.class, host.scanIntent()).setup().get());
        assertTrue(scanner, scanner.contains("扫码登录") && scanner.contains("[手电筒]") && scanner.contains("扫描网页端的登录二维码"));
        host.scan(link);
        // The login id is the text after id= in the link, and its stored record holds the short
        // code the phone must show.
        JSONObject login = WebService.data().getJSONObject("webLogins").getJSONObject(link.substring(link.indexOf("id=") + 3));
        String code = login.optString("shortCode");
        assertTrue(screen(), screen().contains("登录设备：Edge · Windows") && screen().contains("核验码：" + code));
        host.tap("确定");
        assertEquals("approved", login.optString("status"));
        host.open(WebService.newWebLogin("Firefox · Linux"));
        assertTrue(screen().contains("登录设备：Firefox · Linux"));
        host.tap("确定").launch(WebService.newWebLogin("Safari · macOS"));
        assertTrue(screen().contains("登录设备：Safari · macOS"));
        host.tap("取消");
        assertTrue(screen(), screen().contains("热门讨论"));
        host.tap("扫码").scan(link);
        // An already approved link cannot be used again.
        assertTrue(screen(), screen().contains("二维码已失效"));
    }

    @Test public void tabsBackArrowAndSystemBackWalkTheHistory() {
        login(LIN, LIN_PASSWORD).tap("内容").tap("周末去哪里拍照");
        assertTrue(screen().contains("想找人一起去湖边拍日落。"));
        host.tap("返回");
        assertTrue(screen().contains("最新讨论"));
        host.tap("媒体").tap("私域直播").back();
        assertTrue(screen().contains("音乐台"));
        host.back();
        // Back from a top-level tab returns to the home tab without finishing the activity.
        assertTrue(screen().contains("热门讨论") && !host.app().isFinishing());
        host.back();
        // Back on the home tab finishes the activity.
        assertTrue(host.app().isFinishing());
    }

    /** Signs in on a second Android device, as the web service's own clients do. */
    private static void loginFromAnotherDevice(String email, String password) throws Exception {
        // A fresh 256-bit EC pair, separate from the app's vault key, makes the server see a
        // different device.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        JSONObject started = post("/api/mobile/auth/start", new JSONObject().put("email", email).put("password", password)
                .put("devicePublicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(pair.getPrivate());
        // The challenge is signed as login: followed by the challengeId.
        signature.update(("login:" + started.getString("challengeId")).getBytes(StandardCharsets.UTF_8));
        JSONObject verified = post("/api/mobile/auth/verify", new JSONObject().put("challengeId", started.getString("challengeId"))
                .put("code", WebService.lastCode()).put("signature", Base64.getEncoder().encodeToString(signature.sign())));
        assertTrue(verified.has("token"));
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        // No status check is made, so an error reply throws from getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://app.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
