/*
 * Serializable record of a name, an enabled flag and string extras.
 */
package cn.m4399.operate;

import java.io.Serializable;
import java.util.Map;

public class SerialState implements Serializable {
    public String name;
    public boolean enabled;
    public Map<String, String> extras;
}
