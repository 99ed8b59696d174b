/*
 * Plain holder of five integer fields and one map, with no behaviour.
 */
package app.language;

import java.util.HashMap;

public final class Options {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public HashMap option_mapping;
}
