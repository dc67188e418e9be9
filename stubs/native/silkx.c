/*
 * Stand-in for the silkx library (WeChat's SILK voice decoder), which can't be had: it decodes no
 * speech. convert reads a SILK file (the "#!SILK_V3" header, optionally led by a 0x02 byte, then
 * frames each led by a 16-bit little-endian length), counts its frames and writes a silent 16-bit
 * mono WAV of that length (20 ms per frame, 24 kHz as the SILK decoder puts out) to destPath.
 * Returns 1 when written, 0 when the file isn't SILK or can't be read or written.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define RATE 24000
#define FRAME_BYTES (RATE / 50 * 2)

static void put32(unsigned char *p, unsigned v) {
    p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

/* Number of frames in the SILK file, or -1 when it isn't one. */
static long count_frames(FILE *in) {
    char head[10];
    size_t n = fread(head, 1, 10, in);
    const char *magic = "#!SILK_V3";
    long skip;
    if (n == 10 && head[0] == 0x02 && memcmp(head + 1, magic, 9) == 0) {
        skip = 10;
    } else if (n >= 9 && memcmp(head, magic, 9) == 0) {
        skip = 9;
    } else {
        return -1;
    }
    fseek(in, skip, SEEK_SET);
    long frames = 0;
    unsigned char len[2];
    while (fread(len, 1, 2, in) == 2) {
        int size = (short) (len[0] | (len[1] << 8));
        if (size < 0 || fseek(in, size, SEEK_CUR) != 0) {
            break; /* 0xFFFF ends the stream */
        }
        frames++;
    }
    return frames;
}

static int write_silence(const char *dest, long frames) {
    FILE *out = fopen(dest, "wb");
    if (out == NULL) {
        return 0;
    }
    unsigned data = (unsigned) (frames * FRAME_BYTES);
    unsigned char h[44];
    memcpy(h, "RIFF", 4); put32(h + 4, 36 + data); memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16); h[20] = 1; h[21] = 0; h[22] = 1; h[23] = 0; /* PCM, mono */
    put32(h + 24, RATE); put32(h + 28, RATE * 2); h[32] = 2; h[33] = 0; h[34] = 16; h[35] = 0;
    memcpy(h + 36, "data", 4); put32(h + 40, data);
    int ok = fwrite(h, 1, 44, out) == 44;
    static const unsigned char zero[FRAME_BYTES];
    for (long i = 0; ok && i < frames; i++) {
        ok = fwrite(zero, 1, FRAME_BYTES, out) == FRAME_BYTES;
    }
    return fclose(out) == 0 && ok;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_nxz_common_utils_JNI_convert(JNIEnv *env, jobject self,
        jstring filepath, jstring destPath, jstring tempPath) {
    const char *src = (*env)->GetStringUTFChars(env, filepath, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destPath, NULL);
    int result = 0;
    FILE *in = fopen(src, "rb");
    if (in != NULL) {
        long frames = count_frames(in);
        fclose(in);
        result = frames >= 0 && write_silence(dest, frames);
    }
    (*env)->ReleaseStringUTFChars(env, filepath, src);
    (*env)->ReleaseStringUTFChars(env, destPath, dest);
    return result;
}
