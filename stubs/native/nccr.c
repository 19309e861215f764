/*
 * Stand-in for libnccr.so, the crash reporter's native crash handler (a Breakpad build that is not
 * served). InitBreakPad keeps the dump folder; CrashNullReference writes there the file a handler
 * would write for the crash and ends the process with the signal of a null reference. The file is
 * plain text, not a minidump.
 */
#include <jni.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static char dump_dir[4096];

/* 0: no dump folder; 1: the packed module is there ("with apk packer"); 2: it is not. */
JNIEXPORT jint JNICALL Java_com_sybenex_crashreport_BreakpadManager_InitBreakPad(JNIEnv *env, jclass cls,
        jstring dumpPath, jstring packedModulePath)
{
    const char *dir = (*env)->GetStringUTFChars(env, dumpPath, NULL);
    const char *packed = (*env)->GetStringUTFChars(env, packedModulePath, NULL);
    struct stat st;
    jint result = 0;

    if (stat(dir, &st) == 0 && S_ISDIR(st.st_mode) && strlen(dir) < sizeof dump_dir) {
        strcpy(dump_dir, dir);
        result = access(packed, R_OK) == 0 ? 1 : 2;
    }
    (*env)->ReleaseStringUTFChars(env, dumpPath, dir);
    (*env)->ReleaseStringUTFChars(env, packedModulePath, packed);
    return result;
}

JNIEXPORT void JNICALL Java_com_sybenex_crashreport_BreakpadManager_CrashNullReference(JNIEnv *env, jclass cls)
{
    char path[sizeof dump_dir + 64];
    FILE *dump;

    snprintf(path, sizeof path, "%s/%ld-%d.dmp", dump_dir, (long) time(NULL), (int) getpid());
    dump = fopen(path, "w");
    if (dump != NULL) {
        fprintf(dump, "SIGSEGV: null reference in CrashNullReference, process %d\n", (int) getpid());
        fclose(dump);
    }
    fprintf(stderr, "libnccr stand-in: dump %s written, ending the process (SIGSEGV)\n", path);
    signal(SIGSEGV, SIG_DFL);
    raise(SIGSEGV);
}
