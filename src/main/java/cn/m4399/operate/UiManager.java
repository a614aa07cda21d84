package cn.m4399.operate;

/**
 * The UI holder that ActivityStack keeps beside its other managers. No part of the SDK asks it
 * for anything yet, so it holds nothing.
 */
public class UiManager {
}
