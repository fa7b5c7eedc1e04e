/*
 * Stand-in for the app's native library "native-lib" (not part of the sources). It decodes nothing and holds no
 * hidden value: each String method answers its own name, each int method a small number made from its own name,
 * and the methods whose value is an address answer from system properties that point at this machine:
 *   siju.services.url  base URL of the app's HTTP services (UrlServices(name) = base + name)
 *   siju.mail.host     host of the mail stand-in (GetProperties, email_cuenta)
 *   siju.smtp.port     its SMTP port (GetProperties)
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jint number_of(const char *name) {
    jint n = 0;
    for (const char *c = name; *c; c++) n = (n * 31 + *c) % 997;
    return n + 1;
}

/* System.getProperty(key, fallback) as a C string into buf */
static void property(JNIEnv *env, const char *key, const char *fallback, char *buf, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key),
                                                            (*env)->NewStringUTF(env, fallback));
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static jstring url_services(JNIEnv *env, jstring name) {
    char base[512];
    property(env, "siju.services.url", "https://localhost:8081/Clientes.svc/", base, sizeof base);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char url[1024];
    snprintf(url, sizeof url, "%s%s", base, chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return (*env)->NewStringUTF(env, url);
}

#define NAMED_STRING(cls, method, name) \
    JNIEXPORT jstring JNICALL Java_com_elvotra_siju_##cls##_##method(JNIEnv *env, jobject self) { \
        return (*env)->NewStringUTF(env, name); }
#define NAMED_INT(cls, method, name) \
    JNIEXPORT jint JNICALL Java_com_elvotra_siju_##cls##_##method(JNIEnv *env, jobject self) { \
        return number_of(name); }

NAMED_STRING(SijuApplication, xxx, "xxx")
NAMED_STRING(MainActivity, miu8, "miu8")
NAMED_STRING(MainActivity, mpa5, "mpa5")
NAMED_STRING(MainActivity, actionHelp, "actionHelp")
NAMED_STRING(MainActivity, actionFirstTime, "actionFirstTime")
NAMED_STRING(MainActivity, nameKey, "nameKey")
NAMED_STRING(MainActivity, emailKey, "emailKey")
NAMED_STRING(MainActivity, actionEdit, "actionEdit")
NAMED_STRING(MainActivity, S_1state, "S_state")
NAMED_STRING(MainActivity, IB, "IB")
NAMED_STRING(MainActivity, E_1contentutf, "E_contentutf")
NAMED_STRING(MainActivity, J_1username, "J_username")
NAMED_STRING(MainActivity, J_1value, "J_value")
NAMED_STRING(MainActivity, actionDI, "actionDI")
NAMED_STRING(MainActivity, actionPCH, "actionPCH")
NAMED_INT(MainActivity, ConstMessageStatusRECIBED, "ConstMessageStatusRECIBED")
NAMED_STRING(SubscriptionActivity, getKey, "getKey")
NAMED_STRING(EditProfileActivity, ConstExtrasUPLOAD_1MODEL, "ConstExtrasUPLOAD_MODEL")
NAMED_INT(EditProfileActivity, ConstRequestCodePHOTO_1CHOOSE, "ConstRequestCodePHOTO_CHOOSE")
NAMED_INT(EditProfileActivity, ConstPermissionCodeLOCATION_1MY, "ConstPermissionCodeLOCATION_MY")
NAMED_STRING(AppSettings, prt, "prt")

JNIEXPORT jstring JNICALL Java_com_elvotra_siju_MainActivity_UrlServices(JNIEnv *env, jclass cls, jstring name) {
    return url_services(env, name);
}
JNIEXPORT jstring JNICALL Java_com_elvotra_siju_ServiceController_UrlServices(JNIEnv *env, jclass cls, jstring name) {
    return url_services(env, name);
}
JNIEXPORT jstring JNICALL Java_com_elvotra_siju_UserServices_UrlServices(JNIEnv *env, jclass cls, jstring name) {
    return url_services(env, name);
}

JNIEXPORT jstring JNICALL Java_com_elvotra_siju_MessageSendService_email_1cuenta(JNIEnv *env, jclass cls) {
    char host[256], address[300];
    property(env, "siju.mail.host", "localhost", host, sizeof host);
    snprintf(address, sizeof address, "email_cuenta@%s", host);
    return (*env)->NewStringUTF(env, address);
}

JNIEXPORT jobjectArray JNICALL Java_com_elvotra_siju_AppSettings_GetProperties(JNIEnv *env, jclass cls, jstring email) {
    char host[256], port[16];
    property(env, "siju.mail.host", "localhost", host, sizeof host);
    property(env, "siju.smtp.port", "25", port, sizeof port);
    jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, host));
    (*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, port));
    return result;
}
