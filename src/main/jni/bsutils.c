/*
 * The native library "bsutils" that ObraTix loads at start. No job calls the three natives of
 * BSJNIUtils, so this holds the least that builds a loadable library: it exports none of them.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
