/*
 * Stand-in for the native audio engine (libaudia) behind tn.com.alphalab.audia.core._INDEX_JNI.
 * Only naBoost and naBoostInterrupt are provided; the conversion is done by running the
 * system's ffmpeg (and ffprobe for the duration) from PATH, without a shell.
 *
 * naBoost returns 0 on success, -1 if ffmpeg failed or produced no output (bad input),
 * -2 if interrupted, -3 if ffmpeg could not be started.
 */
#define _GNU_SOURCE /* pipe2 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <poll.h>
#include <signal.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define RES_FAILED (-1)
#define RES_INTERRUPTED (-2)
#define RES_NOT_STARTED (-3)

/* Set from the UI thread, read by the worker thread running naBoost. */
static atomic_int g_interrupt;

/* Starts argv[0] from PATH with stdin=/dev/null, stdout=a pipe (returned in *out_fd), stderr=err_fd. */
static pid_t spawn(char *const argv[], int err_fd, int *out_fd)
{
    int p[2];
    int null_fd = open("/dev/null", O_RDONLY | O_CLOEXEC);
    if (null_fd < 0) return -1;
    if (pipe2(p, O_CLOEXEC) != 0) {
        close(null_fd);
        return -1;
    }
    pid_t pid = fork();
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        dup2(null_fd, 0);
        dup2(p[1], 1);
        dup2(err_fd, 2);
        execvp(argv[0], argv);
        _exit(127);
    }
    close(null_fd);
    close(p[1]);
    if (pid < 0) {
        close(p[0]);
        return -1;
    }
    *out_fd = p[0];
    return pid;
}

/* Waits for the child; returns its exit code, or -1 if it did not exit normally. */
static int wait_child(pid_t pid)
{
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/*
 * Reads the child's stdout line by line until EOF, passing each line to on_line.
 * Returns 1 if the interrupt flag was seen (the child is then killed), 0 otherwise.
 */
static int read_lines(pid_t pid, int fd, void (*on_line)(const char *, void *), void *ctx)
{
    char buf[4096];
    size_t len = 0;
    struct pollfd pfd = { fd, POLLIN, 0 };
    for (;;) {
        if (atomic_load(&g_interrupt)) {
            kill(pid, SIGKILL);
            return 1;
        }
        int r = poll(&pfd, 1, 100);
        if (r < 0 && errno != EINTR) return 0;
        if (r <= 0) continue;
        ssize_t n = read(fd, buf + len, sizeof(buf) - 1 - len);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return 0;
        len += (size_t) n;
        buf[len] = '\0';
        char *start = buf, *nl;
        while ((nl = strchr(start, '\n')) != NULL) {
            *nl = '\0';
            on_line(start, ctx);
            start = nl + 1;
        }
        len = strlen(start);
        memmove(buf, start, len);
        if (len == sizeof(buf) - 1) len = 0; /* overlong line: drop it */
    }
}

static void on_duration_line(const char *line, void *ctx)
{
    char *end;
    double d = strtod(line, &end);
    if (end != line && isfinite(d) && d > 0) *(double *) ctx = d;
}

struct progress_ctx {
    JNIEnv *env;
    jclass cls;
    jfieldID field;
    double duration_us;
    int last;
};

static void on_progress_line(const char *line, void *ctx)
{
    struct progress_ctx *pc = ctx;
    const char *v;
    if (strncmp(line, "out_time_us=", 12) == 0) v = line + 12;
    else if (strncmp(line, "out_time_ms=", 12) == 0) v = line + 12; /* also microseconds */
    else return;
    if (pc->duration_us <= 0 || *v < '0' || *v > '9') return;
    int pct = (int) (strtod(v, NULL) * 100.0 / pc->duration_us);
    if (pct > 99) pct = 99;
    if (pct > pc->last) {
        pc->last = pct;
        (*pc->env)->SetStaticIntField(pc->env, pc->cls, pc->field, pct);
    }
}

/* Duration of IN in seconds from ffprobe, or 0 if unknown. */
static double probe_duration(const char *in, int err_fd)
{
    char *argv[] = { "ffprobe", "-v", "error", "-show_entries", "format=duration",
                     "-of", "default=nw=1:nk=1", (char *) in, NULL };
    double duration = 0;
    int fd;
    pid_t pid = spawn(argv, err_fd, &fd);
    if (pid < 0) return 0;
    read_lines(pid, fd, on_duration_line, &duration);
    close(fd);
    wait_child(pid);
    return duration;
}

static int run_ffmpeg(JNIEnv *env, jclass cls, const char *in, const char *out, double volume,
                      int sample_rate, int channels, int err_fd)
{
    char vol[64], ar[16], ac[16];
    char *argv[24];
    int n = 0;

    argv[n++] = "ffmpeg";
    argv[n++] = "-y";
    argv[n++] = "-nostdin";
    argv[n++] = "-i";
    argv[n++] = (char *) in;
    if (volume != 1.0) {
        snprintf(vol, sizeof(vol), "volume=%g", volume);
        for (char *c = vol; *c; c++) if (*c == ',') *c = '.'; /* decimal comma locales */
        argv[n++] = "-filter:a";
        argv[n++] = vol;
    }
    if (sample_rate > 0) {
        snprintf(ar, sizeof(ar), "%d", sample_rate);
        argv[n++] = "-ar";
        argv[n++] = ar;
    }
    if (channels > 0) {
        snprintf(ac, sizeof(ac), "%d", channels);
        argv[n++] = "-ac";
        argv[n++] = ac;
    }
    argv[n++] = "-vn";
    argv[n++] = "-progress";
    argv[n++] = "pipe:1";
    argv[n++] = "-nostats";
    argv[n++] = (char *) out;
    argv[n] = NULL;

    struct progress_ctx pc = { env, cls, (*env)->GetStaticFieldID(env, cls, "_PROGRESS", "I"),
                               probe_duration(in, err_fd) * 1e6, 0 };
    (*env)->SetStaticIntField(env, cls, pc.field, 0);

    int fd;
    pid_t pid = spawn(argv, err_fd, &fd);
    if (pid < 0) return RES_NOT_STARTED;
    int interrupted = read_lines(pid, fd, on_progress_line, &pc);
    close(fd);
    int code = wait_child(pid);

    if (interrupted) return RES_INTERRUPTED;
    if (code == 127) return RES_NOT_STARTED;
    struct stat st;
    if (code != 0 || stat(out, &st) != 0) return RES_FAILED;
    (*env)->SetStaticIntField(env, cls, pc.field, 100);
    return 0;
}

JNIEXPORT jint JNICALL Java_tn_com_alphalab_audia_core__1INDEX_1JNI_naBoost(
        JNIEnv *env, jclass cls, jstring inPath, jstring outPath, jdouble dbLevel,
        jint filterType, jint volumeMax, jint sampleRate, jint nbrChannel,
        jboolean optimizeLength, jstring logPath)
{
    (void) filterType;
    (void) volumeMax;
    (void) optimizeLength;
    if (inPath == NULL || outPath == NULL) return RES_FAILED;
    if (atomic_load(&g_interrupt)) return RES_INTERRUPTED;

    const char *in = (*env)->GetStringUTFChars(env, inPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outPath, NULL);
    const char *log = logPath ? (*env)->GetStringUTFChars(env, logPath, NULL) : NULL;

    int err_fd = log ? open(log, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644) : -1;
    if (err_fd < 0) err_fd = open("/dev/null", O_WRONLY | O_CLOEXEC);

    int res = run_ffmpeg(env, cls, in, out, dbLevel, sampleRate, nbrChannel, err_fd);

    if (err_fd >= 0) close(err_fd);
    if (log) (*env)->ReleaseStringUTFChars(env, logPath, log);
    (*env)->ReleaseStringUTFChars(env, outPath, out);
    (*env)->ReleaseStringUTFChars(env, inPath, in);
    return res;
}

JNIEXPORT jint JNICALL Java_tn_com_alphalab_audia_core__1INDEX_1JNI_naBoostInterrupt(
        JNIEnv *env, jclass cls, jint setOrUnset)
{
    int v = setOrUnset ? 1 : 0;
    atomic_store(&g_interrupt, v);
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "_INTERRUPT_C", "I"), v);
    return 0;
}
