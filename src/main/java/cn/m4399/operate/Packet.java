/*
 * Holds one protocol packet: header, command number, route and body bytes are set at construction,
 * while token, timestamp and sequence are filled in later through setters.
 */
package cn.m4399.operate;

public final class Packet extends PacketBase {
    private PacketHeader header;
    private int command;
    private String token;
    private String route;
    private long timestamp;
    private long sequence;

    public Packet(PacketHeader header, int command, String route, byte[] body) {
        this.header = header;
        this.command = command;
        this.route = route;
        // body is declared in PacketBase; the array reference is stored as given.
        this.body = body;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final PacketHeader getHeader() {
        return header;
    }

    public final void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public final void setToken(String token) {
        this.token = token;
    }


}
