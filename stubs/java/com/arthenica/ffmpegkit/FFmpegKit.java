// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which is not served here: only the members
// the app uses; sessions run the system ffmpeg program (Debian's ffmpeg package) in a process.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FFmpegKit {
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, FFmpegSession> sessions = new ConcurrentHashMap<>();

    private FFmpegKit() {
    }

    /**
     * Starts "ffmpeg -nostats -progress pipe:1 <arguments>" in the background. Log lines (stderr)
     * go to logCallback unless the log level is AV_LOG_QUIET; each progress block (stdout) becomes
     * one Statistics; completeCallback runs when the process ends or fails to start.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
            FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback,
            StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(nextId.getAndIncrement(), arguments);
        sessions.put(session.getSessionId(), session);
        Thread runner = new Thread(() -> {
            try {
                List<String> cmd = new ArrayList<>();
                cmd.add("ffmpeg");
                cmd.add("-nostats");
                cmd.add("-progress");
                cmd.add("pipe:1");
                for (String a : arguments) cmd.add(a);
                Process p = new ProcessBuilder(cmd).start();
                session.process = p;
                if (session.cancelled) p.destroy();
                Thread logs = new Thread(() -> readLog(session, p, logCallback), "ffmpeg-log-" + session.getSessionId());
                logs.setDaemon(true);
                logs.start();
                readProgress(session, p, statisticsCallback);
                session.returnCode = p.waitFor();
            } catch (Exception e) {
                if (logCallback != null) logCallback.apply(new Log(session.getSessionId(), Level.AV_LOG_ERROR, String.valueOf(e.getMessage())));
            } finally {
                sessions.remove(session.getSessionId());
                if (completeCallback != null) completeCallback.apply(session);
            }
        }, "ffmpeg-" + session.getSessionId());
        runner.setDaemon(true);
        runner.start();
        return session;
    }

    private static void readLog(FFmpegSession session, Process p, LogCallback logCallback) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (logCallback != null && FFmpegKitConfig.getLogLevel() != Level.AV_LOG_QUIET) {
                    logCallback.apply(new Log(session.getSessionId(), Level.AV_LOG_INFO, line));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void readProgress(FFmpegSession session, Process p, StatisticsCallback statisticsCallback) throws Exception {
        long size = 0;
        double timeMs = 0, bitrate = 0, speed = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                try {
                    switch (key) {
                        case "total_size": size = Long.parseLong(value); break;
                        case "out_time_us": timeMs = Long.parseLong(value) / 1000.0; break;
                        case "bitrate": bitrate = Double.parseDouble(value.replace("kbits/s", "")); break;
                        case "speed": speed = Double.parseDouble(value.replace("x", "")); break;
                        case "progress":
                            if (statisticsCallback != null) {
                                statisticsCallback.apply(new Statistics(session.getSessionId(), size, timeMs, bitrate, speed));
                            }
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException ignored) {
                    // "N/A" values leave the last reading
                }
            }
        }
    }

    /** Stops the session with this id, if it is still running. */
    public static void cancel(long sessionId) {
        FFmpegSession session = sessions.get(sessionId);
        if (session != null) {
            session.cancelled = true;
            Process p = session.process;
            if (p != null) p.destroy();
        }
    }

    /** Stops every running session. */
    public static void cancel() {
        for (Long id : sessions.keySet()) cancel(id);
    }
}
