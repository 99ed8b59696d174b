/*
 * Fills log band energies into the output buffer of a shared SpectrogramEngine for frames
 * startFrame, startFrame + frameStep, and so on below endFrame. Each frame is windowed,
 * transformed, reduced to per-bin power, folded and weighted by each band's filter row, then
 * stored as log10. After that, a second loop writes -8 into later frames.
 */
package app.language;

import app.util.SpectrogramEngine;

import java.util.Arrays;

public final class SpectrogramTask implements Runnable {
    public final SpectrogramEngine fft;
    public final int endFrame;
    public final int frameStep;
    public final int sampleCount;
    public final int startFrame;
    public final float[] window;
    public final float[] samples;

    public SpectrogramTask(SpectrogramEngine fft, int startFrame, int endFrame, int frameStep, int sampleCount, float[] window, float[] samples) {
        this.fft = fft;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.frameStep = frameStep;
        this.sampleCount = sampleCount;
        this.window = window;
        this.samples = samples;
    }

    @Override
    public final void run() {
        SpectrogramEngine engine = this.fft;
        // Reused for every frame. Samples at or past sampleCount become zero, so trailing frames
        // are zero-padded.
        float[] frame = new float[400];
        Arrays.fill(frame, 0.0f);
        // Holds the transform output, and the power pass then reuses its front half.
        float[] spectrum = new float[800];
        int start = this.startFrame;
        for (int frameIndex = start; frameIndex < this.endFrame; frameIndex += this.frameStep) {
            // frames of 400 samples with a hop of 160
            int offset = frameIndex * 160;
            for (int position = 0; position < 400; position++) {
                int sampleIndex = offset + position;
                // For example, frameIndex 3 gives offset 480 and reads samples 480 to 879.
                frame[position] = sampleIndex < this.sampleCount ? this.window[position] * this.samples[sampleIndex] : 0.0f;
            }
            SpectrogramEngine.transform(frame, spectrum);
            // power of each interleaved real/imaginary pair, written over the front of the array
            for (int bin = 0; bin < 400; bin++) {
                int pair = bin * 2;
                float real = spectrum[pair];
                float imaginary = spectrum[pair + 1];
                // Slot bin is written only after pairs at 2 * bin and above are read, so nothing
                // needed later is overwritten.
                spectrum[bin] = (imaginary * imaginary) + (real * real);
            }
            for (int bin = 1; bin < 200; bin++) {
                // Bin 1 gains bin 399, and so on. Bins 0 and 200 stay unfolded.
                spectrum[bin] = spectrum[bin] + spectrum[400 - bin];
            }
            for (int band = 0; band < ((SpectrogramBuffer) engine.output).bandCount; band++) {
                double energy = 0.0d;
                for (int bin = 0; bin < 201; bin++) {
                    // Band weights form a row of 201 values starting at band * 201 in filters.
                    energy += (double) (spectrum[bin] * ((SpectrogramBuffer) engine.filters).values[(band * 201) + bin]);
                }
                if (energy < 1.0E-10d) {
                    // The floor keeps log10 finite, so zero energy is stored as -10.
                    energy = 1.0E-10d;
                }
                ((SpectrogramBuffer) engine.output).values[(((SpectrogramBuffer) engine.output).frameCount * band) + frameIndex] = (float) Math.log10(energy);
            }
        }
        // For example, start 1, endFrame 100 and step 4 write frames 101, 105 and onward below
        // frameCount.
        int padFrame = start + this.endFrame;
        while (padFrame < ((SpectrogramBuffer) engine.output).frameCount) {
            for (int band = 0; band < ((SpectrogramBuffer) engine.output).bandCount; band++) {
                ((SpectrogramBuffer) engine.output).values[(((SpectrogramBuffer) engine.output).frameCount * band) + padFrame] = -8.0f;
            }
            padFrame += this.frameStep;
        }
    }
}
