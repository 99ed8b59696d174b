/*
 * Single-method callback that receives one boolean flag, named updated.
 */
package app.language;

public interface ChangeCallback {
    void onChanged(boolean updated);
}
