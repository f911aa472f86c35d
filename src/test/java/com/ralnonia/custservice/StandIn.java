/*
 * Launches a local Python server with OS-chosen ports, reads its ports from the first line it
 * prints, and records them in system properties that url and tlsPort read back. One of those
 * properties guards start, so only the first call per JVM launches a process. call, state and
 * login talk to that server over plain HTTP, and await drives Robolectric's main looper until a
 * test condition holds.
 */
package com.ralnonia.custservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts the business server's stand-in (stubs/server.py) once per JVM and points GlobalConfig at it. */
public final class StandIn {
    private StandIn() {
    }

    public static synchronized void start() {
        // The property doubles as the started flag; synchronized keeps two concurrent callers from
        // launching two processes.
        if (System.getProperty("custservice.host_url") != null) {
            return;
        }
        try {
            File uploads = new File(System.getProperty("java.io.tmpdir"), "custservice-uploads-" + ProcessHandle.current().pid());
            // Port 0 lets the server pick free ports; its stderr goes to the test output while
            // stdout is kept for the ready line.
            Process process = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--tls-port", "0",
                    "--upload-dir", uploads.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Blocks until the first line arrives; null means the process closed its output before
            // printing anything.
            String ready = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (ready == null || !ready.startsWith("READY")) {
                throw new IllegalStateException("stand-in did not start: " + ready);
            }
            // For a line such as READY http=5000 tls=5001, parts[1] gives 5000 once the http=
            // prefix is cut and parts[2] gives 5001; prefixes are cut by length, not checked.
            String[] parts = ready.split(" ");
            String http = parts[1].substring("http=".length());
            System.setProperty("custservice.tls_port", parts[2].substring("tls=".length()));
            System.setProperty("custservice.host_url", "http://127.0.0.1:" + http + "/");
            System.setProperty("custservice.file_upload_url", "http://127.0.0.1:" + http + "/master/");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String url(String path) {
        // The path is appended as is, so it must not start with a slash.
        return System.getProperty("custservice.host_url") + path;
    }

    public static int tlsPort() {
        return Integer.parseInt(System.getProperty("custservice.tls_port"));
    }

    /** Sends a request of the stand-in's own (state, reset) and returns its body. */
    public static String call(String method, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
            c.setRequestMethod(method);
            // The \A delimiter makes the whole body one token; an empty body gives an empty
            // string, and an error status throws from getInputStream.
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject state() {
        try {
            return new JSONObject(call("GET", "_state"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs the user in at the stand-in and keeps the token in user_config, as the app does after its login. */
    public static String login(String user) {
        try {
            // Every user logs in with the same password; the token sits at result.token of the
            // reply.
            String token = new JSONObject(call("POST", "ryx-payment/public/custservice/login?password=pass1234&login_name=" + user))
                    .getJSONObject("result").getString("token");
            // commit writes synchronously, so the app sees the token as soon as this returns.
            RuntimeEnvironment.getApplication().getSharedPreferences("user_config", 0).edit().putString("token", token).commit();
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 15 seconds of real time. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Each pass advances the looper clock by 100 ms and then checks the condition; the
                // 15 s limit is real time, checked after the condition so a final pass still
                // counts, and the 20 ms sleep lets network threads progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
