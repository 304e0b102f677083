package com.calveno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in servers of stubs/server (database on 9000, backend on 8443) once per test run, as their own
 * process; it ends with the process that started this test JVM (Maven), so later test JVMs reuse it. Tests run the
 * app's own code against it.
 */
public final class StandIns {
    private static Process server;

    public static synchronized void start() throws Exception {
        if (server != null || listening(9000)) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // the test class path without the Android API jar: outside Robolectric, Rhino fails on android.os.Build
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .replaceAll("[^" + File.pathSeparator + "]*android-all[^" + File.pathSeparator + "]*", "");
        ProcessHandle parent = ProcessHandle.current().parent().orElseThrow();
        if (parent.info().command().orElse("").endsWith("sh")) {
            parent = parent.parent().orElse(parent); // surefire starts each test JVM through /bin/sh
        }
        server = new ProcessBuilder(java, "-Dstandin.parent=" + parent.pid(), "-cp", classPath, "standin.StandInServer")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains("standin ready")) {
                break;
            }
            System.out.println("standin: " + line);
        }
        new Thread(() -> out.lines().forEach(l -> System.out.println("standin: " + l))).start();
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (where Volley, Firebase and the app deliver) until the condition holds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
