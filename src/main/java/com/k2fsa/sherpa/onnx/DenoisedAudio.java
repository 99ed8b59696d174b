/*
 * Holds a block of denoised audio samples with their sample rate, and can write them to a file
 * through a native routine.
 */
package com.k2fsa.sherpa.onnx;

import kotlin.jvm.internal.Intrinsics;

public final class DenoisedAudio {
  private final float[] samples;
  private final int sampleRate;

  public DenoisedAudio(float[] samples, int sampleRate) {
    Intrinsics.checkNotNullParameter(samples, "samples");
    this.samples = samples;
    this.sampleRate = sampleRate;
  }

  public final int getSampleRate() {
    return this.sampleRate;
  }

  public final float[] getSamples() {
    // Returns the stored array itself, so changes made by the caller also change what save writes.
    return this.samples;
  }

  public final boolean save(String filename) {
    Intrinsics.checkNotNullParameter(filename, "filename");
    // The boolean comes straight from the native write.
    return saveImpl(filename, this.samples, this.sampleRate);
  }

  private final native boolean saveImpl(String filename, float[] samples, int sampleRate);
}
