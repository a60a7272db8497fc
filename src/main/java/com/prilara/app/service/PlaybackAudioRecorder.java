/*
 * Records audio that other apps play, captured through a screen-capture grant, into an AAC file.
 * The constructor sets up a mono 16-bit 44.1 kHz capture source, an AAC encoder and an MPEG-4
 * muxer. start launches a worker thread that moves PCM from the capture into the encoder and
 * encoded frames into the muxer. stop clears the running flag, waits for that thread to drain the
 * encoder, then releases everything. start has to be called before stop, and an instance cannot be
 * started again after stop.
 */
package com.prilara.app.service;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 通过 MediaProjection 的播放捕获录制系统声音（API 29+），编码为 AAC 写入 MPEG-4 音频文件。
 * MediaRecorder 不能以播放捕获为音源，所以这里用 AudioRecord + MediaCodec + MediaMuxer。
 */
@RequiresApi(Build.VERSION_CODES.Q)
class PlaybackAudioRecorder {
    private static final int SAMPLE_RATE = 44100;
    /**
     * Wait limit of 10 ms for each dequeue call, so the loop keeps checking the running flag even
     * when no buffer is free.
     */
    private static final long TIMEOUT_US = 10_000;

    private final AudioRecord audioRecord;
    private final MediaCodec encoder;
    private final MediaMuxer muxer;
    private final int bufferSize;
    /**
     * Created by start and joined by stop, both on the caller's thread.
     */
    private Thread thread;
    /**
     * Volatile because stop writes it on the caller's thread while the encode loop reads it on its
     * own thread.
     */
    private volatile boolean running;
    /**
     * Muxer track index, set by the encode loop when the encoder reports its output format; it
     * stays -1 if that never happened, which stop treats as nothing recorded.
     */
    private int track = -1;
    /**
     * Count of mono 16-bit samples fed to the encoder, used to derive presentation times; only the
     * encode thread touches it.
     */
    private long samplesRead;

    PlaybackAudioRecorder(MediaProjection projection, File output) throws IOException {
        // Only playback with media, game or unknown usage is captured; other usages such as
        // notifications and voice calls are left out.
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        // The buffer is at least 4096 bytes even when the platform minimum is smaller, and the
        // capture buffer is given twice that as headroom for reads that lag behind.
        bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        audioRecord = new AudioRecord.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build())
                .setBufferSizeInBytes(bufferSize * 2)
                .setAudioPlaybackCaptureConfig(config)
                .build();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        // Matches the largest chunk the loop puts into one input buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The muxer is created here but not started; it can only start once the encoder's output
        // format is known, which happens inside the encode loop.
        muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void start() {
        audioRecord.startRecording();
        encoder.start();
        running = true;
        thread = new Thread(this::encodeLoop, "playback-audio");
        thread.start();
    }

    /** 停止并写完文件；没有录到任何声音时抛出 IllegalStateException */
    void stop() {
        // Clearing the flag makes the loop queue an end-of-stream buffer; join then waits until
        // the encoder has emitted it and all pending output has been written.
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Capture and encoder are released only after the thread has ended, so the loop never
        // touches a released object.
        audioRecord.stop();
        audioRecord.release();
        encoder.stop();
        encoder.release();
        // muxer.stop is called only when a track was added, because the muxer was never started
        // otherwise; the exception below is thrown only after every object has been released.
        boolean started = track >= 0;
        if (started) {
            muxer.stop();
        }
        muxer.release();
        if (!started) {
            throw new IllegalStateException("没有录到声音");
        }
    }

    private void encodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (true) {
            if (!inputDone) {
                int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer buffer = encoder.getInputBuffer(in);
                    buffer.clear();
                    // Presentation time is derived from the samples read so far: at 44100 Hz,
                    // 22050 samples give 500000 us.
                    long ptsUs = samplesRead * 1_000_000L / SAMPLE_RATE;
                    // Checked for each input buffer, so the end marker goes into the first buffer
                    // dequeued after stop.
                    if (!running) {
                        // 停止后送入结束标记，把编码器里剩下的数据全部取出
                        encoder.queueInputBuffer(in, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // Reads at most one capture buffer's worth; a negative error code is
                        // treated as an empty read so the loop carries on.
                        int read = audioRecord.read(buffer, Math.min(buffer.remaining(), bufferSize));
                        int size = Math.max(read, 0);
                        // Two bytes per mono 16-bit sample, so 4096 bytes add 2048 samples.
                        samplesRead += size / 2;
                        encoder.queueInputBuffer(in, 0, size, ptsUs, 0);
                    }
                }
            }
            int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // Reported once, before any encoded data; the track has to be added and the muxer
            // started before anything can be written.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (out >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(out);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec config data is skipped because the track format already holds it, and any
                // data arriving before the track exists is dropped.
                if (!config && info.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, data, info);
                }
                encoder.releaseOutputBuffer(out, false);
                // The end-of-stream flag on output means every queued input has been encoded, so
                // the thread ends here and the join in stop returns.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
