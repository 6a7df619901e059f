/*
 * Stand-in for the "ghsystemstats" native library (not shipped with the project): the JNI bridge
 * behind com.talnoro.ghviewer.plugins.sysstats.SystemStats, written here over libstatgrab
 * (Debian: libstatgrab-dev) plus a few /proc files for what libstatgrab does not give.
 * Local host only. Built by stubs/native/build.sh into target/native/libghsystemstats.so.
 *
 * Result layout of getCounterValues (the order SysStatDatasource registers its counters):
 *   0 PERCENT_CPU_USED   100 - idle - iowait over the last interval (libstatgrab)
 *   1 PERCENT_MEM_USED   used / total RAM (libstatgrab)
 *   2 PERCENT_DISK_USED  busiest share of time the whole disks spent doing I/O (/proc/diskstats)
 *   3 PERCENT_NET_USED   bits moved (busier direction) / bandwidth of the interfaces whose speed
 *                        is known, else 0
 *   4 THREADS_RUNNING    runnable threads (/proc/stat procs_running)
 *   5 MEMORY_SAT         pages swapped in and out per second (/proc/vmstat)
 *   6 DISK_OPS_WAIT      disk I/Os in progress (/proc/diskstats)
 *   7 NETWORK_SAT        network errors and collisions per second (libstatgrab)
 *   8 PERCENT_SWAP_USED  used / total swap, 0 without swap (libstatgrab)
 *   9..16 USED_CPU_1..8  per-CPU load over the last interval, -1 past the last CPU (/proc/stat)
 *   17+2i, 18+2i         CPU share of the whole machine and resident bytes of process i, as
 *                        listed by the last getCurrentProcesses; -1 when it is new or has gone.
 */
#include <jni.h>
#include <statgrab.h>

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define GH_FIXED 17
#define GH_CPUS 8

typedef struct
{
    int m_pid;
    char *m_name;
    double m_resident;
    long long m_ticks;
} gh_proc;

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static int s_open = 0;
static int s_allProcesses = 0;
static char **s_names = NULL;
static int s_nameCount = 0;

static gh_proc *s_procs = NULL;       /* the processes of the last getCurrentProcesses */
static int s_procCount = 0;
static gh_proc *s_lastProcs = NULL;   /* the processes of the last getCounterValues */
static int s_lastProcCount = 0;

static double s_lastTime = 0;
static sg_cpu_stats *s_lastCpu = NULL;
static sg_network_io_stats *s_lastNet = NULL;
static size_t s_lastNetCount = 0;
static unsigned long long s_lastCpus[GH_CPUS][2];   /* busy, total */
static unsigned long long s_lastSwapped = 0;
static unsigned long long s_lastIoTicks[64];
static int s_diskCount = 0;

static double X_now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double X_percent(double part, double whole)
{
    return whole > 0 ? 100.0 * part / whole : 0.0;
}

static int X_isDisk(const char *name)
{
    char path[300];
    if (strncmp(name, "loop", 4) == 0 || strncmp(name, "ram", 3) == 0)
    {
        return 0;
    }
    snprintf(path, sizeof(path), "/sys/block/%s", name);
    return access(path, F_OK) == 0;
}

/* Reads io_ticks (ms) into p_ticks and returns the I/Os in progress, over the whole disks. */
static unsigned long long X_readDisks(unsigned long long *p_ticks, int *p_count)
{
    FILE *f = fopen("/proc/diskstats", "r");
    char line[512], name[256];
    unsigned long long v[11], inFlight = 0;
    int n = 0;
    while (f != NULL && fgets(line, sizeof(line), f) != NULL)
    {
        if (sscanf(line, "%*u %*u %255s %llu %llu %llu %llu %llu %llu %llu %llu %llu %llu %llu", name,
                &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7], &v[8], &v[9], &v[10]) == 12
            && X_isDisk(name) && n < 64)
        {
            inFlight += v[8];
            p_ticks[n++] = v[9];
        }
    }
    if (f != NULL)
    {
        fclose(f);
    }
    *p_count = n;
    return inFlight;
}

/* Per-CPU busy and total jiffies; returns procs_running. */
static unsigned long long X_readStat(unsigned long long p_cpus[GH_CPUS][2], int *p_cpuCount)
{
    FILE *f = fopen("/proc/stat", "r");
    char line[1024];
    unsigned long long v[8], running = 0;
    int cpu, n = 0;
    while (f != NULL && fgets(line, sizeof(line), f) != NULL)
    {
        /* "cpuN" lines only: %d would also read the first number of the "cpu " total line */
        if (strncmp(line, "cpu", 3) == 0 && line[3] >= '0' && line[3] <= '9' && sscanf(line, "cpu%d %llu %llu %llu %llu %llu %llu %llu %llu", &cpu,
                &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]) == 9)
        {
            if (cpu < GH_CPUS)
            {
                p_cpus[cpu][1] = v[0] + v[1] + v[2] + v[3] + v[4] + v[5] + v[6] + v[7];
                p_cpus[cpu][0] = p_cpus[cpu][1] - v[3] - v[4];
            }
            n++;
        }
        else
        {
            sscanf(line, "procs_running %llu", &running);
        }
    }
    if (f != NULL)
    {
        fclose(f);
    }
    *p_cpuCount = n;
    return running;
}

static unsigned long long X_readSwapped(void)
{
    FILE *f = fopen("/proc/vmstat", "r");
    char line[256];
    unsigned long long v, total = 0;
    while (f != NULL && fgets(line, sizeof(line), f) != NULL)
    {
        if (sscanf(line, "pswpin %llu", &v) == 1 || sscanf(line, "pswpout %llu", &v) == 1)
        {
            total += v;
        }
    }
    if (f != NULL)
    {
        fclose(f);
    }
    return total;
}

/* utime + stime of a process, or -1 when it has gone. */
static long long X_readTicks(int p_pid)
{
    char path[64], buf[1024];
    long long utime = 0, stime = -1;
    FILE *f;
    snprintf(path, sizeof(path), "/proc/%d/stat", p_pid);
    f = fopen(path, "r");
    if (f != NULL)
    {
        size_t len = fread(buf, 1, sizeof(buf) - 1, f);
        char *p;
        buf[len] = 0;
        fclose(f);
        /* the command may hold spaces: fields restart after its closing bracket */
        p = strrchr(buf, ')');
        if (p != NULL)
        {
            sscanf(p + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lld %lld", &utime, &stime);
        }
    }
    return stime < 0 ? -1 : utime + stime;
}

static void X_freeProcs(gh_proc *p_procs, int p_count)
{
    int i;
    for (i = 0; i < p_count; i++)
    {
        free(p_procs[i].m_name);
    }
    free(p_procs);
}

static int X_wanted(const char *p_name)
{
    int i;
    if (s_allProcesses)
    {
        return 1;
    }
    for (i = 0; i < s_nameCount; i++)
    {
        if (strcmp(s_names[i], p_name) == 0)
        {
            return 1;
        }
    }
    return 0;
}

static void X_close(void)
{
    int i;
    for (i = 0; i < s_nameCount; i++)
    {
        free(s_names[i]);
    }
    free(s_names);
    s_names = NULL;
    s_nameCount = 0;
    X_freeProcs(s_procs, s_procCount);
    X_freeProcs(s_lastProcs, s_lastProcCount);
    s_procs = s_lastProcs = NULL;
    s_procCount = s_lastProcCount = 0;
    if (s_lastCpu != NULL)
    {
        sg_free_stats_buf(s_lastCpu);
    }
    if (s_lastNet != NULL)
    {
        sg_free_stats_buf(s_lastNet);
    }
    s_lastCpu = NULL;
    s_lastNet = NULL;
    s_allProcesses = 0;
    s_open = 0;
}

static jobjectArray X_toStrings(JNIEnv *env, char **p_texts, int p_count)
{
    jobjectArray ret = (*env)->NewObjectArray(env, p_count, (*env)->FindClass(env, "java/lang/String"), NULL);
    int i;
    for (i = 0; i < p_count; i++)
    {
        jstring text = (*env)->NewStringUTF(env, p_texts[i]);
        (*env)->SetObjectArrayElement(env, ret, i, text);
        (*env)->DeleteLocalRef(env, text);
    }
    return ret;
}

JNIEXPORT jstring JNICALL Java_com_talnoro_ghviewer_plugins_sysstats_SystemStats_getVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "ghsystemstats stand-in 1.0 (libstatgrab)");
}

JNIEXPORT jobjectArray JNICALL Java_com_talnoro_ghviewer_plugins_sysstats_SystemStats_getSupportedCounters(JNIEnv *env, jobject self)
{
    static char *s_supported[] = { "PERCENT_CPU_USED", "PERCENT_MEM_USED", "PERCENT_DISK_USED", "PERCENT_NET_USED",
        "THREADS_RUNNING", "MEMORY_SAT", "DISK_OPS_WAIT", "NETWORK_SAT", "PERCENT_SWAP_USED", "USED_CPU_1", "USED_CPU_2",
        "USED_CPU_3", "USED_CPU_4", "USED_CPU_5", "USED_CPU_6", "USED_CPU_7", "USED_CPU_8", "GH_ALL_PROCESSES",
        "GH_PROCESS***" };
    return X_toStrings(env, s_supported, sizeof(s_supported) / sizeof(s_supported[0]));
}

/* Takes GH_ALL_PROCESSES or GH_PROCESS***<name> entries from p_stats; the fixed counters are always
 * read. Returns 0, or -1 when libstatgrab cannot start. */
JNIEXPORT jint JNICALL Java_com_talnoro_ghviewer_plugins_sysstats_SystemStats_openCounters(JNIEnv *env, jobject self,
    jobjectArray p_stats, jint p_count, jstring p_host)
{
    int i, cpuCount;
    size_t n;
    pthread_mutex_lock(&s_lock);
    X_close();
    if (sg_init(1) != SG_ERROR_NONE)
    {
        pthread_mutex_unlock(&s_lock);
        return -1;
    }
    s_names = calloc(p_count, sizeof(char *));
    for (i = 0; i < p_count; i++)
    {
        jstring js = (jstring) (*env)->GetObjectArrayElement(env, p_stats, i);
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        if (strcmp(s, "GH_ALL_PROCESSES") == 0)
        {
            s_allProcesses = 1;
        }
        else if (strncmp(s, "GH_PROCESS***", 13) == 0)
        {
            s_names[s_nameCount++] = strdup(s + 13);
        }
        (*env)->ReleaseStringUTFChars(env, js, s);
        (*env)->DeleteLocalRef(env, js);
    }
    s_lastCpu = sg_get_cpu_stats_r(&n);
    s_lastNet = sg_get_network_io_stats_r(&s_lastNetCount);
    X_readStat(s_lastCpus, &cpuCount);
    X_readDisks(s_lastIoTicks, &s_diskCount);
    s_lastSwapped = X_readSwapped();
    s_lastTime = X_now();
    s_open = 1;
    pthread_mutex_unlock(&s_lock);
    return 0;
}

/* "name pid" of each wanted process now running. */
JNIEXPORT jobjectArray JNICALL Java_com_talnoro_ghviewer_plugins_sysstats_SystemStats_getCurrentProcesses(JNIEnv *env, jobject self)
{
    size_t n = 0, i;
    sg_process_stats *ps;
    char **texts;
    jobjectArray ret;
    int k;
    pthread_mutex_lock(&s_lock);
    X_freeProcs(s_procs, s_procCount);
    s_procs = NULL;
    s_procCount = 0;
    ps = s_open ? sg_get_process_stats_r(&n) : NULL;
    s_procs = calloc(n + 1, sizeof(gh_proc));
    for (i = 0; i < n; i++)
    {
        if (ps[i].process_name != NULL && X_wanted(ps[i].process_name))
        {
            s_procs[s_procCount].m_pid = ps[i].pid;
            s_procs[s_procCount].m_name = strdup(ps[i].process_name);
            s_procs[s_procCount].m_resident = (double) ps[i].proc_resident;
            s_procCount++;
        }
    }
    if (ps != NULL)
    {
        sg_free_stats_buf(ps);
    }
    texts = calloc(s_procCount + 1, sizeof(char *));
    for (k = 0; k < s_procCount; k++)
    {
        texts[k] = malloc(strlen(s_procs[k].m_name) + 16);
        sprintf(texts[k], "%s %d", s_procs[k].m_name, s_procs[k].m_pid);
    }
    ret = X_toStrings(env, texts, s_procCount);
    for (k = 0; k < s_procCount; k++)
    {
        free(texts[k]);
    }
    free(texts);
    pthread_mutex_unlock(&s_lock);
    return ret;
}

JNIEXPORT jdoubleArray JNICALL Java_com_talnoro_ghviewer_plugins_sysstats_SystemStats_getCounterValues(JNIEnv *env, jobject self)
{
    double now, elapsed, *v, bandwidth = 0, bits = 0, errors = 0, hz = (double) sysconf(_SC_CLK_TCK);
    size_t n, netCount, ifCount, i, j;
    int k, m, cpuCount, diskCount, length;
    unsigned long long cpus[GH_CPUS][2], ioTicks[64], swapped, busiest = 0;
    sg_cpu_stats *cpu, *cpuDiff;
    sg_cpu_percents *pc;
    sg_mem_stats *mem;
    sg_swap_stats *swap;
    sg_network_io_stats *net;
    sg_network_iface_stats *ifs;
    jdoubleArray ret;

    pthread_mutex_lock(&s_lock);
    length = GH_FIXED + 2 * s_procCount;
    v = calloc(length, sizeof(double));
    now = X_now();
    elapsed = now - s_lastTime;

    cpu = sg_get_cpu_stats_r(&n);
    cpuDiff = (cpu != NULL && s_lastCpu != NULL) ? sg_get_cpu_stats_diff_between(cpu, s_lastCpu, &n) : NULL;
    pc = (cpuDiff != NULL && cpuDiff->total > 0) ? sg_get_cpu_percents_r(cpuDiff, &n) : NULL;
    v[0] = pc != NULL ? 100.0 - pc->idle - pc->iowait : 0.0;
    if (pc != NULL)
    {
        sg_free_stats_buf(pc);
    }
    if (cpuDiff != NULL)
    {
        sg_free_stats_buf(cpuDiff);
    }
    if (s_lastCpu != NULL)
    {
        sg_free_stats_buf(s_lastCpu);
    }
    s_lastCpu = cpu;

    mem = sg_get_mem_stats_r(&n);
    v[1] = mem != NULL ? X_percent((double) mem->used, (double) mem->total) : 0.0;
    if (mem != NULL)
    {
        sg_free_stats_buf(mem);
    }

    v[6] = (double) X_readDisks(ioTicks, &diskCount);
    for (k = 0; k < diskCount && k < s_diskCount; k++)
    {
        if (ioTicks[k] - s_lastIoTicks[k] > busiest)
        {
            busiest = ioTicks[k] - s_lastIoTicks[k];
        }
    }
    v[2] = elapsed > 0 ? X_percent(busiest / 1000.0, elapsed) : 0.0;
    memcpy(s_lastIoTicks, ioTicks, sizeof(ioTicks));
    s_diskCount = diskCount;

    net = sg_get_network_io_stats_r(&netCount);
    ifs = sg_get_network_iface_stats_r(&ifCount);
    for (i = 0; net != NULL && i < netCount; i++)
    {
        for (j = 0; s_lastNet != NULL && j < s_lastNetCount; j++)
        {
            if (strcmp(net[i].interface_name, s_lastNet[j].interface_name) == 0)
            {
                /* full duplex: the busier direction counts */
                double tx = (double) (net[i].tx - s_lastNet[j].tx), rx = (double) (net[i].rx - s_lastNet[j].rx);
                double moved = 8.0 * (tx > rx ? tx : rx);
                errors += (double) ((net[i].ierrors - s_lastNet[j].ierrors) + (net[i].oerrors - s_lastNet[j].oerrors)
                    + (net[i].collisions - s_lastNet[j].collisions));
                for (m = 0; ifs != NULL && m < (int) ifCount; m++)
                {
                    /* a speed of 0 or 2^32-1 is unknown */
                    if (strcmp(ifs[m].interface_name, net[i].interface_name) == 0 && ifs[m].speed > 0
                        && ifs[m].speed < 4294967295ULL)
                    {
                        bits += moved;
                        bandwidth += (double) ifs[m].speed * (double) ifs[m].factor * elapsed;
                    }
                }
            }
        }
    }
    v[3] = X_percent(bits, bandwidth);
    v[7] = elapsed > 0 ? errors / elapsed : 0.0;
    if (ifs != NULL)
    {
        sg_free_stats_buf(ifs);
    }
    if (s_lastNet != NULL)
    {
        sg_free_stats_buf(s_lastNet);
    }
    s_lastNet = net;
    s_lastNetCount = netCount;

    v[4] = (double) X_readStat(cpus, &cpuCount);
    for (k = 0; k < GH_CPUS; k++)
    {
        v[9 + k] = k < cpuCount ? X_percent((double) (cpus[k][0] - s_lastCpus[k][0]), (double) (cpus[k][1] - s_lastCpus[k][1])) : -1.0;
    }
    memcpy(s_lastCpus, cpus, sizeof(cpus));

    swapped = X_readSwapped();
    v[5] = elapsed > 0 ? (swapped - s_lastSwapped) / elapsed : 0.0;
    s_lastSwapped = swapped;

    swap = sg_get_swap_stats_r(&n);
    v[8] = swap != NULL ? X_percent((double) swap->used, (double) swap->total) : 0.0;
    if (swap != NULL)
    {
        sg_free_stats_buf(swap);
    }

    for (k = 0; k < s_procCount; k++)
    {
        s_procs[k].m_ticks = X_readTicks(s_procs[k].m_pid);
        v[GH_FIXED + 2 * k] = -1.0;
        v[GH_FIXED + 2 * k + 1] = s_procs[k].m_ticks >= 0 ? s_procs[k].m_resident : -1.0;
        for (m = 0; m < s_lastProcCount && s_procs[k].m_ticks >= 0 && elapsed > 0; m++)
        {
            if (s_lastProcs[m].m_pid == s_procs[k].m_pid && s_lastProcs[m].m_ticks >= 0
                && s_lastProcs[m].m_ticks <= s_procs[k].m_ticks)
            {
                v[GH_FIXED + 2 * k] = X_percent((s_procs[k].m_ticks - s_lastProcs[m].m_ticks) / hz, elapsed * (cpuCount > 0 ? cpuCount : 1));
            }
        }
    }
    X_freeProcs(s_lastProcs, s_lastProcCount);
    s_lastProcs = calloc(s_procCount + 1, sizeof(gh_proc));
    s_lastProcCount = s_procCount;
    for (k = 0; k < s_procCount; k++)
    {
        s_lastProcs[k] = s_procs[k];
        s_lastProcs[k].m_name = NULL;
    }
    s_lastTime = now;

    ret = (*env)->NewDoubleArray(env, length);
    (*env)->SetDoubleArrayRegion(env, ret, 0, length, v);
    free(v);
    pthread_mutex_unlock(&s_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_talnoro_ghviewer_plugins_sysstats_SystemStats_getNumberOfProcessors(JNIEnv *env, jobject self)
{
    return (jint) sysconf(_SC_NPROCESSORS_ONLN);
}

JNIEXPORT void JNICALL Java_com_talnoro_ghviewer_plugins_sysstats_SystemStats_closeCounters(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&s_lock);
    X_close();
    pthread_mutex_unlock(&s_lock);
}
