package com.prilara.app.webrtc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins of stubs/pclink (signaling server, PC client) in JVMs of their own, on free loopback
 * ports, with the test class path; their output goes to this JVM's stdout.
 */
final class StandIns {

    private StandIns() {
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Process startSignaling(int port) throws Exception {
        return start("com.prilara.stubs.SignalingServerStandIn", "SIGNALING_READY",
                "--host", "127.0.0.1", "--port", String.valueOf(port));
    }

    static Process startPc(String signalingUrl, String room, File folder) throws Exception {
        return start("com.prilara.stubs.PcClientStandIn", "PC_READY",
                "--signaling", signalingUrl, "--room", room, "--folder", folder.getAbsolutePath());
    }

    /**
     * WebRTCService is a process-wide singleton, while Robolectric gives each test a new application: after a test
     * has disconnected it, this drops the instance so the next test creates its own.
     */
    static void forgetService() throws Exception {
        Field f = WebRTCService.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void stop(Process p) throws InterruptedException {
        if (p == null) return;
        p.destroy();
        if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly();
    }

    private static Process start(String mainClass, String readyLine, String... args) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(classPath);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        Thread pump = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    System.out.println(line);
                    if (line.startsWith(readyLine)) ready.countDown();
                }
            } catch (IOException ignored) {
            }
        }, mainClass + "-out");
        pump.setDaemon(true);
        pump.start();
        if (!ready.await(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not start");
        }
        return p;
    }
}
