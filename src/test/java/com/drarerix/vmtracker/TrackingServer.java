package com.drarerix.vmtracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The stand-in tracking server, started as README says, in a process of its own; its lines are kept. */
final class TrackingServer {
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    TrackingServer() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/TrackerServer.java")
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                lines.add(e.toString());
            }
        });
        reader.setDaemon(true);
        reader.start();
        String first = lines.poll(60, TimeUnit.SECONDS);
        if (first == null || !first.startsWith("Tracking server listening")) {
            stop();
            throw new AssertionError("the tracking server did not start: " + first);
        }
    }

    /** The next line the server prints that starts with this word; lines before it are passed over. */
    String next(String word) throws InterruptedException {
        for (String line = lines.poll(10, TimeUnit.SECONDS); line != null; line = lines.poll(10, TimeUnit.SECONDS)) {
            if (line.startsWith(word)) {
                return line;
            }
        }
        throw new AssertionError("the tracking server printed no " + word);
    }

    /**
     * Runs the app's main looper until the server prints a line starting with this word, and
     * returns it; lines before it are passed over.
     */
    String nextWhileAppRuns(String word) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            TestSupport.idle(10);
            for (String line = lines.poll(10, TimeUnit.MILLISECONDS); line != null; line = lines.poll()) {
                if (line.startsWith(word)) {
                    return line;
                }
            }
        }
        throw new AssertionError("the tracking server printed no " + word);
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
