package app.extras;

import U1.i;

public final class DefaultExtras extends Extras {
  public DefaultExtras() {
    this(EmptyExtras.INSTANCE);
  }

  public DefaultExtras(Extras initialExtras) {
    super();
    i.e(initialExtras, "initialExtras");
    // Copies the entries of initialExtras into this instance's map.
    map.putAll(initialExtras.map);
  }
}
