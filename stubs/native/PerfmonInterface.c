/*
 * Stand-in for the "PerfmonInterface" native library (a Windows DLL over the PDH performance
 * counters, not shipped with the project): com.talnoro.ghviewer.plugins.perfmon.PerfmonInterface
 * for Linux, serving a few Windows-style counters of the local host read from /proc.
 * Built by stubs/native/build.sh into target/native/libPerfmonInterface.so.
 *
 *   \Processor(_Total|0..n-1)\% Processor Time | % User Time | % Privileged Time | % Idle Time
 *   \Memory\Available Bytes | Available MBytes | Committed Bytes
 *   \System\Processes | Threads | Processor Queue Length | Context Switches/sec
 *
 * A path may start with \\machine; only the local host is known (localhost, 127.0.0.1, "." or its
 * host name). Any other machine, object, instance or counter fails to open, and discovery of it
 * throws PerfmonException. As with PDH, rates and percentages cover the time since the previous
 * read of the counter (since its opening for the first read).
 */
#include <jni.h>

#include <ctype.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>

typedef struct gh_counter
{
    char *m_path;
    int m_object;       /* index in s_objects */
    int m_counter;      /* index in the object's counter list */
    int m_cpu;          /* Processor instance, -1 for _Total */
    double m_lastPart;  /* numerator and denominator of the last read, for rates */
    double m_lastWhole;
    struct gh_counter *m_next;
} gh_counter;

static const char *s_objects[] = { "Processor", "Memory", "System" };
static const char *s_counters[3][5] = {
    { "% Processor Time", "% User Time", "% Privileged Time", "% Idle Time", NULL },
    { "Available Bytes", "Available MBytes", "Committed Bytes", NULL, NULL },
    { "Processes", "Threads", "Processor Queue Length", "Context Switches/sec", NULL } };

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static gh_counter *s_open = NULL;

static double X_now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int X_cpuCount(void)
{
    return (int) sysconf(_SC_NPROCESSORS_ONLN);
}

/* Null, empty, "\\localhost", "127.0.0.1", "." or this host's name, with or without leading
 * backslashes. */
static int X_isLocal(const char *p_machine)
{
    char host[256];
    while (p_machine != NULL && *p_machine == '\\')
    {
        p_machine++;
    }
    if (p_machine == NULL || *p_machine == 0 || strcasecmp(p_machine, "localhost") == 0
        || strcmp(p_machine, "127.0.0.1") == 0 || strcmp(p_machine, ".") == 0)
    {
        return 1;
    }
    return gethostname(host, sizeof(host)) == 0 && strcasecmp(p_machine, host) == 0;
}

static int X_objectIndex(const char *p_name)
{
    int i;
    for (i = 0; i < 3; i++)
    {
        if (strcasecmp(s_objects[i], p_name) == 0)
        {
            return i;
        }
    }
    return -1;
}

/* The first p_count fields after the label of the /proc/stat line starting with p_label, read
 * from one snapshot; all 0 when the line is absent. */
static void X_statFields(const char *p_label, double *p_values, int p_count)
{
    FILE *f = fopen("/proc/stat", "r");
    char line[1024];
    size_t len = strlen(p_label);
    int i;
    for (i = 0; i < p_count; i++)
    {
        p_values[i] = 0;
    }
    while (f != NULL && fgets(line, sizeof(line), f) != NULL)
    {
        if (strncmp(line, p_label, len) == 0 && line[len] == ' ')
        {
            char *p = line + len;
            for (i = 0; i < p_count; i++)
            {
                p_values[i] = strtod(p, &p);
            }
            break;
        }
    }
    if (f != NULL)
    {
        fclose(f);
    }
}

/* First field after the label of a /proc/stat line. */
static double X_statField(const char *p_label)
{
    double v;
    X_statFields(p_label, &v, 1);
    return v;
}

/* kB value of a /proc/meminfo entry, in bytes. */
static double X_memInfo(const char *p_label)
{
    FILE *f = fopen("/proc/meminfo", "r");
    char line[256];
    double ret = 0;
    size_t len = strlen(p_label);
    while (f != NULL && fgets(line, sizeof(line), f) != NULL)
    {
        if (strncmp(line, p_label, len) == 0 && line[len] == ':')
        {
            ret = strtod(line + len + 1, NULL) * 1024.0;
            break;
        }
    }
    if (f != NULL)
    {
        fclose(f);
    }
    return ret;
}

/* Raw reading of a counter: p_part over p_whole for percentages and rates; p_part alone for the
 * others. Returns 1 for the ones that are a difference between two reads. */
static int X_read(const gh_counter *c, double *p_part, double *p_whole)
{
    char label[16] = "cpu";
    *p_whole = 1;
    if (c->m_object == 0)
    {
        double v[8], total = 0;
        int i;
        if (c->m_cpu >= 0)
        {
            snprintf(label, sizeof(label), "cpu%d", c->m_cpu);
        }
        X_statFields(label, v, 8);
        for (i = 0; i < 8; i++)
        {
            total += v[i];
        }
        /* user nice system idle iowait irq softirq steal */
        *p_part = c->m_counter == 0 ? total - v[3] - v[4]
            : c->m_counter == 1 ? v[0] + v[1]
            : c->m_counter == 2 ? v[2] + v[5] + v[6]
            : v[3] + v[4];
        *p_whole = total / 100.0;
        return 1;
    }
    if (c->m_object == 1)
    {
        *p_part = c->m_counter == 0 ? X_memInfo("MemAvailable")
            : c->m_counter == 1 ? X_memInfo("MemAvailable") / 1048576.0
            : X_memInfo("Committed_AS");
        return 0;
    }
    if (c->m_counter == 0)
    {
        DIR *d = opendir("/proc");
        struct dirent *e;
        *p_part = 0;
        while (d != NULL && (e = readdir(d)) != NULL)
        {
            if (isdigit((unsigned char) e->d_name[0]))
            {
                *p_part += 1;
            }
        }
        if (d != NULL)
        {
            closedir(d);
        }
        return 0;
    }
    if (c->m_counter == 1)
    {
        FILE *f = fopen("/proc/loadavg", "r");
        int running = 0, threads = 0;
        if (f != NULL)
        {
            if (fscanf(f, "%*f %*f %*f %d/%d", &running, &threads) != 2)
            {
                threads = 0;
            }
            fclose(f);
        }
        *p_part = threads;
        return 0;
    }
    if (c->m_counter == 2)
    {
        *p_part = X_statField("procs_running");
        return 0;
    }
    *p_part = X_statField("ctxt");
    *p_whole = X_now();
    return 1;
}

/* Parses [\\machine]\Object[(instance)]\Counter into p_counter; 0 when the path is not known. */
static int X_parse(const char *p_path, gh_counter *p_counter)
{
    char buf[1024], *object, *counter, *instance;
    int i;
    if (strlen(p_path) >= sizeof(buf))
    {
        return 0;
    }
    strcpy(buf, p_path);
    object = buf;
    if (strncmp(object, "\\\\", 2) == 0)
    {
        char *end = strchr(object + 2, '\\');
        if (end == NULL)
        {
            return 0;
        }
        *end = 0;
        if (!X_isLocal(object))
        {
            return 0;
        }
        *end = '\\';
        object = end;
    }
    if (*object != '\\')
    {
        return 0;
    }
    object++;
    counter = strchr(object, '\\');
    if (counter == NULL)
    {
        return 0;
    }
    *counter++ = 0;
    instance = strchr(object, '(');
    if (instance != NULL)
    {
        char *close = strchr(instance, ')');
        if (close == NULL || close[1] != 0)
        {
            return 0;
        }
        *instance++ = 0;
        *close = 0;
    }
    p_counter->m_object = X_objectIndex(object);
    if (p_counter->m_object < 0)
    {
        return 0;
    }
    p_counter->m_counter = -1;
    for (i = 0; s_counters[p_counter->m_object][i] != NULL; i++)
    {
        if (strcasecmp(s_counters[p_counter->m_object][i], counter) == 0)
        {
            p_counter->m_counter = i;
        }
    }
    p_counter->m_cpu = -1;
    if (p_counter->m_object == 0)
    {
        /* Processor needs an instance: _Total or a CPU number */
        if (instance == NULL)
        {
            return 0;
        }
        if (strcasecmp(instance, "_Total") != 0)
        {
            char *end;
            p_counter->m_cpu = (int) strtol(instance, &end, 10);
            if (*instance == 0 || *end != 0 || p_counter->m_cpu < 0 || p_counter->m_cpu >= X_cpuCount())
            {
                return 0;
            }
        }
    }
    else if (instance != NULL)
    {
        return 0;
    }
    return p_counter->m_counter >= 0;
}

static gh_counter *X_find(const char *p_path)
{
    gh_counter *c;
    for (c = s_open; c != NULL; c = c->m_next)
    {
        if (strcmp(c->m_path, p_path) == 0)
        {
            return c;
        }
    }
    return NULL;
}

static void X_throw(JNIEnv *env, const char *p_msg, const char *p_arg)
{
    char msg[1200];
    snprintf(msg, sizeof(msg), "%s '%s'", p_msg, p_arg != NULL ? p_arg : "");
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/talnoro/ghviewer/plugins/perfmon/PerfmonException"), msg);
}

/* Adds p_text to the Java list; does nothing once a Java exception is pending. */
static void X_add(JNIEnv *env, jobject p_list, const char *p_text)
{
    jclass list;
    jstring s;
    if ((*env)->ExceptionCheck(env))
    {
        return;
    }
    list = (*env)->FindClass(env, "java/util/List");
    s = (*env)->NewStringUTF(env, p_text);
    (*env)->CallBooleanMethod(env, p_list, (*env)->GetMethodID(env, list, "add", "(Ljava/lang/Object;)Z"), s);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, list);
}

JNIEXPORT jboolean JNICALL Java_com_talnoro_ghviewer_plugins_perfmon_PerfmonInterface_openCounter(JNIEnv *env, jobject self, jstring p_path)
{
    const char *path = (*env)->GetStringUTFChars(env, p_path, NULL);
    gh_counter parsed;
    jboolean ret = JNI_FALSE;
    pthread_mutex_lock(&s_lock);
    if (X_find(path) != NULL)
    {
        ret = JNI_TRUE;
    }
    else if (X_parse(path, &parsed))
    {
        gh_counter *c = malloc(sizeof(gh_counter));
        *c = parsed;
        c->m_path = strdup(path);
        X_read(c, &c->m_lastPart, &c->m_lastWhole);
        c->m_next = s_open;
        s_open = c;
        ret = JNI_TRUE;
    }
    pthread_mutex_unlock(&s_lock);
    (*env)->ReleaseStringUTFChars(env, p_path, path);
    return ret;
}

JNIEXPORT jdouble JNICALL Java_com_talnoro_ghviewer_plugins_perfmon_PerfmonInterface_getDoubleCounterValue(JNIEnv *env, jobject self, jstring p_path)
{
    const char *path = (*env)->GetStringUTFChars(env, p_path, NULL);
    gh_counter *c;
    double part, whole, ret = 0;
    pthread_mutex_lock(&s_lock);
    c = X_find(path);
    if (c == NULL)
    {
        X_throw(env, "Counter not open:", path);
    }
    else if (X_read(c, &part, &whole))
    {
        ret = whole > c->m_lastWhole ? (part - c->m_lastPart) / (whole - c->m_lastWhole) : 0.0;
        c->m_lastPart = part;
        c->m_lastWhole = whole;
    }
    else
    {
        ret = part;
    }
    pthread_mutex_unlock(&s_lock);
    (*env)->ReleaseStringUTFChars(env, p_path, path);
    return ret;
}

JNIEXPORT void JNICALL Java_com_talnoro_ghviewer_plugins_perfmon_PerfmonInterface_closeCounter(JNIEnv *env, jobject self, jstring p_path)
{
    const char *path = (*env)->GetStringUTFChars(env, p_path, NULL);
    gh_counter **link;
    pthread_mutex_lock(&s_lock);
    for (link = &s_open; *link != NULL; link = &(*link)->m_next)
    {
        if (strcmp((*link)->m_path, path) == 0)
        {
            gh_counter *c = *link;
            *link = c->m_next;
            free(c->m_path);
            free(c);
            break;
        }
    }
    pthread_mutex_unlock(&s_lock);
    (*env)->ReleaseStringUTFChars(env, p_path, path);
}

JNIEXPORT void JNICALL Java_com_talnoro_ghviewer_plugins_perfmon_PerfmonInterface_populateObjectNameList(JNIEnv *env, jobject self,
    jstring p_machine, jobject p_objects)
{
    const char *machine = p_machine != NULL ? (*env)->GetStringUTFChars(env, p_machine, NULL) : NULL;
    int i;
    if (!X_isLocal(machine))
    {
        X_throw(env, "Unable to connect to machine", machine);
    }
    else
    {
        for (i = 0; i < 3; i++)
        {
            X_add(env, p_objects, s_objects[i]);
        }
    }
    if (machine != NULL)
    {
        (*env)->ReleaseStringUTFChars(env, p_machine, machine);
    }
}

JNIEXPORT void JNICALL Java_com_talnoro_ghviewer_plugins_perfmon_PerfmonInterface_populateObjectLists(JNIEnv *env, jobject self,
    jstring p_machine, jstring p_object, jobject p_instances, jobject p_counters)
{
    const char *machine = p_machine != NULL ? (*env)->GetStringUTFChars(env, p_machine, NULL) : NULL;
    const char *object = p_object != NULL ? (*env)->GetStringUTFChars(env, p_object, NULL) : NULL;
    int index = object != NULL ? X_objectIndex(object) : -1, i;
    if (!X_isLocal(machine))
    {
        X_throw(env, "Unable to connect to machine", machine);
    }
    else if (index < 0)
    {
        X_throw(env, "Unknown performance object", object);
    }
    else
    {
        if (index == 0)
        {
            char cpu[16];
            X_add(env, p_instances, "_Total");
            for (i = 0; i < X_cpuCount(); i++)
            {
                snprintf(cpu, sizeof(cpu), "%d", i);
                X_add(env, p_instances, cpu);
            }
        }
        for (i = 0; s_counters[index][i] != NULL; i++)
        {
            X_add(env, p_counters, s_counters[index][i]);
        }
    }
    if (machine != NULL)
    {
        (*env)->ReleaseStringUTFChars(env, p_machine, machine);
    }
    if (object != NULL)
    {
        (*env)->ReleaseStringUTFChars(env, p_object, object);
    }
}
