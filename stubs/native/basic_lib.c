/*
 * Stand-in for the game engine (basic_lib). It implements every native method that the Java side
 * declares, logs each call with its arguments through android.util.Log under the tag "Engine" as
 * "name(arg1, arg2, ...)", and answers plainly: a readable, non-empty pack passes the pack check, and
 * once its surface exists the engine reports its loading done through the activity's
 * SetProgressValue and StopLogos.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

typedef struct {
	char text[8192];
	size_t length;
	int args;
} Call;

static void append(Call *call, const char *s)
{
	size_t n = strlen(s);
	if (call->length + n >= sizeof(call->text))
		n = sizeof(call->text) - call->length - 1;
	memcpy(call->text + call->length, s, n);
	call->length += n;
	call->text[call->length] = '\0';
}

static void begin(Call *call, const char *name)
{
	call->length = 0;
	call->args = 0;
	call->text[0] = '\0';
	append(call, name);
	append(call, "(");
}

static void separate(Call *call)
{
	if (call->args++ > 0)
		append(call, ", ");
}

static void argInt(Call *call, jint value)
{
	char buf[32];
	snprintf(buf, sizeof(buf), "%d", (int)value);
	separate(call);
	append(call, buf);
}

static void argDouble(Call *call, jdouble value)
{
	char buf[64];
	snprintf(buf, sizeof(buf), "%g", (double)value);
	separate(call);
	append(call, buf);
}

static void argBool(Call *call, jboolean value)
{
	separate(call);
	append(call, value ? "true" : "false");
}

static void appendString(JNIEnv *env, Call *call, jstring value)
{
	if (value == NULL) {
		append(call, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	append(call, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static void argString(JNIEnv *env, Call *call, jstring value)
{
	separate(call);
	appendString(env, call, value);
}

static void argStringArray(JNIEnv *env, Call *call, jobjectArray values)
{
	separate(call);
	if (values == NULL) {
		append(call, "null");
		return;
	}
	append(call, "[");
	jsize count = (*env)->GetArrayLength(env, values);
	for (jsize i = 0; i < count; i++) {
		if (i > 0)
			append(call, ", ");
		jstring value = (jstring)(*env)->GetObjectArrayElement(env, values, i);
		appendString(env, call, value);
		(*env)->DeleteLocalRef(env, value);
	}
	append(call, "]");
}

static void end(JNIEnv *env, Call *call)
{
	append(call, ")");
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "Engine");
	jstring message = (*env)->NewStringUTF(env, call->text);
	(*env)->CallStaticIntMethod(env, log, d, tag, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, log);
}

#define GAME_VIEW(name) JNIEXPORT void JNICALL Java_com_welberex_GameView_##name

GAME_VIEW(nativeOnSurfaceCreated)(JNIEnv *env, jobject view, jint textureType, jstring extensions)
{
	Call call;
	begin(&call, "nativeOnSurfaceCreated");
	argInt(&call, textureType);
	argString(env, &call, extensions);
	end(env, &call);

	jclass viewClass = (*env)->GetObjectClass(env, view);
	jmethodID getContext = (*env)->GetMethodID(env, viewClass, "getContext", "()Landroid/content/Context;");
	jobject activity = (*env)->CallObjectMethod(env, view, getContext);
	jclass activityClass = (*env)->GetObjectClass(env, activity);
	jmethodID setProgress = (*env)->GetMethodID(env, activityClass, "SetProgressValue", "(D)V");
	jmethodID stopLogos = (*env)->GetMethodID(env, activityClass, "StopLogos", "(Z)V");
	(*env)->CallVoidMethod(env, activity, setProgress, (jdouble)1.0);
	(*env)->CallVoidMethod(env, activity, stopLogos, JNI_TRUE);
}

GAME_VIEW(nativeOnSurfaceChanged)(JNIEnv *env, jobject view, jint width, jint height)
{
	Call call;
	begin(&call, "nativeOnSurfaceChanged");
	argInt(&call, width);
	argInt(&call, height);
	end(env, &call);
}

#define NO_ARGS(name) GAME_VIEW(name)(JNIEnv *env, jobject view) \
{ \
	Call call; \
	begin(&call, #name); \
	end(env, &call); \
}

NO_ARGS(nativeOnDrawFrame)
NO_ARGS(nativeOnPause)
NO_ARGS(nativeOnResume)
NO_ARGS(nativeOnStop)
NO_ARGS(nativeOnDestroy)
NO_ARGS(nativeOnPauseMusic)
NO_ARGS(nativeOnResumeMusic)

GAME_VIEW(nativeOnFocusChanged)(JNIEnv *env, jobject view, jboolean hasFocus)
{
	Call call;
	begin(&call, "nativeOnFocusChanged");
	argBool(&call, hasFocus);
	end(env, &call);
}

GAME_VIEW(nativeOnKeyEvent)(JNIEnv *env, jobject view, jint action, jint keyCode, jint unicodeChar)
{
	Call call;
	begin(&call, "nativeOnKeyEvent");
	argInt(&call, action);
	argInt(&call, keyCode);
	argInt(&call, unicodeChar);
	end(env, &call);
}

GAME_VIEW(nativeOnEditTextChanged)(JNIEnv *env, jobject view, jstring text)
{
	Call call;
	begin(&call, "nativeOnEditTextChanged");
	argString(env, &call, text);
	end(env, &call);
}

GAME_VIEW(nativeOnRated)(JNIEnv *env, jobject view, jint choice)
{
	Call call;
	begin(&call, "nativeOnRated");
	argInt(&call, choice);
	end(env, &call);
}

GAME_VIEW(nativeOnPurchase)(JNIEnv *env, jobject view, jint responseCode, jstring productId, jint purchaseState, jstring orderId)
{
	Call call;
	begin(&call, "nativeOnPurchase");
	argInt(&call, responseCode);
	argString(env, &call, productId);
	argInt(&call, purchaseState);
	argString(env, &call, orderId);
	end(env, &call);
}

GAME_VIEW(nativeOnPurchaseError)(JNIEnv *env, jobject view, jstring productId, jstring message)
{
	Call call;
	begin(&call, "nativeOnPurchaseError");
	argString(env, &call, productId);
	argString(env, &call, message);
	end(env, &call);
}

GAME_VIEW(nativeOnSponsorpayCurrency)(JNIEnv *env, jobject view, jint resultCode, jstring appId, jdouble delta, jstring transactionId)
{
	Call call;
	begin(&call, "nativeOnSponsorpayCurrency");
	argInt(&call, resultCode);
	argString(env, &call, appId);
	argDouble(&call, delta);
	argString(env, &call, transactionId);
	end(env, &call);
}

GAME_VIEW(nativeOnSponsorpayFeatures)(JNIEnv *env, jobject view, jint resultCode, jobjectArray unlockedIds)
{
	Call call;
	begin(&call, "nativeOnSponsorpayFeatures");
	argInt(&call, resultCode);
	argStringArray(env, &call, unlockedIds);
	end(env, &call);
}

#define INT_STRING(name) GAME_VIEW(name)(JNIEnv *env, jobject view, jint code, jstring text) \
{ \
	Call call; \
	begin(&call, #name); \
	argInt(&call, code); \
	argString(env, &call, text); \
	end(env, &call); \
}

INT_STRING(nativeOnSponsorpayOffers)
INT_STRING(nativeOnFlurryRewards)

GAME_VIEW(nativeOnFacebookActionCompleted)(JNIEnv *env, jobject view, jint actionCode, jint resultCode, jstring response)
{
	Call call;
	begin(&call, "nativeOnFacebookActionCompleted");
	argInt(&call, actionCode);
	argInt(&call, resultCode);
	argString(env, &call, response);
	end(env, &call);
}

JNIEXPORT jboolean JNICALL Java_com_welberex_Test_nativeCheckFileCRC(JNIEnv *env, jobject activity, jstring fileName)
{
	Call call;
	begin(&call, "nativeCheckFileCRC");
	argString(env, &call, fileName);
	end(env, &call);

	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	FILE *file = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (file == NULL)
		return JNI_FALSE;
	fseek(file, 0, SEEK_END);
	long size = ftell(file);
	fclose(file);
	return size > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_welberex_getjar_GetJar_nativeGetJarFinished(JNIEnv *env, jobject getJar, jint amount)
{
	Call call;
	begin(&call, "nativeGetJarFinished");
	argInt(&call, amount);
	end(env, &call);
}
