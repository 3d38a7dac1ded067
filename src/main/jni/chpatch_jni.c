/*
 * chpatch_jni: the native side of android.chpatch.SysErr_Broadcast.
 * sysErr_DnsCheck asks a DNS server one question over UDP and tells whether it answers.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* A system property, read through android.os.SystemProperties as the framework reads it. */
static void sysErr_GetProperty(JNIEnv *env, const char *name, char *out, size_t size)
{
    jclass cls = (*env)->FindClass(env, "android/os/SystemProperties");
    jmethodID get = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, "get",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = get == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, get,
            (*env)->NewStringUTF(env, name));
    out[0] = 0;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(out, chars, size - 1);
        out[size - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static long sysErr_NowMs(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

/*
 * host: the DNS server to ask; empty means the box's first one, net.dns1.
 * Returns 1 when an answer to the query comes back within timeout seconds, 0 when none does,
 * -1 when there is no server address to ask or no socket.
 */
JNIEXPORT jint JNICALL Java_android_chpatch_SysErr_1Broadcast_sysErr_1DnsCheck(JNIEnv *env,
        jobject thiz, jstring host, jint timeout)
{
    char server[96];
    struct addrinfo hints, *addr = NULL;
    /* header: id, recursion desired, one question; then the root name, type NS, class IN */
    unsigned char query[17] = { 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1 };
    unsigned char answer[512];
    long deadline = sysErr_NowMs() + timeout * 1000L;
    int fd, result = 0;
    const char *chars = (*env)->GetStringUTFChars(env, host, NULL);

    strncpy(server, chars, sizeof(server) - 1);
    server[sizeof(server) - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, host, chars);
    if (server[0] == 0) {
        sysErr_GetProperty(env, "net.dns1", server, sizeof(server));
    }
    memset(&hints, 0, sizeof(hints));
    hints.ai_flags = AI_NUMERICHOST;
    hints.ai_socktype = SOCK_DGRAM;
    if (server[0] == 0 || getaddrinfo(server, "53", &hints, &addr) != 0) {
        return -1;
    }
    fd = socket(addr->ai_family, SOCK_DGRAM, 0);
    if (fd < 0) {
        freeaddrinfo(addr);
        return -1;
    }
    query[0] = (unsigned char) (deadline >> 8);
    query[1] = (unsigned char) deadline;
    if (connect(fd, addr->ai_addr, addr->ai_addrlen) == 0
            && send(fd, query, sizeof(query), 0) == (ssize_t) sizeof(query)) {
        struct pollfd pfd = { fd, POLLIN, 0 };
        long left;
        /* Answers to other queries are skipped; a refusal (ICMP unreachable) ends the wait. */
        while ((left = deadline - sysErr_NowMs()) > 0 && poll(&pfd, 1, (int) left) > 0) {
            ssize_t n = recv(fd, answer, sizeof(answer), 0);
            if (n < 0) {
                break;
            }
            if (n >= 12 && answer[0] == query[0] && answer[1] == query[1] && (answer[2] & 0x80)) {
                result = 1;
                break;
            }
        }
    }
    close(fd);
    freeaddrinfo(addr);
    return result;
}
