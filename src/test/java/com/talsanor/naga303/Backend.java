package com.talsanor.naga303;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.Properties;

/**
 * Runs the stand-in backend (stubs/backend) in its own JVM on a copy of its data, and stops it by
 * pid. The app reaches it through the hosts file and trust store that the pom's argLine names.
 */
final class Backend {
    private static final File DIR = new File("target/standin");
    static final File DATA = new File(DIR, "backend.properties");
    private static final File LOG = new File(DIR, "backend.log");
    private static long pid = -1;

    static void start() throws Exception {
        if (pid > 0) {
            return;
        }
        Files.copy(new File("stubs/backend/backend.properties").toPath(), DATA.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(LOG.toPath());
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/classes", "backend.StandInBackend", DATA.getPath(), DIR + "/server.p12")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        pid = process.pid();
        for (int i = 0; !log().contains("ready"); i++) {
            if (!process.isAlive() || i > 200) {
                throw new IllegalStateException("stand-in backend did not start: " + log());
            }
            Thread.sleep(100);
        }
    }

    static void stop() throws Exception {
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        if (process.isPresent()) {
            process.get().destroy();
            process.get().onExit().get();
        }
        pid = -1;
    }

    /** Sets one value in the running stand-in's data, which it reads on every request. */
    static void set(String key, String value) throws IOException {
        String data = new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8);
        data = data.replaceAll("(?m)^" + key + "=.*$", key + "=" + value);
        Files.write(DATA.toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    /** One value of the running stand-in's data. */
    static String get(String key) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(DATA)) {
            data.load(in);
        }
        return data.getProperty(key);
    }

    static String log() throws IOException {
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
    }
}
