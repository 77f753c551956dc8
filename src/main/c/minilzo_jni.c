/*
 * JNI glue for com.jaltemex.s3vpn.compressor.Minilzo: LZO1X through liblzo2. Each call returns
 * the LZO result code (LZO_E_OK is 0) and writes the length it produced into outputLength[0].
 */
#include <jni.h>
#include <lzo/lzo1x.h>

JNIEXPORT jint JNICALL Java_com_jaltemex_s3vpn_compressor_Minilzo_LZOCompress(JNIEnv *env, jobject self,
        jbyteArray input, jint inputLength, jbyteArray output, jintArray outputLength) {
    static lzo_align_t work[(LZO1X_1_MEM_COMPRESS + sizeof(lzo_align_t) - 1) / sizeof(lzo_align_t)];
    lzo_uint produced = 0;
    int result = lzo_init();
    if (result != LZO_E_OK) {
        return result;
    }
    /* LZO1X writes up to inputLength + inputLength / 16 + 64 + 3 bytes and checks no bound */
    if ((*env)->GetArrayLength(env, output) < inputLength + inputLength / 16 + 67) {
        return LZO_E_OUTPUT_OVERRUN;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    result = lzo1x_1_compress((const unsigned char *) in, (lzo_uint) inputLength, (unsigned char *) out, &produced, work);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    jint length = (jint) produced;
    (*env)->SetIntArrayRegion(env, outputLength, 0, 1, &length);
    return result;
}

JNIEXPORT jint JNICALL Java_com_jaltemex_s3vpn_compressor_Minilzo_LZODecompress(JNIEnv *env, jobject self,
        jbyteArray input, jint inputLength, jbyteArray output, jintArray outputLength) {
    lzo_uint produced = (lzo_uint) (*env)->GetArrayLength(env, output);
    int result = lzo_init();
    if (result != LZO_E_OK) {
        return result;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    result = lzo1x_decompress_safe((const unsigned char *) in, (lzo_uint) inputLength, (unsigned char *) out, &produced, NULL);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    jint length = (jint) produced;
    (*env)->SetIntArrayRegion(env, outputLength, 0, 1, &length);
    return result;
}
