/*
 * A Stack that holds at most maxSize elements: add and push first remove from the bottom (index 0,
 * the oldest entry) until there is room, then append on top.
 */
package com.beltevik.sdk.common.ext.internal.util;

import androidx.annotation.RestrictTo;

import java.util.Stack;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class BoundedStack<T> extends Stack<T> {
  public interface Callback<T> {
    void accept(T value);
  }

  private int maxSize;

  public BoundedStack(int maxSize) {
    this.maxSize = maxSize;
  }

  @Override
  public synchronized boolean add(T object) {
    // With maxSize 3 and three items held, one removal happens before the fourth item goes in.
    while (size() >= maxSize) {
      remove(0);
    }
    return super.add(object);
  }

  @Override
  public T push(T newObject) {
    while (size() >= maxSize) {
      remove(0);
    }
    return super.push(newObject);
  }
}
