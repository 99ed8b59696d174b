/*
 * Wraps a native punctuation model behind an opaque handle. The constructor builds the native
 * object from packaged assets or from files, addPunctuation runs text through it, and release or
 * finalization frees it. The handle is zeroed after deletion, so later frees do nothing.
 */
package com.k2fsa.sherpa.onnx;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.res.AssetManager;

public final class OnlinePunctuation {
  public static final Companion Companion = new Companion(null);
  /**
   * Native object address; 0 means none or already freed.
   */
  private long ptr;

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  static {
    // Runs when the class initializes, before any native method here can be called.
    System.loadLibrary("sherpa-onnx-jni");
  }

  public OnlinePunctuation(AssetManager assetManager, OnlinePunctuationConfig onlinePunctuationConfig) {
    Intrinsics.checkNotNullParameter(onlinePunctuationConfig, "config");
    // A null asset manager makes the model load from file system paths.
    this.ptr = assetManager != null ? newFromAsset(assetManager, onlinePunctuationConfig) : newFromFile(onlinePunctuationConfig);
  }

  private final native String addPunctuation(long ptr, String text);

  private final native void delete(long ptr);

  private final native long newFromAsset(AssetManager assetManager, OnlinePunctuationConfig onlinePunctuationConfig);

  private final native long newFromFile(OnlinePunctuationConfig onlinePunctuationConfig);

  public final String addPunctuation(String text) {
    Intrinsics.checkNotNullParameter(text, "text");
    return addPunctuation(this.ptr, text);
  }

  @Override // java.lang.Object
  public final void finalize() {
    long ptr = this.ptr;
    // Keeps the native object from being deleted twice when release and the garbage collector both
    // reach here.
    if (ptr != 0) {
      delete(ptr);
      this.ptr = 0L;
    }
  }

  public final void release() {
    finalize();
  }

  /**
   * Kotlin default-argument bridge: bit 0 of mask set means the asset manager was omitted, so mask
   * 1 passes null and loads from files.
   */
  public OnlinePunctuation(AssetManager assetManager, OnlinePunctuationConfig onlinePunctuationConfig, int mask, DefaultConstructorMarker marker) {
    this((mask & 1) != 0 ? null : assetManager, onlinePunctuationConfig);
  }
}
