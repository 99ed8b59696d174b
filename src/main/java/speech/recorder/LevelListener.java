/*
 * Receives the recorder's scaled RMS input level once per audio read.
 */
package speech.recorder;

public interface LevelListener {
    void onLevel(float level);           // 0..1 input level
}
