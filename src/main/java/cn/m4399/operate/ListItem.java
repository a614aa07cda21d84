package cn.m4399.operate;

/**
 * One account the carrier number is bound to, offered for the user to pick.
 */
public class ListItem extends Item {
}
