/*
 * A one-method test that accepts or rejects a value of type T.
 */
package cn.m4399.operate;

public interface Predicate<T> {
  boolean test(T value);
}
