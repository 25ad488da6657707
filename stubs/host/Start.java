/*
 * The start: Robolectric launches MainActivity with the stand-ins in place, prints the screen as
 * text, then reads one command a line (from the file given, else from standard input) and prints
 * the screen again once the app's requests are answered:
 *   tap LABEL | type HINT = TEXT | choose OPTION | back | wait SECONDS | scan TEXT | pick FILE |
 *   open LINK | launch [LINK]
 * {code} stands for the last code the service mailed, {qr} for its newest web login link.
 */
package host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import service.WebService;
import xyz.peltera.app.QrScanActivity;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("start.commands", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test public void run() throws Exception {
            String file = System.getProperty("start.commands", "");
            BufferedReader input = new BufferedReader(file.isEmpty()
                    ? new InputStreamReader(System.in, StandardCharsets.UTF_8) : new FileReader(file, StandardCharsets.UTF_8));
            Host host = new Host().launch(null);
            show(host);
            for (String line; (line = input.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                line = line.replace("{code}", WebService.lastCode()).replace("{qr}", WebService.lastQrLink());
                System.out.println("> " + line);
                String[] command = line.split(" ", 2);
                String rest = command.length > 1 ? command[1] : "";
                try {
                    switch (command[0]) {
                        case "tap": host.tap(rest); break;
                        case "type": host.type(rest.split(" = ", 2)[0], rest.contains(" = ") ? rest.split(" = ", 2)[1].replace("\\n", "\n") : ""); break;
                        case "choose": host.choose(rest); break;
                        case "back": host.back(); break;
                        case "wait": host.waitSeconds(Long.parseLong(rest)); break;
                        case "scan": host.scan(rest); break;
                        case "pick": host.pick(rest); break;
                        case "open": host.open(rest); break;
                        case "launch": host.launch(rest.isEmpty() ? null : rest); break;
                        default: System.out.println("unknown command: " + command[0]);
                    }
                } catch (RuntimeException e) {
                    System.out.println("! " + e.getMessage().split("\n")[0]);
                }
                show(host);
            }
        }

        private static void show(Host host) {
            for (android.content.Intent intent : host.started) {
                if (intent == host.scanIntent()) {
                    System.out.println("==== scanner (scan TEXT returns a reading) ====");
                    ActivityController<QrScanActivity> scanner = Robolectric.buildActivity(QrScanActivity.class, intent).setup();
                    System.out.print(Host.screenOf(scanner.get()));
                    scanner.pause().stop().destroy();
                } else {
                    System.out.println("[the app opened " + intent.getAction() + " " + (intent.getData() == null ? intent.getType() : intent.getData()) + "]");
                }
            }
            host.started.clear();
            System.out.println("==== screen ====");
            System.out.print(host.screen());
            System.out.flush();
        }
    }
}
