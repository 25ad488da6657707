package xyz.peltera.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launchShowsLoginAndRefusesEmptyFields() {
        Host host = new Host().launch(null);
        String screen = host.screen();
        assertTrue(screen, screen.contains("账号登录") && screen.contains("[field 已绑定的邮箱: ]")
                && screen.contains("[field 账号密码: ]") && screen.contains("[验证并发送验证码]"));
        assertTrue(host.tap("验证并发送验证码").screen().contains("请输入邮箱和密码"));
    }

    @Test public void scannerShowsItsScreen() {
        String screen = Host.screenOf(Robolectric.buildActivity(QrScanActivity.class).setup().get());
        assertTrue(screen, screen.contains("扫码登录") && screen.contains("[手电筒]"));
    }
}
