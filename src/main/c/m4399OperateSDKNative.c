/*
 * libm4399OperateSDKNative: the native part of the SDK.
 *
 * It holds the JNI method TaskMerge.applyPatch(delta, oldApk, newApk), which rebuilds the new APK
 * from the installed one and a downloaded xdelta3 (VCDIFF) patch. The decoding is handed on to the
 * system's xdelta3 program: xdelta3 -d -f -s <oldApk> <delta> <newApk>.
 * Returns 0 when the new file was written, any other value on failure.
 */
#include <jni.h>
#include <spawn.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <errno.h>

extern char **environ;

static int run_xdelta3(const char *delta, const char *old_apk, const char *new_apk)
{
    char *argv[] = {"xdelta3", "-d", "-f", "-q", "-s", (char *) old_apk, (char *) delta,
                    (char *) new_apk, NULL};
    pid_t pid;
    int status;
    int err = posix_spawnp(&pid, "xdelta3", NULL, NULL, argv, environ);
    if (err != 0) {
        return -1;
    }
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    if (!WIFEXITED(status)) {
        return -1;
    }
    return WEXITSTATUS(status);
}

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_upgrade_TaskMerge_applyPatch(JNIEnv *env, jclass clazz, jstring delta,
                                                   jstring old_apk, jstring new_apk)
{
    const char *c_delta;
    const char *c_old;
    const char *c_new;
    int result;
    (void) clazz;

    if (delta == NULL || old_apk == NULL || new_apk == NULL) {
        return -1;
    }
    c_delta = (*env)->GetStringUTFChars(env, delta, NULL);
    c_old = (*env)->GetStringUTFChars(env, old_apk, NULL);
    c_new = (*env)->GetStringUTFChars(env, new_apk, NULL);
    if (c_delta == NULL || c_old == NULL || c_new == NULL) {
        result = -1;
    } else {
        result = run_xdelta3(c_delta, c_old, c_new);
    }
    if (c_delta != NULL) {
        (*env)->ReleaseStringUTFChars(env, delta, c_delta);
    }
    if (c_old != NULL) {
        (*env)->ReleaseStringUTFChars(env, old_apk, c_old);
    }
    if (c_new != NULL) {
        (*env)->ReleaseStringUTFChars(env, new_apk, c_new);
    }
    return result;
}
