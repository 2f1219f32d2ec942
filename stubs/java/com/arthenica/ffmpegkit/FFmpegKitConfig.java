// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which is not served here: only the members
// the app uses; sessions run the system ffmpeg program (Debian's ffmpeg package) in a process.
package com.arthenica.ffmpegkit;

public final class FFmpegKitConfig {
    private static volatile Level logLevel = Level.AV_LOG_INFO;

    private FFmpegKitConfig() {
    }

    public static void setLogLevel(Level level) {
        if (level != null) logLevel = level;
    }

    public static Level getLogLevel() {
        return logLevel;
    }
}
