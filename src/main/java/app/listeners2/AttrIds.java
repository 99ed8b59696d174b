/*
 * Holds a static array with one attribute id; the class is abstract and cannot be instantiated.
 */
package app.listeners2;

public abstract class AttrIds {
    public static final int[] attrIds = {2130969739};
}
