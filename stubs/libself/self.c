/*
 * Stand-in for the native library "self" (see README.md and ../../../shared/STANDIN.md): not the
 * real library. It binds every `external fun` of the project to the Kotlin dispatcher
 * libself.Dispatcher, which does the work on the JVM. JNI_OnLoad registers Dispatcher.bind; for
 * each native method, bind builds a libffi closure with that method's JNI signature, which boxes
 * its arguments into an Object[] and calls Dispatcher.call(key, self, args).
 */
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jobject key;
    char ret;
    int count;
    char *kinds;
    ffi_cif cif;
    ffi_type **types;
} binding;

static jclass dispatcher, objectClass, longClass, booleanClass;
static jmethodID callMethod, longOf, booleanOf, longValue, booleanValue;

static void handle(ffi_cif *cif, void *ret, void **args, void *data) {
    binding *b = data;
    JNIEnv *env = *(JNIEnv **) args[0];
    jobject self = *(jobject *) args[1];
    jobjectArray boxed = (*env)->NewObjectArray(env, b->count, objectClass, NULL);
    for (int i = 0; i < b->count && boxed; i++) {
        void *a = args[i + 2];
        jobject v;
        if (b->kinds[i] == 'J') v = (*env)->CallStaticObjectMethod(env, longClass, longOf, *(jlong *) a);
        else if (b->kinds[i] == 'Z') v = (*env)->CallStaticObjectMethod(env, booleanClass, booleanOf, *(jboolean *) a);
        else v = *(jobject *) a;
        (*env)->SetObjectArrayElement(env, boxed, i, v);
    }
    jobject r = boxed ? (*env)->CallStaticObjectMethod(env, dispatcher, callMethod, b->key, self, boxed) : NULL;
    int failed = (*env)->ExceptionCheck(env);
    switch (b->ret) {
    case 'V': break;
    case 'J': *(jlong *) ret = failed || !r ? 0 : (*env)->CallLongMethod(env, r, longValue); break;
    case 'Z': *(ffi_arg *) ret = failed || !r ? 0 : (*env)->CallBooleanMethod(env, r, booleanValue); break;
    default: *(jobject *) ret = failed ? NULL : r;
    }
}

static ffi_type *typeOf(char kind) {
    return kind == 'J' ? &ffi_type_sint64 : kind == 'Z' ? &ffi_type_uint8 : kind == 'V' ? &ffi_type_void : &ffi_type_pointer;
}

/* Skips one JNI type in a signature and returns what follows it. */
static const char *skip(const char *s) {
    while (*s == '[') s++;
    if (*s == 'L') s = strchr(s, ';');
    return s + 1;
}

static void bind(JNIEnv *env, jclass self, jclass target, jstring name, jstring signature, jstring key) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *sig = (*env)->GetStringUTFChars(env, signature, NULL);
    binding *b = calloc(1, sizeof(binding));
    b->kinds = calloc(strlen(sig) + 1, 1);
    for (const char *s = sig + 1; *s != ')'; s = skip(s)) b->kinds[b->count++] = *s;
    b->ret = strchr(sig, ')')[1];
    b->types = calloc(b->count + 2, sizeof(ffi_type *));
    b->types[0] = b->types[1] = &ffi_type_pointer;
    for (int i = 0; i < b->count; i++) b->types[i + 2] = typeOf(b->kinds[i]);
    b->key = (*env)->NewGlobalRef(env, key);
    void *code;
    ffi_closure *closure = ffi_closure_alloc(sizeof(ffi_closure), &code);
    if (ffi_prep_cif(&b->cif, FFI_DEFAULT_ABI, b->count + 2, typeOf(b->ret), b->types) != FFI_OK
        || ffi_prep_closure_loc(closure, &b->cif, handle, b, code) != FFI_OK) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), sig);
    } else {
        JNINativeMethod method = {(char *) n, (char *) sig, code};
        (*env)->RegisterNatives(env, target, &method, 1);
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, signature, sig);
}

static jclass global(JNIEnv *env, const char *name) {
    return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    dispatcher = global(env, "libself/Dispatcher");
    if (!dispatcher) return JNI_ERR;
    objectClass = global(env, "java/lang/Object");
    longClass = global(env, "java/lang/Long");
    booleanClass = global(env, "java/lang/Boolean");
    longOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
    booleanOf = (*env)->GetStaticMethodID(env, booleanClass, "valueOf", "(Z)Ljava/lang/Boolean;");
    longValue = (*env)->GetMethodID(env, longClass, "longValue", "()J");
    booleanValue = (*env)->GetMethodID(env, booleanClass, "booleanValue", "()Z");
    callMethod = (*env)->GetStaticMethodID(env, dispatcher, "call",
        "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    JNINativeMethod method = {"bind", "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", (void *) bind};
    if ((*env)->RegisterNatives(env, dispatcher, &method, 1) != 0) return JNI_ERR;
    (*env)->CallStaticVoidMethod(env, dispatcher, (*env)->GetStaticMethodID(env, dispatcher, "bindAll", "()V"));
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_8;
}
