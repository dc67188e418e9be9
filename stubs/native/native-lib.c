/*
 * Replacement for native-lib, the app's native thumbnail-cache exporter, which can't be had.
 * Initlibexportfile gets the folder that holds file_path_config.ini (Loader copies it to
 * <storage>/<package>/ini, so the storage root is two folders up) and reads the cache folders it
 * lists, one per line relative to the storage root ('#', ';' and '[' lines are skipped).
 * ExportAndroidFilePath writes the files in those folders as a JSON array of paths.
 * ExportAndroidFile carves the JPEG images (SOI FFD8FF ... EOI FFD9) held in one cache file into
 * the output folder and writes {"thumbnails":[{"path","dateTime"}]} (dateTime: the cache file's
 * modification time in ms), or "null" when it holds none. Each returns the count written, or -1.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>

#define MAX_FOLDERS 32

static char folders[MAX_FOLDERS][4096];
static int folder_count;

static void put_json_string(FILE *out, const char *s) {
    fputc('"', out);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') {
            fputc('\\', out);
        }
        fputc(*s, out);
    }
    fputc('"', out);
}

JNIEXPORT jint JNICALL Java_com_dalnonia_nxz_common_jni_Loader_Initlibexportfile(
        JNIEnv *env, jobject self, jstring dataFolder, jstring workFolder, jstring serverFolder) {
    const char *ini_dir = (*env)->GetStringUTFChars(env, dataFolder, NULL);
    char root[4096], line[4096];
    snprintf(root, sizeof root, "%s", ini_dir);
    snprintf(line, sizeof line, "%s/file_path_config.ini", ini_dir);
    (*env)->ReleaseStringUTFChars(env, dataFolder, ini_dir);
    for (int up = 0; up < 2; up++) {
        char *slash = strrchr(root, '/');
        if (slash != NULL) {
            *slash = '\0';
        }
    }
    FILE *ini = fopen(line, "r");
    if (ini == NULL) {
        return -1;
    }
    folder_count = 0;
    while (fgets(line, sizeof line, ini) != NULL && folder_count < MAX_FOLDERS) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] == '\0' || line[0] == '#' || line[0] == ';' || line[0] == '[') {
            continue;
        }
        snprintf(folders[folder_count++], sizeof folders[0], "%s/%s", root, line);
    }
    fclose(ini);
    return folder_count;
}

/* Writes the regular files under dir (and its subfolders) as JSON strings; returns how many. */
static int list_files(FILE *out, const char *dir, int written) {
    DIR *d = opendir(dir);
    if (d == NULL) {
        return written;
    }
    struct dirent *e;
    char path[4096];
    struct stat st;
    while ((e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) {
            continue;
        }
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (stat(path, &st) != 0) {
            continue;
        }
        if (S_ISDIR(st.st_mode)) {
            written = list_files(out, path, written);
        } else if (S_ISREG(st.st_mode)) {
            fputs(written > 0 ? "," : "", out);
            put_json_string(out, path);
            written++;
        }
    }
    closedir(d);
    return written;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_nxz_common_jni_Loader_ExportAndroidFilePath(
        JNIEnv *env, jobject self, jint type, jstring jsonPath) {
    const char *json = (*env)->GetStringUTFChars(env, jsonPath, NULL);
    FILE *out = fopen(json, "w");
    (*env)->ReleaseStringUTFChars(env, jsonPath, json);
    if (out == NULL) {
        return -1;
    }
    int written = 0;
    fputc('[', out);
    for (int i = 0; i < folder_count; i++) {
        written = list_files(out, folders[i], written);
    }
    fputs("]\n", out);
    fclose(out);
    return written;
}

/* One past the EOI of the JPEG whose SOI is at s, walking its segments; 0 when it is cut off. */
static size_t jpeg_end(const unsigned char *b, size_t n, size_t s) {
    size_t p = s + 2;
    while (p + 1 < n) {
        if (b[p] != 0xFF) {
            return 0;
        }
        unsigned char m = b[p + 1];
        if (m == 0xFF) {
            p++;
        } else if (m == 0xD9) {
            return p + 2;
        } else if (m == 0x01 || (m >= 0xD0 && m <= 0xD7)) {
            p += 2;
        } else {
            if (p + 3 >= n) {
                return 0;
            }
            p += 2 + ((size_t) b[p + 2] << 8 | b[p + 3]);
            if (m == 0xDA) {
                /* entropy-coded data runs to the next marker that is neither stuffing nor a restart */
                while (p + 1 < n && !(b[p] == 0xFF && b[p + 1] != 0x00 && (b[p + 1] < 0xD0 || b[p + 1] > 0xD7))) {
                    p++;
                }
            }
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_nxz_common_jni_Loader_ExportAndroidFile(
        JNIEnv *env, jobject self, jint type, jstring cacheFile, jstring exportDir, jstring jsonPath) {
    const char *src = (*env)->GetStringUTFChars(env, cacheFile, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, exportDir, NULL);
    const char *json = (*env)->GetStringUTFChars(env, jsonPath, NULL);
    int count = -1;
    FILE *out = fopen(json, "w");
    if (out != NULL) {
        struct stat st = {0};
        FILE *in = stat(src, &st) == 0 && S_ISREG(st.st_mode) ? fopen(src, "rb") : NULL;
        unsigned char *b = in != NULL ? malloc(st.st_size > 0 ? st.st_size : 1) : NULL;
        size_t n = b != NULL ? fread(b, 1, st.st_size, in) : 0;
        long long millis = (long long) st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000;
        struct timeval times[2] = {{st.st_mtim.tv_sec, st.st_mtim.tv_nsec / 1000}, {st.st_mtim.tv_sec, st.st_mtim.tv_nsec / 1000}};
        const char *base = strrchr(src, '/') != NULL ? strrchr(src, '/') + 1 : src;
        while (*base == '.') {
            base++;
        }
        count = 0;
        for (size_t i = 0; i + 3 <= n; i++) {
            size_t end;
            if (b[i] != 0xFF || b[i + 1] != 0xD8 || b[i + 2] != 0xFF || (end = jpeg_end(b, n, i)) == 0) {
                continue;
            }
            char path[4096];
            snprintf(path, sizeof path, "%s/%s_%zu.jpg", dir, base, i);
            FILE *img = fopen(path, "wb");
            if (img == NULL) {
                continue;
            }
            fwrite(b + i, 1, end - i, img);
            fclose(img);
            utimes(path, times);
            fputs(count == 0 ? "{\"thumbnails\":[" : ",", out);
            fputs("{\"path\":", out);
            put_json_string(out, path);
            fprintf(out, ",\"dateTime\":\"%lld\"}", millis);
            count++;
            i = end - 1;
        }
        fputs(count == 0 ? "null" : "]}", out);
        fclose(out);
        free(b);
        if (in != NULL) {
            fclose(in);
        }
    }
    (*env)->ReleaseStringUTFChars(env, cacheFile, src);
    (*env)->ReleaseStringUTFChars(env, exportDir, dir);
    (*env)->ReleaseStringUTFChars(env, jsonPath, json);
    return count;
}
