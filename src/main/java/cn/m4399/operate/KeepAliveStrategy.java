/*
 * Tells the pooled HTTP client to keep each connection reusable for a fixed time, whatever the
 * response says.
 */
package cn.m4399.operate;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

final class KeepAliveStrategy
  implements ConnectionKeepAliveStrategy
{
  final SingletonHttpClient owner;

  KeepAliveStrategy(SingletonHttpClient owner)
  {
    this.owner = owner;
  }

  public final long getKeepAliveDuration(HttpResponse response, HttpContext context)
  {
    // 180000 ms is three minutes.
    return 180000L;
  }
}
