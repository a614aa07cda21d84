package cn.m4399.operate;

import java.util.HashMap;

/**
 * A HashMap whose puts can be chained.
 */
public class ChainMap<K, V> extends HashMap<K, V> {

    public ChainMap<K, V> chain(K key, V value) {
        super.put(key, value);
        return this;
    }

    /**
     * with and add are plain aliases of chain.
     */
    public ChainMap<K, V> with(K key, V value) {
        return chain(key, value);
    }

    public ChainMap<K, V> add(K key, V value) {
        return chain(key, value);
    }

    /**
     * The value of key, or def when the key has no non-null value.
     */
    public V opt(K key, V def) {
        // A key mapped to null gives def, the same as a key that is absent.
        V value = super.get(key);
        return value == null ? def : value;
    }

    public V get(K key, V def) {
        return opt(key, def);
    }

    public V getOrElse(K key, V def) {
        return opt(key, def);
    }
}
