/*
 * Callback that receives the position of a chosen option row.
 */
package app.ui;

public interface IndexCallback {
    void onItemSelected(int index);
}
