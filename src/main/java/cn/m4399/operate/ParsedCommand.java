/*
 * Turns a JSON object's "name" field into a list of commands. The field is split on semicolons,
 * each piece is matched to a CommandType, and pieces that map to None are dropped. Arguments come
 * from the text between the first "(" and the last ")" of each piece, split on commas. A null
 * object or a missing or empty name returns an empty list, never null.
 */
package cn.m4399.operate;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 指令解析
 */
public final class ParsedCommand {

    // 指令名称
    private String name;
    // 指令参数
    public String[] args;
    // 指令类型
    public CommandType type;

    /**
     * 私有构造
     *
     * @param name 原生指令名称
     */
    private ParsedCommand(String name) {
        this.name = name;
    }

    /**
     * 解析原生指令，支持多原生指令事物
     *
     * @param data 指令附件
     * @return 解析后的指令集合
     */
    public static List<ParsedCommand> parse(JSONObject data) {
        List<ParsedCommand> commands = new ArrayList<>();
        if (data == null) {
            return commands;
        }

        String rawCommand = data.optString("name", "");
        String[] vanillaCommands = splitNames(rawCommand);
        if (vanillaCommands == null) {
            return commands;
        }
        for (int i = 0; i < vanillaCommands.length; i++) {
            CommandType type = CommandType.fromName(vanillaCommands[i]);
            if (type != CommandType.None) {
                // The whole piece, parentheses included, is kept as the name and is also what
                // CommandType.fromName receives.
                ParsedCommand command = new ParsedCommand(vanillaCommands[i], type);
                // args stays null when the piece has no "(" before a later ")".
                command.args = parseArgs(vanillaCommands[i]);
                commands.add(command);
            }
        }

        return commands;
    }

    /**
     * 指令分割
     *
     * @param name 指令名称
     * @return 多个指令数组
     */
    private static String[] splitNames(String name) {
        // e.g. "a(1);b" gives {"a(1)", "b"}; String.split drops trailing empty strings, so "a;"
        // gives just {"a"}.
        return TextUtils.isEmpty(name) ? null : name.split(";");
    }

    private String[] getArgs() {
        return args;
    }

    private ParsedCommand(String name, CommandType type) {
        this.name = name;
        this.type = type;
    }

    private CommandType getType() {
        return type;
    }

    /**
     * 解析括号内以逗号分隔的指令参数
     *
     * @param name 指令名称
     * @return 参数数组，没有括号时为null
     */
    private static String[] parseArgs(String name) {
        List<String> argList = new ArrayList<>();
        int startIndex = name.indexOf('(');
        int endIndex = name.lastIndexOf(')');
        // e.g. show('x', "y",) takes the inner text and yields {"x", "y"}. Pieces are trimmed
        // before the quotes are removed, and a piece of only spaces passes the emptiness check and
        // becomes "".
        if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
            String[] argArray = name.substring(startIndex + 1, endIndex).split(",");
            if (argArray != null) {
                for (int i = 0; i < argArray.length; i++) {
                    if (!TextUtils.isEmpty(argArray[i])) {
                        argList.add(argArray[i].trim()
                                .replaceAll("'", "")
                                .replaceAll("\"", ""));
                    }
                }
            }
            // Empty parentheses "()" split into one empty string, which is skipped, so the result
            // is an empty array, not null.
            return argList.toArray(new String[0]);
        }
        return null;
    }

    private String getName() {
        return name;
    }

    private static void handleTid(ParsedCommand parsedCommand) {
        String[] args = parsedCommand.getArgs();
        if (args.length != 3) {
            return;
        }
        if (TextUtils.equals("tid", args[0])) {
            Context context = ContextHolder.getInstance().context;
            TidConfig config = TidConfig.getInstance();
            if (!TextUtils.isEmpty(args[1]) && !TextUtils.isEmpty(args[2])) {
                config.key = args[1];
                config.value = args[2];
                TidReporter tid = new TidReporter(context);
                try {
                    tid.report(DeviceInfo.from(context).getAppKey(),
                            DeviceInfo.from(context).getDeviceId(),
                            config.key,
                            config.value);
                } catch (Exception e) {
                } finally {
                    tid.close();
                }
            }
        }
    }
}
