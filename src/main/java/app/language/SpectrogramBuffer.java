/*
 * Band-major float grid, where band b and frame f sit at values[frameCount * b + f].
 */
package app.language;

public final class SpectrogramBuffer {
    public int bandCount;
    public int frameCount;
    public float[] values;
}
