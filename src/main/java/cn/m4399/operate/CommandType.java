package cn.m4399.operate;

/**
 * Kinds of native command. A command "update(tid, key, value)" is of type Update; any name that is
 * not known is None.
 */
public enum CommandType {
    None(""),
    Update("update");

    private final String commandName;

    CommandType(String commandName) {
        this.commandName = commandName;
    }

    /**
     * The type of a raw command, read from the name before its '(' with surrounding spaces left
     * out.
     */
    public static CommandType fromName(String raw) {
        if (raw == null) {
            return None;
        }
        int paren = raw.indexOf('(');
        // Example: "  update (1, k, v)" gives "update", which is Update. The match is
        // case-sensitive, so "Update(...)" gives None.
        String name = (paren < 0 ? raw : raw.substring(0, paren)).trim();
        for (CommandType type : values()) {
            // None is skipped here. An empty name still ends in the None returned below.
            if (type != None && type.commandName.equals(name)) {
                return type;
            }
        }
        return None;
    }
}
