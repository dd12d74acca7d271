/*
 * Stands in for libmylib.so of the pay SDK (can't be had): DataProcess.Decrypt, the inverse of
 * liblocal's Encrypt (cipher.h). Built by the build into the class path folder
 * ChannelInfo.loadNativeLibs reads.
 */
#include "cipher.h"

JNIEXPORT jstring JNICALL
Java_com_mellario_payment_android_util_DataProcess_Decrypt(JNIEnv *env, jclass clazz, jstring data)
{
    return shift_text(env, data, -1);
}
