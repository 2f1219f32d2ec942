// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which is not served here: only the members
// the app uses; sessions run the system ffmpeg program (Debian's ffmpeg package) in a process.
package com.arthenica.ffmpegkit;

/** One progress report of a running session (from ffmpeg's -progress output). */
public final class Statistics {
    private final long sessionId;
    private final long size;
    private final double time;
    private final double bitrate;
    private final double speed;

    public Statistics(long sessionId, long size, double time, double bitrate, double speed) {
        this.sessionId = sessionId;
        this.size = size;
        this.time = time;
        this.bitrate = bitrate;
        this.speed = speed;
    }

    public long getSessionId() { return sessionId; }

    public long getSize() { return size; }

    /** Milliseconds of output written so far. */
    public double getTime() { return time; }

    public double getBitrate() { return bitrate; }

    public double getSpeed() { return speed; }
}
