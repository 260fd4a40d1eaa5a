/*
 * Paces a frame-sending loop from a rolling average of the last ten frame durations. Callers
 * bracket each frame with markFrameStart and markFrameEnd, which adds one sample, then call
 * throttle to sleep for the delay computed from that average before the next frame.
 */
package com.ixnevan.incomingsessionlib.screen;

import java.util.Arrays;

class FrameTimer {
    private final SampleBuffer sampleBuffer = new SampleBuffer(10);
    private final int minDelayFactor;
    private final int maxDelayFactor;

    private long lastFrameTime;

    /**
     * Virtual displays and single-core devices divide by 5 instead of 8, so slow frames are
     * followed by longer pauses.
     */
    public FrameTimer(boolean virtualDisplay) {
        if (virtualDisplay || Runtime.getRuntime().availableProcessors() < 2) {
            minDelayFactor = 1;
            maxDelayFactor = 5;
        } else {
            minDelayFactor = 1;
            maxDelayFactor = 8;
        }
    }

    public final void throttle() throws InterruptedException {
        long delayMillis = computeDelay();
        if (delayMillis > 0)
            Thread.sleep(delayMillis);
    }

    public void markFrameStart() {
        lastFrameTime = System.currentTimeMillis();
    }

    public void markFrameEnd() {
        long now = System.currentTimeMillis();
        sampleBuffer.addSample(now - lastFrameTime);
    }

    private long computeDelay() {
        long average = sampleBuffer.getAverage();
        // With no samples yet the average is 0, so the first delay is 33 ms; 20 ms frames get 13
        // ms.
        if (average <= 33) {
            // Pad short frames up to 33 ms per frame.
            return 33 - average;
        }

        // Slower frames get a fraction of their average: 80 ms gives 10 ms with divisor 8, or 16
        // ms with 5.
        return average * minDelayFactor / maxDelayFactor;
    }

    static final class SampleBuffer {
        private final long[] samples;
        private int writeIndex = 0;
        private long averageValue = 0;

        SampleBuffer(int size) {
            samples = new long[size];
            // -1 marks a slot not yet written; computeAverage stops at the first negative value,
            // so before the ring wraps only filled slots count.
            Arrays.fill(samples, -1);
        }

        void addSample(long value) {
            samples[writeIndex] = value;
            if (++writeIndex == samples.length)
                writeIndex = 0;

            averageValue = computeAverage();
        }

        long getAverage() {
            return averageValue;
        }

        private long computeAverage() {
            int entries = 0;
            int entrySum = 0;
            for (long sample : samples) {
                if (sample < 0)
                    break;

                entries++;
                entrySum += sample;
            }

            // Integer division floors, e.g. samples 10 and 11 average to 10.
            return entries > 0
                    ? entrySum / entries
                    : 0;
        }
    }
}
