package cn.m4399.operate;

/**
 * Header of a Packet. Its users read nothing from it.
 */
public class PacketHeader {
}
