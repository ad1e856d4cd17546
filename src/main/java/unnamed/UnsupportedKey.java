/*
 * A key marker whose equals and hashCode always throw NoSuchMethodError, so any hash lookup or
 * comparison that uses it throws.
 */
package unnamed;

public final class UnsupportedKey implements OptionsHolder.KeyMarker {
   @Override
   public final boolean equals(Object other) {
      throw new NoSuchMethodError();
   }

   @Override
   public final int hashCode() {
      throw new NoSuchMethodError();
   }
}
