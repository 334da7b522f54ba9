/*
 * Build helper, run by exec-maven-plugin in generate-sources with the JDK's own java:
 * 1. copies each AAR's classes.jar (and libs/*.jar) into target/classes (test-scope AARs into
 *    target/test-classes), since Maven puts no AAR on a class path;
 * 2. runs Debian's aapt once over src/main/res and every AAR's res/, writing R to
 *    target/generated-sources/r and the resource APK to target/resources.ap_;
 * 3. writes Robolectric's com/android/tools/test_config.properties;
 * 4. makes the stand-in server's hosts file, certificate and truststore in target/standin.
 * Arguments: the project folder, the framework-res.apk to link against.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class BuildPrep {
    static final String[] HOSTS = {"www.ip138.com", "ip.tool.chinaz.com", "geo.studio.example",
            "static.vendor.example", "cfgsdk.example", "update.vendor.example", "logmonitor.example",
            "api.weibo.com", "hubble.netease.com"};

    public static void main(String[] args) throws Exception {
        // args[0] is the project folder and args[1] the framework APK passed to aapt as -I; a
        // missing argument ends the run with an ArrayIndexOutOfBoundsException.
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(target.resolve("tmp"));

        List<String> runtime = read(target.resolve("aar-runtime.txt"));
        List<String> test = new ArrayList<>(read(target.resolve("aar-test.txt")));
        // Removing the runtime entries stops an AAR listed in both files from being unpacked twice
        // and having its classes copied into test-classes as well.
        test.removeAll(runtime);

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        // n numbers each AAR's unpack folder, target/aar/<n>, across both loops with the runtime
        // AARs first, so AARs with the same file name never share a folder; two runtime AARs and
        // one test AAR unpack into 0, 1 and 2.
        int n = 0;
        for (String aar : runtime) {
            Path out = target.resolve("aar").resolve(String.valueOf(n++));
            unpackAar(Paths.get(aar), classes, out);
            Path res = out.resolve("res");
            Path rtxt = out.resolve("R.txt");
            // An empty res folder counts as no resources, so aapt gets no -S for it.
            boolean hasRes = Files.isDirectory(res) && Files.list(res).findAny().isPresent();
            if (hasRes) resDirs.add(res.toString());
            // A library's package goes into --extra-packages when it has resources or a non-empty
            // R.txt, so aapt also writes an R class in that package; the LinkedHashSet drops
            // repeated packages and keeps the AAR order.
            if (hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0)) {
                packages.add(manifestPackage(out.resolve("AndroidManifest.xml")));
            }
        }
        // Test AARs add classes only; their res folders are unpacked but never passed to aapt.
        for (String aar : test) {
            unpackAar(Paths.get(aar), testClasses, target.resolve("aar").resolve(String.valueOf(n++)));
        }

        Path gen = target.resolve("generated-sources").resolve("r");
        Files.createDirectories(gen);
        // -m with -J writes R.java under gen, and -F writes the packaged resources;
        // --auto-add-overlay lets the AAR -S folders add resources that src/main/res does not
        // define instead of failing on them.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString());
        // Package names are joined with colons, e.g. "a.b:c.d".
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(Arrays.asList("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // run throws when aapt exits with a non-zero code, which stops the build before the test
        // config and certificates are written.
        run(cmd);

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Absolute paths keep the entries valid whatever working directory the tests run from.
        Files.write(cfg, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath(),
                "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath(),
                "android_custom_package=tool.leiting.com.networkassisttool"));

        standIn(target.resolve("standin"));
    }

    /** Hosts file (every stand-in host on 127.0.0.1), a self-signed certificate and a JKS truststore. */
    static void standIn(Path dir) throws Exception {
        Files.createDirectories(dir);
        String host = java.net.InetAddress.getLocalHost().getHostName();
        Files.write(dir.resolve("hosts"), Arrays.asList("127.0.0.1 localhost " + host,
                "127.0.0.1 " + String.join(" ", HOSTS)));
        Path ks = dir.resolve("server.p12");
        // The hosts file is rewritten on every run, but the key material is made only once: an
        // existing server.p12 skips all three keytool steps, so the certificate and truststore
        // stay the same across builds.
        if (Files.exists(ks)) return;
        // keytool is taken from the JDK running this class, not from PATH.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        // Each host adds ",dns:<host>" after localhost and the loopback IP, so one certificate
        // covers every name in HOSTS.
        for (String h : HOSTS) san.append(",dns:").append(h);
        run(Arrays.asList(keytool, "-genkeypair", "-storetype", "PKCS12", "-keystore", ks.toString(),
                "-storepass", "changeit", "-keypass", "changeit", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin", "-ext", san.toString()));
        Path cer = dir.resolve("server.cer");
        run(Arrays.asList(keytool, "-exportcert", "-keystore", ks.toString(), "-storepass", "changeit",
                "-alias", "standin", "-file", cer.toString()));
        // -noprompt stops keytool waiting on stdin for a yes to trust the certificate; the store
        // type is JKS, while the server's own keystore is PKCS12.
        run(Arrays.asList(keytool, "-importcert", "-noprompt", "-storetype", "JKS", "-keystore",
                dir.resolve("trust.jks").toString(), "-storepass", "changeit", "-alias", "standin",
                "-file", cer.toString()));
    }

    /**
     * Reads one list split on the platform's path separator (":" on Unix), so "/a/x.aar:/b/y.aar"
     * gives two entries; trim drops the trailing newline, and a missing or blank file gives an
     * empty list.
     */
    static List<String> read(Path p) throws IOException {
        if (!Files.exists(p)) return Collections.emptyList();
        String s = new String(Files.readAllBytes(p)).trim();
        if (s.isEmpty()) return Collections.emptyList();
        return Arrays.asList(s.split(File.pathSeparator));
    }

    static void unpackAar(Path aar, Path classesOut, Path out) throws IOException {
        Files.createDirectories(out);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unpackJar(in, classesOut); }
                } else if (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    Path dest = out.resolve(name);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static void unpackJar(InputStream jar, Path out) throws IOException {
        // zin is left open because closing it would close the entry stream that unpackAar's try
        // block owns and closes.
        ZipInputStream zin = new ZipInputStream(jar);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            // META-INF entries are skipped, so one jar's manifest and signature files do not land
            // among the classes.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path dest = out.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            // Files.copy reads zin only up to the end of the current entry, so the next
            // getNextEntry continues with the following file.
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Matches the first package="..." in the raw text instead of parsing the XML, so
        // package="com.x.y" gives com.x.y; with no match it throws.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest)));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends the tool's output to the build log; waitFor blocks until the tool exits,
        // and any non-zero exit code throws with the full command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }
}
