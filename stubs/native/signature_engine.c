/*
 * Stand-in for the vendor's native signature engine (libCyvoRioAntivirusSdk_Signature.so).
 *
 * The vendor's engine is not part of this project. This small library implements exactly the
 * `external` functions of com.cyvorio.pwendpointsdk.SignatureLib so that the SDK can scan:
 * - InitScanner opens the signatures database it is given (the Room file with `virusTable`,
 *   one row per signature: name, signature = lowercase hex MD5 or SHA-256, type = FileType code)
 *   read-only and checks that its signatures can be read;
 * - scanFile hashes the file with MD5 and SHA-256 (libcrypto EVP), looks both hashes up in
 *   `virusTable` and reports one result through NativeScanCallback.onResult: the threat name and
 *   type when a signature matches, otherwise isOnlineScanRequired = true (the engine can't decide);
 * - cancellation tokens, CryptQuarantine (a symmetric XOR transform: applied again it restores the
 *   file) and DeInitScanner.
 *
 * The database stays open between scans, so rows that an incremental update writes are seen by the
 * next scan; a fresh database file is picked up when InitScanner runs again.
 *
 * scanFile returns SCAN_STATUS_OK (0) when the file was scanned and reported, SCAN_STATUS_CANCELLED
 * (1) when the token was cancelled before the hashes were complete (nothing is reported) and
 * SCAN_STATUS_ERROR (-1) when the file can't be read or the engine is not initialised (nothing is
 * reported). The callback's status is CALLBACK_STATUS_CLEAN (0) or CALLBACK_STATUS_INFECTED (1).
 *
 * Built by build-tools/android.groovy:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux ... -lsqlite3 -lcrypto -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <openssl/evp.h>
#include <sqlite3.h>

#define SCAN_STATUS_OK 0
#define SCAN_STATUS_CANCELLED 1
#define SCAN_STATUS_ERROR (-1)

#define CALLBACK_STATUS_CLEAN 0
#define CALLBACK_STATUS_INFECTED 1

#define SCANNER_NAME "SignatureEngineStandIn"
#define READ_BUFFER_SIZE 65536

/* Guards `database`: scans take it shared, InitScanner and DeInitScanner exclusively. */
static pthread_rwlock_t database_lock = PTHREAD_RWLOCK_INITIALIZER;
static sqlite3 *database = NULL;

typedef struct {
    atomic_int cancelled;
} cancellation_token;

static int is_cancelled(jlong handle) {
    cancellation_token *token = (cancellation_token *) (intptr_t) handle;
    return token != NULL && atomic_load(&token->cancelled);
}

static void to_hex(const unsigned char *digest, unsigned int length, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (unsigned int i = 0; i < length; i++) {
        out[2 * i] = digits[digest[i] >> 4];
        out[2 * i + 1] = digits[digest[i] & 0x0f];
    }
    out[2 * length] = '\0';
}

/* Hashes the file with MD5 and SHA-256; returns one of the SCAN_STATUS_ values. */
static int hash_file(const char *path, jlong token, char *md5_hex, char *sha256_hex) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) return SCAN_STATUS_ERROR;

    EVP_MD_CTX *md5 = EVP_MD_CTX_new();
    EVP_MD_CTX *sha256 = EVP_MD_CTX_new();
    unsigned char *buffer = malloc(READ_BUFFER_SIZE);
    int status = SCAN_STATUS_OK;

    if (md5 == NULL || sha256 == NULL || buffer == NULL
        || !EVP_DigestInit_ex(md5, EVP_md5(), NULL)
        || !EVP_DigestInit_ex(sha256, EVP_sha256(), NULL)) {
        status = SCAN_STATUS_ERROR;
    }

    while (status == SCAN_STATUS_OK) {
        if (is_cancelled(token)) {
            status = SCAN_STATUS_CANCELLED;
            break;
        }
        size_t count = fread(buffer, 1, READ_BUFFER_SIZE, file);
        if (count > 0 && (!EVP_DigestUpdate(md5, buffer, count) || !EVP_DigestUpdate(sha256, buffer, count))) {
            status = SCAN_STATUS_ERROR;
            break;
        }
        if (count < READ_BUFFER_SIZE) {
            if (ferror(file)) status = SCAN_STATUS_ERROR;
            break;
        }
    }

    if (status == SCAN_STATUS_OK) {
        unsigned char digest[EVP_MAX_MD_SIZE];
        unsigned int length = 0;
        if (EVP_DigestFinal_ex(md5, digest, &length)) to_hex(digest, length, md5_hex); else status = SCAN_STATUS_ERROR;
        if (EVP_DigestFinal_ex(sha256, digest, &length)) to_hex(digest, length, sha256_hex); else status = SCAN_STATUS_ERROR;
    }

    free(buffer);
    EVP_MD_CTX_free(md5);
    EVP_MD_CTX_free(sha256);
    fclose(file);
    return status;
}

typedef struct {
    int found;
    int type;
    char name[512];
    char signature[129];
} lookup_result;

/* Looks the two hashes up in virusTable; the caller holds database_lock. */
static int lookup(const char *md5_hex, const char *sha256_hex, lookup_result *result) {
    sqlite3_stmt *statement = NULL;
    memset(result, 0, sizeof(*result));
    if (sqlite3_prepare_v2(database,
                           "SELECT name, signature, type FROM virusTable WHERE signature = ?1 OR signature = ?2 LIMIT 1",
                           -1, &statement, NULL) != SQLITE_OK) {
        return 0;
    }
    sqlite3_bind_text(statement, 1, md5_hex, -1, SQLITE_STATIC);
    sqlite3_bind_text(statement, 2, sha256_hex, -1, SQLITE_STATIC);
    int ok = 1;
    int step = sqlite3_step(statement);
    if (step == SQLITE_ROW) {
        const unsigned char *name = sqlite3_column_text(statement, 0);
        const unsigned char *signature = sqlite3_column_text(statement, 1);
        const unsigned char *type = sqlite3_column_text(statement, 2);
        result->found = 1;
        snprintf(result->name, sizeof(result->name), "%s", name != NULL ? (const char *) name : "");
        snprintf(result->signature, sizeof(result->signature), "%s", signature != NULL ? (const char *) signature : "");
        result->type = type != NULL ? atoi((const char *) type) : 0;
    } else if (step != SQLITE_DONE) {
        ok = 0;
    }
    sqlite3_finalize(statement);
    return ok;
}

static void close_database(void) {
    if (database != NULL) {
        sqlite3_close_v2(database);
        database = NULL;
    }
}

JNIEXPORT jboolean JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_InitScanner(JNIEnv *env, jobject self, jstring db_path, jstring temp_path) {
    (void) self;
    (void) temp_path;
    const char *path = (*env)->GetStringUTFChars(env, db_path, NULL);
    if (path == NULL) return JNI_FALSE;

    sqlite3 *opened = NULL;
    int ok = sqlite3_open_v2(path, &opened, SQLITE_OPEN_READONLY | SQLITE_OPEN_FULLMUTEX, NULL) == SQLITE_OK;
    (*env)->ReleaseStringUTFChars(env, db_path, path);

    /* The signatures must be readable: a file without virusTable is refused. */
    if (ok) {
        sqlite3_stmt *statement = NULL;
        ok = sqlite3_prepare_v2(opened, "SELECT COUNT(*) FROM virusTable", -1, &statement, NULL) == SQLITE_OK
             && sqlite3_step(statement) == SQLITE_ROW;
        sqlite3_finalize(statement);
    }
    if (!ok) {
        sqlite3_close_v2(opened);
        return JNI_FALSE;
    }

    pthread_rwlock_wrlock(&database_lock);
    close_database();
    database = opened;
    pthread_rwlock_unlock(&database_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_isScannerInitialised(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    pthread_rwlock_rdlock(&database_lock);
    jboolean initialised = database != NULL ? JNI_TRUE : JNI_FALSE;
    pthread_rwlock_unlock(&database_lock);
    return initialised;
}

JNIEXPORT jboolean JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_DeInitScanner(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    pthread_rwlock_wrlock(&database_lock);
    close_database();
    pthread_rwlock_unlock(&database_lock);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_createCancellationToken(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    cancellation_token *token = calloc(1, sizeof(cancellation_token));
    if (token == NULL) return 0;
    atomic_init(&token->cancelled, 0);
    return (jlong) (intptr_t) token;
}

JNIEXPORT void JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_cancelScan(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    cancellation_token *token = (cancellation_token *) (intptr_t) handle;
    if (token != NULL) atomic_store(&token->cancelled, 1);
}

JNIEXPORT void JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_resetCancellationToken(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    cancellation_token *token = (cancellation_token *) (intptr_t) handle;
    if (token != NULL) atomic_store(&token->cancelled, 0);
}

JNIEXPORT void JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_releaseCancellationToken(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    free((cancellation_token *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_scanFile(JNIEnv *env, jobject self, jstring file_path, jobject callback,
                                                     jlong token) {
    (void) self;
    const char *path = (*env)->GetStringUTFChars(env, file_path, NULL);
    if (path == NULL) return SCAN_STATUS_ERROR;

    char md5_hex[2 * 16 + 1] = "";
    char sha256_hex[2 * 32 + 1] = "";
    int status = hash_file(path, token, md5_hex, sha256_hex);
    (*env)->ReleaseStringUTFChars(env, file_path, path);
    if (status != SCAN_STATUS_OK) return status;

    lookup_result match;
    pthread_rwlock_rdlock(&database_lock);
    int initialised = database != NULL;
    int looked_up = initialised && lookup(md5_hex, sha256_hex, &match);
    pthread_rwlock_unlock(&database_lock);
    if (!initialised) return SCAN_STATUS_ERROR;
    if (!looked_up) memset(&match, 0, sizeof(match));
    if (is_cancelled(token)) return SCAN_STATUS_CANCELLED;

    jclass callback_class = (*env)->GetObjectClass(env, callback);
    jmethodID on_result = (*env)->GetMethodID(
        env, callback_class, "onResult",
        "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)V");
    if (on_result == NULL) return SCAN_STATUS_ERROR;

    jstring md5 = (*env)->NewStringUTF(env, md5_hex);
    jstring sha256 = (*env)->NewStringUTF(env, sha256_hex);
    jstring signature = (*env)->NewStringUTF(env, match.signature);
    jstring scanner_name = (*env)->NewStringUTF(env, SCANNER_NAME);
    jstring threat_name = (*env)->NewStringUTF(env, match.name);
    (*env)->CallVoidMethod(env, callback, on_result,
                           match.found ? CALLBACK_STATUS_INFECTED : CALLBACK_STATUS_CLEAN,
                           match.found ? match.type : 0,
                           md5, sha256, signature, scanner_name, threat_name, file_path,
                           match.found ? JNI_FALSE : JNI_TRUE,
                           JNI_FALSE);
    return SCAN_STATUS_OK;
}

/* XOR with a fixed key stream: the same call turns a quarantined file back into the original. */
static const unsigned char CRYPT_KEY[] = "CyvoRio signature engine stand-in quarantine key";

JNIEXPORT jboolean JNICALL
Java_com_cyvorio_pwendpointsdk_SignatureLib_CryptQuarantine(JNIEnv *env, jobject self, jstring input_path,
                                                            jstring crypt_path, jboolean should_delete_file) {
    (void) self;
    const char *input = (*env)->GetStringUTFChars(env, input_path, NULL);
    const char *output = (*env)->GetStringUTFChars(env, crypt_path, NULL);
    jboolean ok = JNI_FALSE;
    FILE *in = NULL;
    FILE *out = NULL;
    unsigned char *buffer = malloc(READ_BUFFER_SIZE);
    if (input == NULL || output == NULL || buffer == NULL || strcmp(input, output) == 0) goto done;

    in = fopen(input, "rb");
    if (in == NULL) goto done;
    out = fopen(output, "wb");
    if (out == NULL) goto done;

    size_t key_length = sizeof(CRYPT_KEY) - 1;
    size_t offset = 0;
    size_t count;
    int failed = 0;
    while ((count = fread(buffer, 1, READ_BUFFER_SIZE, in)) > 0) {
        for (size_t i = 0; i < count; i++, offset++) buffer[i] ^= CRYPT_KEY[offset % key_length];
        if (fwrite(buffer, 1, count, out) != count) {
            failed = 1;
            break;
        }
    }
    if (ferror(in)) failed = 1;
    if (fclose(out) != 0) failed = 1;
    out = NULL;
    if (failed) {
        unlink(output);
        goto done;
    }
    ok = JNI_TRUE;
    fclose(in);
    in = NULL;
    if (should_delete_file && unlink(input) != 0) ok = JNI_FALSE;

done:
    if (in != NULL) fclose(in);
    if (out != NULL) fclose(out);
    free(buffer);
    if (input != NULL) (*env)->ReleaseStringUTFChars(env, input_path, input);
    if (output != NULL) (*env)->ReleaseStringUTFChars(env, crypt_path, output);
    return ok;
}
