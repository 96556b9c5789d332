// Stand-in for the speaker and the microphone of a device: a room with one wall. This shadow of
// AudioTrack takes what the app plays with write(short[], int, int) (mono, 44100 Hz, 16 bit) at the
// pace of real time; the microphone (a ShadowAudioRecord source) hears the direct sound plus one
// echo from a wall at System property room.distance metres (default 3.0), delayed 2 * d / 343 s.
// Every other AudioTrack and AudioRecord call is Robolectric's own.
package stubs;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class EchoRoom extends ShadowAudioTrack {
    static final int RATE = 44100;
    static final int SIZE = 1 << 17; // about 3 s of played sound is kept
    static final float DIRECT = 1.0F;
    static final float ECHO = 0.3F;
    static final long TIMEOUT_MS = 250;
    static final Object LOCK = new Object();
    static final short[] played = new short[SIZE];
    static long written; // samples played so far: the room's clock
    static long heard = -1; // next sample the microphone returns; -1 until the first read
    static long due; // System.nanoTime() at which the played samples are due
    static int delay; // echo delay in samples

    /** Resets the room and makes it the microphone's source. */
    public static void install() {
        reset();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                return listen(buf, off, n);
            }
        });
    }

    public static void reset() {
        double distance = Double.parseDouble(System.getProperty("room.distance", "3.0"));
        synchronized (LOCK) {
            java.util.Arrays.fill(played, (short) 0);
            written = 0;
            heard = -1;
            due = 0;
            delay = (int) Math.min(SIZE / 2, Math.round(2.0 * distance / 343.0 * RATE));
        }
    }

    @Implementation
    public int write(short[] data, int offset, int size) {
        // Every write is paced and heard whatever the play state. A real AudioTrack outputs
        // nothing until play() is called.
        pace(size);
        synchronized (LOCK) {
            for (int i = 0; i < size; i++) {
                played[(int) (written++ % SIZE)] = data[offset + i];
            }
            LOCK.notifyAll();
        }
        return size;
    }

    // Sleeps until the samples given so far (plus these) would have been played.
    static void pace(int size) {
        long now = System.nanoTime();
        long start;
        synchronized (LOCK) {
            start = Math.max(due, now - 100_000_000L);
            due = start + size * 1_000_000_000L / RATE;
            start = due;
        }
        long wait = (start - now) / 1_000_000L;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Returns n samples that the room has heard; waits for the speaker to play them, and after
    // TIMEOUT_MS of silence from the speaker lets the room's clock run on with silence.
    static int listen(short[] buf, int off, int n) {
        // A read returns at most SIZE / 4 samples here. A real blocking AudioRecord read fills the
        // whole request.
        n = Math.min(n, SIZE / 4);
        synchronized (LOCK) {
            if (heard < 0 || written - heard > SIZE / 2) {
                heard = written;
            }
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (written < heard + n) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    while (written < heard + n) {
                        played[(int) (written++ % SIZE)] = 0;
                    }
                    break;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            for (int i = 0; i < n; i++) {
                long t = heard + i;
                float s = DIRECT * played[(int) (t % SIZE)];
                if (t - delay >= 0) {
                    s += ECHO * played[(int) ((t - delay) % SIZE)];
                }
                buf[off + i] = (short) Math.max(-32768, Math.min(32767, Math.round(s)));
            }
            heard += n;
        }
        return n;
    }
}
