package man.appworld;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in server of stubs/ once for the test JVM, on ports 80 and 443, serving the pages and
 * settings below src/test/resources/www; the hosts file of the test JVM maps the sites' names to it.
 */
final class StandIn {

    static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") != null) return;
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java",
                "src/test/resources/www", "80", "443", "src/test/resources/standin.p12", "standin")
                .redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", 443)) {
                break;
            } catch (IOException e) {
                if (!process.isAlive() || i > 600) throw e;
                Thread.sleep(100);
            }
        }
        System.setProperty("standin.started", "yes");
    }
}
