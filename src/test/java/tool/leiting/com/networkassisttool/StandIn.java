package tool.leiting.com.networkassisttool;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs stubs/server/StandInServer.java in a child JVM for the tests (and the start command), on
 * a working copy of stubs/server/data that a test may change; reports land in target/standin/reports.
 */
public final class StandIn {
    /**
     * Read from system properties when the class loads, so standin.dir and stubs.dir must be set
     * before StandIn is first used.
     */
    static final Path DIR = Paths.get(System.getProperty("standin.dir"));
    static final Path DATA = DIR.resolve("data");
    static final Path REPORTS = DIR.resolve("reports");
    /**
     * Null before the first start and after stop; only the synchronized start and stop change it.
     */
    private static Process process;

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        Path stubs = Paths.get(System.getProperty("stubs.dir"));
        clear(DATA);
        clear(REPORTS);
        // Files.walk lists each folder before its contents, so folders are created before files
        // are copied into them.
        try (Stream<Path> files = Files.walk(stubs.resolve("server/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // The relative path is resolved as a string so that it joins onto DATA's file
                // system.
                Path to = DATA.resolve(stubs.resolve("server/data").relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The java launcher runs the .java source file directly; its output and errors both go to
        // server.log in DIR.
        process = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", stubs.resolve("server/StandInServer.java").toString(),
                DIR.toString(), DATA.toString(), REPORTS.toString())
                .redirectErrorStream(true).redirectOutput(DIR.resolve("server.log").toFile()).start();
        final Process started = process;
        // Destroys the child if the JVM exits without stop having been called.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        long end = System.currentTimeMillis() + 60000;
        // Polls both ports every 100 ms; each probe gives up after 200 ms.
        while (!accepts(80) || !accepts(443)) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IOException("stand-in did not start: "
                        + new String(Files.readAllBytes(DIR.resolve("server.log")), StandardCharsets.UTF_8));
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** Replaces a data file of the running stand-in. */
    static void writeData(String name, String text) throws IOException {
        Files.write(DATA.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void clear(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes files before the folders that hold them, so each delete
                // works on an empty folder.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(dir);
    }
}
