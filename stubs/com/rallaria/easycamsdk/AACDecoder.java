/*
 * Stand-in for the native AAC codec of the camera SDK, which the app uses to encode PCM to AAC. No
 * served package encodes AAC on the JVM, so this stand-in takes the PCM and gives no AAC frames:
 * recordings written through it carry video alone.
 */
package com.rallaria.easycamsdk;

public class AACDecoder {
    private static AACDecoder sInstance;

    public static synchronized AACDecoder getInstance() {
        if (sInstance == null) {
            sInstance = new AACDecoder();
        }
        return sInstance;
    }

    /**
     * Returns the PCM bytes that each encode call takes: 1024 16-bit samples a channel.
     */
    public int init(int sampleRate, int channels) {
        return 1024 * 2 * channels;
    }

    /**
     * Returns the AAC bytes written to out: none from this stand-in.
     */
    public int encode(byte[] pcm, int pcmLen, byte[] out) {
        return 0;
    }

    public void deinit() {
    }
}
