// The app's start (README "Start the app"): starts the central unit's stand-in (stubs/cu, with its
// locator and cloud service) on a copy of a home file, then runs Phone under Robolectric, which
// launches the app's launcher and lets a person use it through lines typed on standard input.
// Run by start.sh beside this file; not a test (surefire does not pick it up).
package host;

import cu.CuServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
    public static void main(String[] args) throws Exception {
        Path home = Paths.get("stubs/cu/home.json");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--home") && i + 1 < args.length) home = Paths.get(args[++i]);
            else if (args[i].equals("--shots") && i + 1 < args.length) System.setProperty("host.shots", args[++i]);
            else if (args[i].equals("--log")) System.setProperty("host.log", "on");
            else { System.err.println("usage: start.sh [--home HOME.json] [--shots DIR] [--log] < input"); System.exit(2); }
        }
        // The stand-in works on a copy, so the home file is left as it is.
        Path copy = Files.createTempFile("home", ".json");
        Files.copy(home, copy, StandardCopyOption.REPLACE_EXISTING);
        CuServer[] cu = {CuServer.start(copy)};
        // "unit off" and "unit on" in the input stop the stand-in and start it again on the same state;
        // "network away" and "network home" take the home's network out of the phone's reach and back.
        System.getProperties().put("host.unit", (java.util.function.Consumer<String>) what -> {
            try {
                if (what.equals("on")) cu[0] = CuServer.start(cu[0].cu);
                else if (what.equals("off")) cu[0].stop();
                else cu[0].lan(what.equals("home"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Result result;
        try {
            result = new JUnitCore().run(Phone.class);
        } finally {
            cu[0].stop();
            Files.deleteIfExists(copy);
        }
        for (Failure f : result.getFailures()) {
            System.out.println("host stopped: " + f.getException());
            f.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
