/*
 * Stand-in for the old VM's internals behind the JDK world (library metajava_jdk): the natives of
 * cysaren.metajava.jdk.JDKWorld, JDKMetaclass, JDKField, JDKMethod and JDKCode.
 *
 * The old VM answered these from its own class structures. Here the answers are real values of the
 * running JVM:
 *  - structure, code, exception tables and constant pools come from each class's own class-file
 *    bytes, parsed by the Java helper metajava_jdk.ClassFileImage (stubs/classpath), which this
 *    file calls up into; classes are found with Class.forName(name, false, loader), so no
 *    initializer runs;
 *  - instance field offsets come from jdk.internal.misc.Unsafe.objectFieldOffset(Class, String);
 *  - instance sizes (Klass::_layout_helper) and method-table indices (Method::_vtable_index) are
 *    read from the VM's own metadata, found by name in the table of its structures that the VM
 *    exports (gHotSpotVMStructs).
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *          -o target/native/libmetajava_jdk.so stubs/native/metajava_jdk.c
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <string.h>

static jclass image;          /* metajava_jdk.ClassFileImage */
static jclass loaderException; /* cysaren.metajava.MetaclassLoaderException */
static jfieldID reflectionID; /* JDKMetaclass.reflection */
static jfieldID memberDefinerID, fieldSlotID, methodSlotID;
static jfieldID codeDefinerID, codeSlotID;
static jobject unsafe;
static jmethodID objectFieldOffsetID;

#define GLOBAL_CLASS(name) ((*env)->NewGlobalRef(env, (*env)->FindClass(env, name)))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass c;
    jfieldID theUnsafe;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    if (!(image = GLOBAL_CLASS("metajava_jdk/ClassFileImage"))
        || !(loaderException = GLOBAL_CLASS("cysaren/metajava/MetaclassLoaderException")))
        return JNI_ERR;
    if (!(c = (*env)->FindClass(env, "cysaren/metajava/jdk/JDKMetaclass"))
        || !(reflectionID = (*env)->GetFieldID(env, c, "reflection", "Ljava/lang/Class;")))
        return JNI_ERR;
    if (!(c = (*env)->FindClass(env, "cysaren/metajava/jdk/JDKMember"))
        || !(memberDefinerID = (*env)->GetFieldID(env, c, "definer",
                                                  "Lcysaren/metajava/jdk/JDKMetaclass;")))
        return JNI_ERR;
    if (!(c = (*env)->FindClass(env, "cysaren/metajava/jdk/JDKField"))
        || !(fieldSlotID = (*env)->GetFieldID(env, c, "slot", "I")))
        return JNI_ERR;
    if (!(c = (*env)->FindClass(env, "cysaren/metajava/jdk/JDKMethod"))
        || !(methodSlotID = (*env)->GetFieldID(env, c, "slot", "I")))
        return JNI_ERR;
    if (!(c = (*env)->FindClass(env, "cysaren/metajava/jdk/JDKCode"))
        || !(codeDefinerID = (*env)->GetFieldID(env, c, "definer",
                                                "Lcysaren/metajava/jdk/JDKMetaclass;"))
        || !(codeSlotID = (*env)->GetFieldID(env, c, "slot", "I")))
        return JNI_ERR;
    /* JNI is not bound by module exports, so the VM's internal Unsafe can be used directly. */
    if (!(c = (*env)->FindClass(env, "jdk/internal/misc/Unsafe"))
        || !(theUnsafe = (*env)->GetStaticFieldID(env, c, "theUnsafe", "Ljdk/internal/misc/Unsafe;"))
        || !(unsafe = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, c, theUnsafe)))
        || !(objectFieldOffsetID = (*env)->GetMethodID(env, c, "objectFieldOffset",
                                                       "(Ljava/lang/Class;Ljava/lang/String;)J")))
        return JNI_ERR;
    return JNI_VERSION_1_6;
}

/*
 * A static call up into ClassFileImage; the method id is looked up once a call site. A Java
 * exception thrown there stays pending and is thrown on return from the native.
 */
#define CALL(Type, name, sig, ...) ({                                           \
        static jmethodID id;                                                    \
        if (!id) id = (*env)->GetStaticMethodID(env, image, name, sig);         \
        (*env)->CallStatic##Type##Method(env, image, id, __VA_ARGS__); })

#define CLS "Ljava/lang/Class;"
#define STR "Ljava/lang/String;"

static jobject reflectionOf(JNIEnv *env, jobject metaclass)
{
    return (*env)->GetObjectField(env, metaclass, reflectionID);
}

static jobject memberClass(JNIEnv *env, jobject member)
{
    return reflectionOf(env, (*env)->GetObjectField(env, member, memberDefinerID));
}

/* --- The VM's own metadata --- */

static int structsRead = 0;
static long methodVtableIndex = -1, methodConstMethod = -1, constMethodConstants = -1,
    constantPoolHolder = -1, klassLayoutHelper = -1;

static uint64_t exported(void *jvm, const char *name)
{
    uint64_t *p = dlsym(jvm, name);
    return p ? *p : 0;
}

/* Offsets of the fields used below, looked up once by type and field name. */
static void readStructs(void)
{
    void *jvm = RTLD_DEFAULT;
    char **entries;
    uint64_t typeOff, fieldOff, offsetOff, stride;
    char *e;
    if (structsRead) return;
    structsRead = 1;
    /* The launcher loads the VM globally; otherwise ask for the loaded libjvm by name. */
    if (!dlsym(jvm, "gHotSpotVMStructs")
        && !(jvm = dlopen("libjvm.so", RTLD_LAZY | RTLD_NOLOAD)))
        return;
    if (!(entries = dlsym(jvm, "gHotSpotVMStructs")) || !*entries)
        return;
    typeOff = exported(jvm, "gHotSpotVMStructEntryTypeNameOffset");
    fieldOff = exported(jvm, "gHotSpotVMStructEntryFieldNameOffset");
    offsetOff = exported(jvm, "gHotSpotVMStructEntryOffsetOffset");
    stride = exported(jvm, "gHotSpotVMStructEntryArrayStride");
    if (!stride) return;
    for (e = *entries; *(char **)(e + typeOff); e += stride) {
        const char *type = *(char **)(e + typeOff);
        const char *field = *(char **)(e + fieldOff);
        long offset = (long)*(uint64_t *)(e + offsetOff);
        if (!field) continue;
        if (!strcmp(type, "Method") && !strcmp(field, "_vtable_index"))
            methodVtableIndex = offset;
        else if (!strcmp(type, "Method") && !strcmp(field, "_constMethod"))
            methodConstMethod = offset;
        else if (!strcmp(type, "ConstMethod") && !strcmp(field, "_constants"))
            constMethodConstants = offset;
        else if (!strcmp(type, "ConstantPool") && !strcmp(field, "_pool_holder"))
            constantPoolHolder = offset;
        else if (!strcmp(type, "Klass") && !strcmp(field, "_layout_helper"))
            klassLayoutHelper = offset;
    }
}

/* The VM's Method* for a reflected method or constructor (a jmethodID points at it). */
static char *vmMethod(JNIEnv *env, jobject executable)
{
    jmethodID id;
    if (!executable) return NULL;
    id = (*env)->FromReflectedMethod(env, executable);
    return id ? *(char **)id : NULL;
}

/* --- JDKWorld --- */

JNIEXPORT jclass JNICALL
Java_cysaren_metajava_jdk_JDKWorld_findClass(JNIEnv *env, jobject self, jstring name)
{
    return CALL(Object, "findClass", "(" STR ")" CLS, name);
}

/* --- JDKMetaclass --- */

JNIEXPORT jclass JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_findClassFromClass(JNIEnv *env, jobject self, jstring name)
{
    return CALL(Object, "findClassFrom", "(" CLS STR ")" CLS, reflectionOf(env, self), name);
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getNativeInterfaceCount(JNIEnv *env, jobject self)
{
    return CALL(Int, "interfaceCount", "(" CLS ")I", reflectionOf(env, self));
}

JNIEXPORT jclass JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getNativeInterface(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "interfaceAt", "(" CLS "I)" CLS, reflectionOf(env, self), i);
}

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getNativeSourceFile(JNIEnv *env, jobject self)
{
    return CALL(Object, "sourceFile", "(" CLS ")" STR, reflectionOf(env, self));
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getDeclaredFieldCount(JNIEnv *env, jobject self)
{
    return CALL(Int, "fieldCount", "(" CLS ")I", reflectionOf(env, self));
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getDeclaredMethodCount(JNIEnv *env, jobject self)
{
    return CALL(Int, "methodCount", "(" CLS ")I", reflectionOf(env, self));
}

JNIEXPORT jboolean JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_isStaticInitializer(JNIEnv *env, jobject self, jint slot)
{
    return CALL(Boolean, "isStaticInitializer", "(" CLS "I)Z", reflectionOf(env, self), slot);
}

JNIEXPORT jclass JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantFieldClass(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "fieldRefClass", "(" CLS "I)" CLS, reflectionOf(env, self), i);
}

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantFieldName(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "fieldRefName", "(" CLS "I)" STR, reflectionOf(env, self), i);
}

JNIEXPORT jclass JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantMethodClass(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "methodRefClass", "(" CLS "I)" CLS, reflectionOf(env, self), i);
}

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantMethodName(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "methodRefName", "(" CLS "I)" STR, reflectionOf(env, self), i);
}

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantMethodSignature(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "methodRefDescriptor", "(" CLS "I)" STR, reflectionOf(env, self), i);
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantPoolSize(JNIEnv *env, jobject self)
{
    return CALL(Int, "poolSize", "(" CLS ")I", reflectionOf(env, self));
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantTag(JNIEnv *env, jobject self, jint i)
{
    return CALL(Int, "tag", "(" CLS "I)I", reflectionOf(env, self), i);
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantIntValue(JNIEnv *env, jobject self, jint i)
{
    return CALL(Int, "intValue", "(" CLS "I)I", reflectionOf(env, self), i);
}

JNIEXPORT jlong JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantLongValue(JNIEnv *env, jobject self, jint i)
{
    return CALL(Long, "longValue", "(" CLS "I)J", reflectionOf(env, self), i);
}

JNIEXPORT jfloat JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantFloatValue(JNIEnv *env, jobject self, jint i)
{
    return CALL(Float, "floatValue", "(" CLS "I)F", reflectionOf(env, self), i);
}

JNIEXPORT jdouble JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantDoubleValue(JNIEnv *env, jobject self, jint i)
{
    return CALL(Double, "doubleValue", "(" CLS "I)D", reflectionOf(env, self), i);
}

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantStringObject(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "stringValue", "(" CLS "I)" STR, reflectionOf(env, self), i);
}

JNIEXPORT jclass JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getConstantClassObject(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "classAt", "(" CLS "I)" CLS, reflectionOf(env, self), i);
}

JNIEXPORT jobject JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_resolvePoolItem(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "resolve", "(" CLS "I)Ljava/lang/Object;", reflectionOf(env, self), i);
}

/* Klass::_layout_helper of an instance class is its instance size in bytes; bit 0 marks a slow path. */
JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_getInstanceSize(JNIEnv *env, jobject self)
{
    jobject c = reflectionOf(env, self);
    char *method;
    readStructs();
    if (methodConstMethod < 0 || constMethodConstants < 0 || constantPoolHolder < 0
        || klassLayoutHelper < 0) {
        (*env)->ThrowNew(env, loaderException, "instance size: the VM's class data is not readable");
        return 0;
    }
    method = vmMethod(env, CALL(Object, "sizeCarrier", "(" CLS ")Ljava/lang/reflect/Executable;", c));
    if ((*env)->ExceptionCheck(env)) return 0;
    if (!method) {
        (*env)->ThrowNew(env, loaderException, "instance size: class has no method to reach its data");
        return 0;
    }
    {
        char *constMethod = *(char **)(method + methodConstMethod);
        char *constants = *(char **)(constMethod + constMethodConstants);
        char *klass = *(char **)(constants + constantPoolHolder);
        return *(jint *)(klass + klassLayoutHelper) & ~1;
    }
}

JNIEXPORT jboolean JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_isNativeSuperclass(JNIEnv *env, jobject self, jobject other)
{
    return (*env)->IsAssignableFrom(env, reflectionOf(env, other), reflectionOf(env, self));
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMetaclass_matchJDKMethod(JNIEnv *env, jobject self, jobject other)
{
    return CALL(Int, "matchMethod", "(" CLS CLS "I)I", reflectionOf(env, self),
                memberClass(env, other), (*env)->GetIntField(env, other, methodSlotID));
}

/* --- JDKField --- */

#define FIELD_ARGS memberClass(env, self), (*env)->GetIntField(env, self, fieldSlotID)

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKField_getNativeName(JNIEnv *env, jobject self)
{
    return CALL(Object, "fieldName", "(" CLS "I)" STR, FIELD_ARGS);
}

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKField_getNativeSignature(JNIEnv *env, jobject self)
{
    return CALL(Object, "fieldDescriptor", "(" CLS "I)" STR, FIELD_ARGS);
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKField_getNativeAccessBits(JNIEnv *env, jobject self)
{
    return CALL(Int, "fieldAccess", "(" CLS "I)I", FIELD_ARGS);
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKField_getJDKInstanceOffset(JNIEnv *env, jobject self)
{
    jobject name = CALL(Object, "fieldName", "(" CLS "I)" STR, FIELD_ARGS);
    if ((*env)->ExceptionCheck(env)) return 0;
    return (jint)(*env)->CallLongMethod(env, unsafe, objectFieldOffsetID,
                                        memberClass(env, self), name);
}

/* --- JDKMethod --- */

#define METHOD_ARGS memberClass(env, self), (*env)->GetIntField(env, self, methodSlotID)

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKMethod_getNativeName(JNIEnv *env, jobject self)
{
    return CALL(Object, "methodName", "(" CLS "I)" STR, METHOD_ARGS);
}

JNIEXPORT jstring JNICALL
Java_cysaren_metajava_jdk_JDKMethod_getNativeSignature(JNIEnv *env, jobject self)
{
    return CALL(Object, "methodDescriptor", "(" CLS "I)" STR, METHOD_ARGS);
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMethod_getNativeAccessBits(JNIEnv *env, jobject self)
{
    return CALL(Int, "methodAccess", "(" CLS "I)I", METHOD_ARGS);
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMethod_getNativeExceptionCount(JNIEnv *env, jobject self)
{
    return CALL(Int, "exceptionCount", "(" CLS "I)I", METHOD_ARGS);
}

JNIEXPORT jclass JNICALL
Java_cysaren_metajava_jdk_JDKMethod_getNativeException(JNIEnv *env, jobject self, jint i)
{
    return CALL(Object, "exceptionAt", "(" CLS "II)" CLS, METHOD_ARGS, i);
}

/* Method::_vtable_index; negative when the method has no vtable entry or it cannot be read. */
JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKMethod_getNativeMethodTableIndex(JNIEnv *env, jobject self)
{
    char *method;
    readStructs();
    if (methodVtableIndex < 0) return -1;
    method = vmMethod(env, CALL(Object, "reflectedMethod",
                                "(" CLS "I)Ljava/lang/reflect/Executable;", METHOD_ARGS));
    if ((*env)->ExceptionCheck(env) || !method) return -1;
    return *(jint *)(method + methodVtableIndex);
}

JNIEXPORT jboolean JNICALL
Java_cysaren_metajava_jdk_JDKMethod_descriptorMatches(JNIEnv *env, jobject self, jstring s)
{
    return CALL(Boolean, "descriptorMatches", "(" CLS "I" STR ")Z", METHOD_ARGS, s);
}

/* --- JDKCode --- */

#define CODE_ARGS reflectionOf(env, (*env)->GetObjectField(env, self, codeDefinerID)), \
                  (*env)->GetIntField(env, self, codeSlotID)

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKCode_getNativeMaxStack(JNIEnv *env, jobject self)
{
    return CALL(Int, "maxStack", "(" CLS "I)I", CODE_ARGS);
}

JNIEXPORT jint JNICALL
Java_cysaren_metajava_jdk_JDKCode_getNativeMaxLocals(JNIEnv *env, jobject self)
{
    return CALL(Int, "maxLocals", "(" CLS "I)I", CODE_ARGS);
}

JNIEXPORT jbyteArray JNICALL
Java_cysaren_metajava_jdk_JDKCode_getNativeBytecode(JNIEnv *env, jobject self)
{
    return CALL(Object, "bytecode", "(" CLS "I)[B", CODE_ARGS);
}

JNIEXPORT jintArray JNICALL
Java_cysaren_metajava_jdk_JDKCode_getNativeExceptionTable(JNIEnv *env, jobject self)
{
    return CALL(Object, "exceptionTable", "(" CLS "I)[I", CODE_ARGS);
}
