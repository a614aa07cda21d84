/*
 * Serializable entry pairing a name with a selection flag that starts false.
 */
package cn.m4399.operate;

import java.io.Serializable;

public class Item implements Serializable {
    public boolean selected = false;
    public String name;
}
