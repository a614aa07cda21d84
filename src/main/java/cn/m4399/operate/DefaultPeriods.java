package cn.m4399.operate;

import java.util.ArrayList;

/**
 * The built-in periods, each "yyyy-MM-dd&yyyy-MM-dd". The code names none, so the list is empty
 * and only the device setting counts.
 */
final class DefaultPeriods extends ArrayList<String> {
    /**
     * Fixed because ArrayList is Serializable; change it only when the serialized form should
     * change.
     */
    private static final long serialVersionUID = 1L;
}
