/*
 * Shared by the stand-ins for liblocal.so and libmylib.so (native libraries of the pay SDK that
 * can't be had). The cipher of DataProcess.Encrypt/Decrypt: a keyed shift of each Base64 letter
 * within the Base64 alphabet (Vigenere style, the key repeating along the text). Characters outside
 * the alphabet, such as '=' padding, pass unchanged, so the output is again Base64 text and
 * shifting back by the same key gives the input.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char ALPHABET[] =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static const char KEY[] = "skypay-local";

/* direction 1 encrypts, -1 decrypts; a null or unreadable text gives null. */
static jstring shift_text(JNIEnv *env, jstring data, int direction)
{
    const char *in;
    char *out;
    size_t i, n;
    jstring result;

    if (data == NULL)
        return NULL;
    in = (*env)->GetStringUTFChars(env, data, NULL);
    if (in == NULL)
        return NULL;
    n = strlen(in);
    out = malloc(n + 1);
    if (out != NULL) {
        for (i = 0; i < n; i++) {
            const char *p = strchr(ALPHABET, in[i]);
            int k = KEY[i % (sizeof KEY - 1)] % 64;
            out[i] = p == NULL ? in[i] : ALPHABET[((p - ALPHABET) + direction * k + 64) % 64];
        }
        out[n] = '\0';
    }
    (*env)->ReleaseStringUTFChars(env, data, in);
    if (out == NULL)
        return NULL;
    result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
