/*
 * Immutable holder that wraps one Class reference in a public field.
 */
package app.extras;

public final class ClassRef {
  public final Class clazz;

  public ClassRef(Class cls) {
    this.clazz = cls;
  }
}
