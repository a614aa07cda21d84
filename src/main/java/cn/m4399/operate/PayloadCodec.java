package cn.m4399.operate;

import java.util.Map;

/**
 * Encodes one remote call into the bytes sent. Extra values stored before load go with the call.
 */
public interface PayloadCodec {
    void store(Map<String, Object> extras);

    /**
     * Call store first: only extras stored before this call go into the bytes.
     */
    byte[] load();
}
