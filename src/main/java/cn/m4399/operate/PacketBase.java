package cn.m4399.operate;

/**
 * Base of the packets: the body bytes.
 */
public abstract class PacketBase {
    /**
     * Left to subclasses; null until one assigns it.
     */
    protected byte[] body;
}
