/*
 * Receives a message together with the loaded ListItem entries.
 */
package cn.m4399.operate;

import java.util.List;

public abstract interface ListCallback
{
  public abstract void onLoaded(String message, List<ListItem> items);
}
