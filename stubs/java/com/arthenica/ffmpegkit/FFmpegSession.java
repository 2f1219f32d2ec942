// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which is not served here: only the members
// the app uses; sessions run the system ffmpeg program (Debian's ffmpeg package) in a process.
package com.arthenica.ffmpegkit;

/** One ffmpeg run. */
public final class FFmpegSession {
    private final long sessionId;
    private final String[] arguments;
    volatile Process process;
    volatile boolean cancelled;
    volatile Integer returnCode;

    FFmpegSession(long sessionId, String[] arguments) {
        this.sessionId = sessionId;
        this.arguments = arguments;
    }

    public long getSessionId() { return sessionId; }

    public String[] getArguments() { return arguments; }

    /** The exit code once the process has ended, else null. */
    public Integer getReturnCode() { return returnCode; }

    public boolean isCancelled() { return cancelled; }
}
