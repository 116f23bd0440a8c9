/*
 * Stand-in for libzeroogpu, the native GPU renderer behind com.prirotix.lib.gpu.Graphix.
 * It renders nothing. It keeps what the Java side sets (surface, frame size, parameters, output
 * sizes), writes one line per command or instruction to its log, fills dumped frames with a
 * plain pattern that changes from frame to frame, and calls Graphix back with snapshot and
 * capture frames as the renderer would.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RGBA 1101988131.0
#define NV12 298778655.0
#define PARAMS 64

typedef struct {
	char name[64];
	double value;
} Param;

typedef struct {
	int surface;
	int textures;
	int width, height;
	long frame;
	int size[2][2]; /* snapshot, capture: width, height */
	Param params[PARAMS];
	int count;
} Gpu;

typedef struct {
	Gpu *gpu;
	char command[64];
	char text[4096];
	size_t len;
	char name[64]; /* "Parameter": its name, then its value */
	double value;
} Instr;

static FILE *logfile = NULL;

static void Log(const char *format, ...) {
	va_list args;
	if (logfile == NULL) return;
	va_start(args, format);
	vfprintf(logfile, format, args);
	va_end(args);
	fflush(logfile);
}

static void Append(Instr *in, const char *format, ...) {
	va_list args;
	int n;
	if (in->len >= sizeof(in->text) - 1) return;
	va_start(args, format);
	n = vsnprintf(in->text + in->len, sizeof(in->text) - in->len, format, args);
	va_end(args);
	if (n > 0) in->len += n;
	if (in->len >= sizeof(in->text)) in->len = sizeof(in->text) - 1;
}

static double Get(Gpu *g, const char *name, double none) {
	for (int i = 0; i < g->count; ++i)
		if (strcmp(g->params[i].name, name) == 0) return g->params[i].value;
	return none;
}

static void Set(Gpu *g, const char *name, double value) {
	int i = 0;
	while (i < g->count && strcmp(g->params[i].name, name) != 0) ++i;
	if (i == PARAMS) return;
	if (i == g->count) {
		snprintf(g->params[i].name, sizeof(g->params[i].name), "%s", name);
		g->count++;
	}
	g->params[i].value = value;
}

/* Calls Graphix.Callback(gpu, what, who); who packs height << 48, width << 32 and the format. */
static void Callback(JNIEnv *env, jobject thiz, Gpu *g, const char *what, int output, double format) {
	int w = g->size[output][0] > 0 ? g->size[output][0] : g->width;
	int h = g->size[output][1] > 0 ? g->size[output][1] : g->height;
	jlong who = ((jlong) h << 48) | ((jlong) w << 32) | (jlong) (uint32_t) (int64_t) format;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "Callback", "(JLjava/lang/String;J)V");
	if (method == NULL) return;
	Log("Callback %s %dx%d %.0f\n", what, w, h, format);
	(*env)->CallVoidMethod(env, thiz, method, (jlong) (intptr_t) g, (*env)->NewStringUTF(env, what), who);
}

JNIEXPORT jboolean JNICALL Java_com_prirotix_lib_gpu_Graphix_LogFile(JNIEnv *env, jobject thiz, jstring path) {
	char name[4096];
	const char *p;
	if (logfile != NULL) fclose(logfile);
	logfile = NULL;
	if (path == NULL) return JNI_TRUE;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	/* a folder gets a log file inside it */
	snprintf(name, sizeof(name), "%s%s", p, (*p && p[strlen(p) - 1] == '/') ? "zeroogpu.log" : "");
	(*env)->ReleaseStringUTFChars(env, path, p);
	logfile = fopen(name, "a");
	return logfile != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_prirotix_lib_gpu_Graphix_Create(JNIEnv *env, jobject thiz, jstring name, jlong version) {
	Gpu *g = calloc(1, sizeof(Gpu));
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	g->width = 640;
	g->height = 480;
	Log("Create %s %lld\n", n, (long long) version);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return (jlong) (intptr_t) g;
}

JNIEXPORT jint JNICALL Java_com_prirotix_lib_gpu_Graphix_InitSurface(JNIEnv *env, jobject thiz, jlong gpu, jobject surface, jint reserved) {
	Gpu *g = (Gpu *) (intptr_t) gpu;
	g->surface = (surface != NULL);
	Log("InitSurface %s\n", g->surface ? "surface" : "null");
	return g->surface ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_prirotix_lib_gpu_Graphix_Call(JNIEnv *env, jobject thiz, jlong gpu, jstring command, jbyteArray bytes, jdoubleArray numbers, jstring string) {
	Gpu *g = (Gpu *) (intptr_t) gpu;
	const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
	const char *opt = (string == NULL) ? NULL : (*env)->GetStringUTFChars(env, string, NULL);
	jsize n = (numbers == NULL) ? 0 : (*env)->GetArrayLength(env, numbers);
	jsize size = (bytes == NULL) ? 0 : (*env)->GetArrayLength(env, bytes);
	double v[3] = {0, 0, 0};
	int result = 0;
	char line[512];
	size_t len;

	if (n > 0) (*env)->GetDoubleArrayRegion(env, numbers, 0, n < 3 ? n : 3, v);
	len = snprintf(line, sizeof(line), "Call %s", cmd);
	for (int i = 0; i < n && i < 3; ++i) len += snprintf(line + len, sizeof(line) - len, "%s%.10g", i ? "," : " [", v[i]);
	if (n > 0) len += snprintf(line + len, sizeof(line) - len, "]");
	if (bytes != NULL) len += snprintf(line + len, sizeof(line) - len, " bytes=%d", (int) size);
	if (opt != NULL) snprintf(line + len, sizeof(line) - len, " \"%s\"", opt);
	Log("%s\n", line);

	if (strcmp(cmd, "Active") == 0) {
		result = g->surface ? 0 : -1;
	}
	else if (strcmp(cmd, "~Surface") == 0) {
		g->surface = 0;
	}
	else if (strcmp(cmd, "Texture") == 0) {
		g->width = (int) v[0];
		g->height = (int) v[1];
		result = g->textures++;
	}
	else if (strcmp(cmd, "Parameter") == 0 && opt != NULL) {
		Set(g, opt, v[0]);
	}
	else if (strcmp(cmd, "Resize") == 0 && opt != NULL) {
		int output = (strcmp(opt, "capture") == 0) ? 1 : 0;
		g->size[output][0] = (int) v[0];
		g->size[output][1] = (int) v[1];
	}
	else if (strcmp(cmd, "Push#") == 0) {
		double snapshot = Get(g, "snapshot", 0);
		g->frame++;
		if (snapshot != 0) {
			Callback(env, thiz, g, "^Snapshot", 0, Get(g, "image format", RGBA));
			if (snapshot == 1) Set(g, "snapshot", 0);
		}
		if (!(*env)->ExceptionCheck(env) && Get(g, "capture", 0) == -1)
			Callback(env, thiz, g, "^Capture", 1, Get(g, "video format", NV12));
	}
	else if (strcmp(cmd, "Dump") == 0 && bytes != NULL) {
		jbyte *data = (*env)->GetPrimitiveArrayCritical(env, bytes, NULL);
		for (jsize i = 0; i < size; ++i) data[i] = (jbyte) (i / 64 + g->frame * 8);
		(*env)->ReleasePrimitiveArrayCritical(env, bytes, data, 0);
		result = size;
	}
	else if (strcmp(cmd, ".Texture[]") == 0) {
		result = size;
	}

	if (opt != NULL) (*env)->ReleaseStringUTFChars(env, string, opt);
	(*env)->ReleaseStringUTFChars(env, command, cmd);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_prirotix_lib_gpu_Graphix_Instruction(JNIEnv *env, jobject thiz, jlong gpu, jstring command) {
	Instr *in = calloc(1, sizeof(Instr));
	const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
	in->gpu = (Gpu *) (intptr_t) gpu;
	snprintf(in->command, sizeof(in->command), "%s", cmd);
	(*env)->ReleaseStringUTFChars(env, command, cmd);
	return (jlong) (intptr_t) in;
}

JNIEXPORT jint JNICALL Java_com_prirotix_lib_gpu_Graphix_PassString(JNIEnv *env, jobject thiz, jlong instruction, jstring value) {
	Instr *in = (Instr *) (intptr_t) instruction;
	const char *s;
	if (value == NULL) {
		Append(in, " null");
		return 0;
	}
	s = (*env)->GetStringUTFChars(env, value, NULL);
	Append(in, " \"%s\"", s);
	if (in->name[0] == 0) snprintf(in->name, sizeof(in->name), "%s", s);
	(*env)->ReleaseStringUTFChars(env, value, s);
	return 0;
}

/* Appends a passed array, kind 'I' (ints), 'F' (floats) or 'D' (doubles), or null. */
static void List(Instr *in, const void *v, jsize n, char kind) {
	Append(in, v == NULL ? " null" : " [");
	for (jsize i = 0; i < n; ++i) {
		const char *comma = i ? "," : "";
		if (kind == 'I') Append(in, "%s%d", comma, (int) ((const jint *) v)[i]);
		else if (kind == 'F') Append(in, "%s%g", comma, ((const jfloat *) v)[i]);
		else Append(in, "%s%.10g", comma, ((const jdouble *) v)[i]);
	}
	if (v != NULL) Append(in, "]");
}

JNIEXPORT jint JNICALL Java_com_prirotix_lib_gpu_Graphix_PassIntegers(JNIEnv *env, jobject thiz, jlong instruction, jintArray values) {
	jint *v = (values == NULL) ? NULL : (*env)->GetIntArrayElements(env, values, NULL);
	List((Instr *) (intptr_t) instruction, v, v == NULL ? 0 : (*env)->GetArrayLength(env, values), 'I');
	if (v != NULL) (*env)->ReleaseIntArrayElements(env, values, v, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prirotix_lib_gpu_Graphix_PassFloats(JNIEnv *env, jobject thiz, jlong instruction, jfloatArray values) {
	jfloat *v = (values == NULL) ? NULL : (*env)->GetFloatArrayElements(env, values, NULL);
	List((Instr *) (intptr_t) instruction, v, v == NULL ? 0 : (*env)->GetArrayLength(env, values), 'F');
	if (v != NULL) (*env)->ReleaseFloatArrayElements(env, values, v, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prirotix_lib_gpu_Graphix_PassDoubles(JNIEnv *env, jobject thiz, jlong instruction, jdoubleArray values) {
	Instr *in = (Instr *) (intptr_t) instruction;
	jsize n = (values == NULL) ? 0 : (*env)->GetArrayLength(env, values);
	jdouble *v = (values == NULL) ? NULL : (*env)->GetDoubleArrayElements(env, values, NULL);
	List(in, v, n, 'D');
	if (n > 0) in->value = v[0];
	if (v != NULL) (*env)->ReleaseDoubleArrayElements(env, values, v, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_prirotix_lib_gpu_Graphix_EndOfInstruction(JNIEnv *env, jobject thiz, jlong instruction) {
	Instr *in = (Instr *) (intptr_t) instruction;
	Log("%s%s\n", in->command, in->text);
	if (strcmp(in->command, "Parameter") == 0 && in->name[0] != 0) Set(in->gpu, in->name, in->value);
	free(in);
	return 0;
}
