package top.oply.opuslib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Replacement for the opuslib library's OpusPlayer, which no registry serves. It reads an Ogg Opus
 * file with vorbis-java-core, decodes it with Concentus and writes the PCM to an AudioTrack on its
 * own thread at the pace of playback. Times are in seconds.
 */
public class OpusPlayer {

    private static final String TAG = "OpusPlayer";
    private static final int SAMPLE_RATE = 48000, MAX_FRAME_SIZE = 5760;
    private static OpusPlayer instance = null;

    private String path = null;
    private AudioTrack audioTrack = null;
    private Thread thread = null;
    private volatile boolean working = false, paused = false;
    private volatile long samples_played = 0;
    private long duration = 0;

    public static synchronized OpusPlayer getInstance() {
        if (instance == null) {
            instance = new OpusPlayer();
        }
        return instance;
    }

    /**
     * Reads the whole file, so that its length is known on return, then plays it from the start.
     * A missing or broken file is logged and plays nothing.
     */
    public synchronized void play(String path) {
        stop();
        this.path = path;
        duration = 0;
        samples_played = 0;

        final ArrayList<byte[]> packets = new ArrayList<>();
        final int channels, pre_skip;
        try {
            OpusFile file = new OpusFile(new File(path));
            channels = file.getInfo().getNumChannels();
            pre_skip = file.getInfo().getPreSkip();
            long granule = 0;
            OpusAudioData packet;
            while ((packet = file.getNextAudioPacket()) != null) {
                packets.add(packet.getData());
                granule = packet.getGranulePosition();
            }
            file.close();
            duration = Math.max(0, granule - pre_skip) / SAMPLE_RATE;
        } catch (Exception e) {
            Log.e(TAG, "can't play " + path, e);
            return;
        }

        if (audioTrack != null) {
            audioTrack.release();
        }
        int channel_mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, channel_mask, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, channel_mask, AudioFormat.ENCODING_PCM_16BIT), MAX_FRAME_SIZE * channels * 2),
                AudioTrack.MODE_STREAM);
        audioTrack = track;
        track.play();
        working = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode(Thread.currentThread(), track, packets, channels, pre_skip);
            }
        });
        thread.start();
    }

    /**
     * Decodes and writes one packet at a time, sleeping so that no more than one packet is written
     * ahead of the time played; ends when the file ends or another call replaced this thread.
     */
    private void decode(Thread self, AudioTrack track, ArrayList<byte[]> packets, int channels, int pre_skip) {
        try {
            OpusDecoder decoder = new OpusDecoder(SAMPLE_RATE, channels);
            byte[] pcm = new byte[MAX_FRAME_SIZE * channels * 2];
            long decoded = 0, start = System.nanoTime();

            for (byte[] packet : packets) {
                synchronized (this) {
                    if (paused) {
                        while (paused && thread == self) {
                            wait();
                        }
                        start = System.nanoTime() - samples_played * 1000000000L / SAMPLE_RATE;
                    }
                    if (thread != self) {
                        return;
                    }
                }

                int samples = decoder.decode(packet, 0, packet.length, pcm, 0, MAX_FRAME_SIZE, false);
                int skip = (int) Math.max(0, Math.min(samples, pre_skip - decoded));
                decoded += samples;
                track.write(pcm, skip * channels * 2, (samples - skip) * channels * 2);
                samples_played += samples - skip;

                long ahead_ms = samples_played * 1000 / SAMPLE_RATE - (System.nanoTime() - start) / 1000000;
                if (ahead_ms > 0) {
                    Thread.sleep(ahead_ms);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "playback ended", e);
        }

        synchronized (this) {
            if (thread == self) {
                thread = null;
                working = false;
                track.stop();
            }
        }
    }

    /**
     * Pauses a playing file, resumes a paused one, and else plays path.
     */
    public synchronized void toggle(String path) {
        if (working && !paused) {
            pause();
        } else if (working && path != null && path.equals(this.path)) {
            paused = false;
            audioTrack.play();
            notifyAll();
        } else {
            play(path);
        }
    }

    public synchronized void pause() {
        if (working && !paused) {
            paused = true;
            audioTrack.pause();
        }
    }

    public synchronized void stop() {
        thread = null;
        working = false;
        paused = false;
        notifyAll();
        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.flush();
        }
    }

    /**
     * Frees the AudioTrack; a later play makes a new one.
     */
    public synchronized void release() {
        stop();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    public boolean isWorking() {
        return working && !paused;
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return samples_played / SAMPLE_RATE;
    }
}
