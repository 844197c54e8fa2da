/*
 * Stand-in for the processor probe of the old machine-code library (libmachinecode).
 *
 * It answers ProcessorInfo's three questions about the machine it runs on:
 *  - an x86 processor of any width (i386 or x86-64) is reported as INTEL86 (86), its version is the
 *    processor family from CPUID, its features are 0 (no feature bits are defined);
 *  - an Alpha processor is reported as ALPHA (64), its version is IMPLVER and its features are the
 *    AMASK bits;
 *  - on any other host (for example an Arm machine) this library stands for an x86 processor and
 *    reports INTEL86 with version and features 0, so that every job runs the same everywhere.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *          -o target/native/libmachinecode.so stubs/native/machinecode.c
 */
#include <jni.h>

#if defined(__i386__) || defined(__x86_64__)
#include <cpuid.h>
#endif

#define INTEL86 86
#define ALPHA 64

JNIEXPORT jint JNICALL
Java_cysaren_machinecode_ProcessorInfo_getCurrentArchitecture(JNIEnv *env, jclass cls)
{
#if defined(__alpha__)
    return ALPHA;
#else
    return INTEL86;
#endif
}

JNIEXPORT jint JNICALL
Java_cysaren_machinecode_ProcessorInfo_getCurrentVersion(JNIEnv *env, jclass cls)
{
#if defined(__i386__) || defined(__x86_64__)
    unsigned int eax, ebx, ecx, edx, family;
    if (!__get_cpuid(1, &eax, &ebx, &ecx, &edx))
        return 0;
    family = (eax >> 8) & 0xf;
    if (family == 0xf)
        family += (eax >> 20) & 0xff;
    return (jint)(family & 0xff);
#elif defined(__alpha__)
    long implver;
    __asm__("implver %0" : "=r"(implver));
    return (jint)(implver & 0xff);
#else
    return 0;
#endif
}

JNIEXPORT jint JNICALL
Java_cysaren_machinecode_ProcessorInfo_getCurrentFeatures(JNIEnv *env, jclass cls)
{
#if defined(__alpha__)
    /* AMASK clears the bits of the features the processor has. */
    long all = 0xffff, left;
    __asm__("amask %1,%0" : "=r"(left) : "r"(all));
    return (jint)((all & ~left) & 0xffff);
#else
    return 0;
#endif
}
