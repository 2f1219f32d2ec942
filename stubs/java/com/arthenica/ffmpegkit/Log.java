// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which is not served here: only the members
// the app uses; sessions run the system ffmpeg program (Debian's ffmpeg package) in a process.
package com.arthenica.ffmpegkit;

/** One line ffmpeg wrote to its log. */
public final class Log {
    private final long sessionId;
    private final Level level;
    private final String message;

    public Log(long sessionId, Level level, String message) {
        this.sessionId = sessionId;
        this.level = level;
        this.message = message;
    }

    public long getSessionId() { return sessionId; }

    public Level getLevel() { return level; }

    public String getMessage() { return message; }
}
