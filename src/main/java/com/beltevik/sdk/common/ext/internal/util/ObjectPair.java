/*
 * Holds two values by final reference with value semantics: equals compares both fields
 * null-safely, and hashCode XORs their hashes, so equal pairs hash alike and work as map keys.
 */
package com.beltevik.sdk.common.ext.internal.util;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ObjectPair<F, S> {
  public final F first;
  public final S second;

  public ObjectPair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> ObjectPair<A, B> of(A first, B second) {
    return new ObjectPair<A, B>(first, second);
  }
  /**
   * True for the same reference (including both null), otherwise a.equals(b); a null a with a
   * non-null b gives false.
   */
  private static boolean objectsEqual(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  @Override
  public boolean equals(Object o) {
    // Type arguments are erased, so any ObjectPair is compared by its contents alone.
    if (!(o instanceof ObjectPair)) return false;
    ObjectPair p = (ObjectPair) o;
    return objectsEqual(p.first, first) && objectsEqual(p.second, second);
  }

  @Override
  public int hashCode() {
    // Because XOR is symmetric, of(x, y) and of(y, x) get the same hash.
    return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
  }

  @Override
  public String toString() {
    return "Pair{" + String.valueOf(first) + " " + String.valueOf(second) + "}";
  }

}
