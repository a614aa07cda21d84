package cn.m4399.operate;

/**
 * Single-method test on a value of type T.
 */
public abstract interface Predicate<T> {
  public abstract boolean test(T value);
}
