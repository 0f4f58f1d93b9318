/*
 * Stand-in for libdiresu, the native anti-tamper engine behind com.milevo.appguard.Diresu, which
 * can't be had here. Each function does the plain check that its Java wrapper's name gives, on
 * this machine, records one line of what it was asked and what it found, and returns 1 when it
 * found something, else 0. di() hands back the lines recorded so far, one per line.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static char *lines;
static size_t length;

static int record(int found, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    if (n < 0) return found;
    if (n > (int) sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    char *grown = realloc(lines, length + n + 1);
    if (grown == NULL) return found;
    lines = grown;
    memcpy(lines + length, line, n);
    length += n;
    lines[length] = '\0';
    return found;
}

JNIEXPORT jint JNICALL Java_com_milevo_appguard_Diresu_su(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int found = stat(p, &st) == 0 && S_ISREG(st.st_mode) && access(p, X_OK) == 0;
    record(found, "su %s: %s", p, found ? "executable found" : "no executable");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return found;
}

JNIEXPORT jint JNICALL Java_com_milevo_appguard_Diresu_cb(JNIEnv *env, jclass cls, jstring path,
                                                          jstring ignoreMatch, jboolean root, jboolean exist)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const char *ignore = ignoreMatch == NULL ? NULL : (*env)->GetStringUTFChars(env, ignoreMatch, NULL);
    int found = 0;
    if (ignore != NULL && ignore[0] != '\0' && strstr(p, ignore) != NULL) {
        record(0, "cb %s: skipped, matches %s", p, ignore);
    } else {
        struct stat st;
        int exists = stat(p, &st) == 0;
        int rootOwned = exists && st.st_uid == 0;
        found = (exist && exists) || (root && rootOwned);
        record(found, "cb %s: %s, %s -> %s", p, exists ? "exists" : "missing",
               rootOwned ? "owned by root" : "not owned by root", found ? "found" : "clear");
    }
    if (ignore != NULL) (*env)->ReleaseStringUTFChars(env, ignoreMatch, ignore);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return found;
}

JNIEXPORT jint JNICALL Java_com_milevo_appguard_Diresu_ed(JNIEnv *env, jclass cls, jbyteArray buffer)
{
    jsize size = buffer == NULL ? 0 : (*env)->GetArrayLength(env, buffer);
    return record(size == 0, "ed %d bytes inspected: %s", (int) size, size == 0 ? "empty" : "not empty");
}

JNIEXPORT jint JNICALL Java_com_milevo_appguard_Diresu_bp(JNIEnv *env, jclass cls, jint uid)
{
    int own = (uid_t) uid == getuid();
    return record(own, "bp uid %d: %s", (int) uid, own ? "this process's uid" : "another uid");
}

JNIEXPORT jint JNICALL Java_com_milevo_appguard_Diresu_cd(JNIEnv *env, jclass cls)
{
    int tracer = 0;
    char line[256];
    FILE *status = fopen("/proc/self/status", "r");
    while (status != NULL && fgets(line, sizeof line, status) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) tracer = atoi(line + 10);
    }
    if (status != NULL) fclose(status);
    return record(tracer != 0, "cd tracer pid %d: %s", tracer, tracer != 0 ? "debugger attached" : "no debugger");
}

JNIEXPORT jstring JNICALL Java_com_milevo_appguard_Diresu_di(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, lines == NULL ? "" : lines);
}
