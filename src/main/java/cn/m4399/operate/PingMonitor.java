/*
 * Pings a host repeatedly on a background thread and passes results to Observable observers on the
 * main thread as Integer values. Each round runs the system ping command and posts the
 * whole-number round-trip time of every reply line. It posts PING_FAILED on total packet loss or
 * on exit code 2, then starts the next round after 1 s, or after 3 s when the exit code was 2.
 * start replaces any running task, and stop only sets the task's flag. PING_STOPPED is posted once
 * the task's loop ends.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingMonitor extends Observable {

    /**
     * Ping 失败
     */
    static final int PING_FAILED = -1;
    // Ping 任务终止
    static final int PING_STOPPED = -2;

    /**
     * Replaced on each start; the old task keeps running until it next checks its stopped flag.
     */
    private PingTask pingTask;
    private final Handler handler;

    /**
     * 构造
     */
    public PingMonitor() {
        pingTask = new PingTask();
        // The handler runs on the main looper, so observers are notified on the UI thread;
        // msg.what carries either a time or one of the two codes.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                int result = msg.what;
                // Observable only notifies after setChanged, so without it no observer would hear
                // any result.
                setChanged();
                notifyObservers(result);
            }
        };
    }

    private boolean isValidHost(String host) {
        // Also rejects "0" and any host starting with "-", so the host is never passed to ping as
        // something that reads like an option.
        return TextHelper.isAllNotEmpty(host) && !"0".equals(host) && !host.startsWith("-");
    }

    /**
     * Blocks until the process ends; a null process or any error gives PING_FAILED.
     */
    private int waitExitCode(Process process) {
        if (process == null) {
            return PING_FAILED;
        }
        try {
            process.waitFor();
            return process.exitValue();
        } catch (Throwable ignored) {
        }
        return PING_FAILED;
    }

    void start(String host) {
        // An invalid host is ignored: the current task keeps running and nothing is posted.
        if (isValidHost(host)) {
            // Each start runs a new task; the previous one is cancelled, so one thread pings.
            pingTask.cancel();
            pingTask = new PingTask();
            pingTask.setHost(host);
            new Thread(pingTask).start();
        }
    }

    void stop() {
        // Only sets the flag. The thread notices it between output lines or rounds, so a result
        // can still arrive after stop.
        pingTask.cancel();
    }

    private void postResult(int result) {
        handler.sendEmptyMessage(result);
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
            // nop
        }
    }

    private void destroyQuietly(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.destroy();
        } catch (Throwable ignored) {
        }
    }

    private void sleep(long timeout, TimeUnit timeUnit) {
        try {
            timeUnit.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ping 线程处理
     */
    private class PingTask implements Runnable {

        /**
         * Ten packets one second apart with a ten-second deadline; run splits this on spaces and
         * appends the host as the last argument.
         */
        private static final String PING_COMMAND = "ping -c 10 -i 1 -w 10 ";
        private static final String PACKET_LOSS_MARKER = "100% packet loss";

        private String host = null;
        private volatile boolean stopped = false;
        /**
         * Captures the token after "time=", e.g. "time=23.4 ms" gives "23.4".
         */
        private final Pattern timePattern = Pattern.compile("time=(\\S+)");

        void setHost(String host) {
            this.host = host;
            stopped = false;
        }

        @Override
        public void run() {
            Process ping = null;
            InputStream echo = null;
            try {
                while (!stopped) {
                    // 启动失败时不处理上一轮的进程
                    ping = null;
                    String[] options = PING_COMMAND.trim().split(" ");
                    String[] command = Arrays.copyOf(options, options.length + 1);
                    command[options.length] = host;
                    ping = Runtime.getRuntime().exec(command);
                    echo = ping.getInputStream();
                    // readPings returns at the end of the output, on total packet loss, or once
                    // stopped is set.
                    readPings(echo);
                    closeQuietly(echo);
                    destroyQuietly(ping);
                    // 网络连接有误，3s延迟后重连
                    int code = waitExitCode(ping);
                    // Exit code 2 counts as failure: one PING_FAILED is posted and the next round
                    // waits 3 s instead of 1 s.
                    if (code == 2) {
                        postResult(PING_FAILED);
                        sleep(3, TimeUnit.SECONDS);
                    }
                    // 默认1s重新PING包
                    else {
                        sleep(1, TimeUnit.SECONDS);
                    }
                }
            } catch (Throwable ignored) {
                // Any exception ends the loop for good; after this cleanup and delay the task only
                // posts PING_STOPPED.
                ignored.printStackTrace();
                closeQuietly(echo);
                destroyQuietly(ping);
                // 网络连接有误，3s延迟后重连
                int code = waitExitCode(ping);
                if (code == 2) {
                    postResult(PING_FAILED);
                    sleep(3, TimeUnit.SECONDS);
                }
                // 默认1s重新PING包
                else {
                    sleep(1, TimeUnit.SECONDS);
                }
            }
            // 任务终止
            postResult(PING_STOPPED);
        }

        /**
         * 终止Ping任务
         */
        void cancel() {
            // 终止状态
            stopped = true;
        }

        private void readPings(InputStream in) throws Exception {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while (!stopped) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                Matcher timeMatcher = timePattern.matcher(line);
                if (timeMatcher.find()) {
                    String group = timeMatcher.group(1);
                    if (group == null) {
                        continue;
                    }
                    // e.g. "23.9" becomes 23. A token that is not a number makes Double.valueOf
                    // throw, which ends the whole task through run's catch.
                    int intPart = Double.valueOf(group).intValue();
                    postResult(intPart);
                    continue;
                }

                // A line with this marker posts PING_FAILED and stops reading the rest of this
                // round's output.
                if (line.contains(PACKET_LOSS_MARKER)) {
                    postResult(PING_FAILED);
                    break;
                }
            }
        }
    }
}
