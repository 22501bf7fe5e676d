/*
 * A plain stand-in for the iFinD native library (libiFinDJava) and its data service, which cannot be
 * had here; written from JDIBridge's calls alone. Any non-empty user name and password log in. Data
 * calls answer from a data file of tab-separated lines KEY, FIELD, VALUE (a JSON literal), read from
 * $IFIND_DATA, else stubs/ifind/data.txt. Monday to Friday are the trading days of every market.
 * Asynchronous answers and pushed quotes come from one thread that calls JDIBridge back.
 */
#define _GNU_SOURCE
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "Ths_JDIBridge.h"

struct job {
	int handle, push;
	long due;
	char *keys, *fields, *answer;
	const char *errmsg;
	struct job *next;
};

static pthread_mutex_t m_lock = PTHREAD_MUTEX_INITIALIZER;
static int m_login, m_lang, m_count, m_handle, m_nrows;
static char m_rows[1000][3][256];
static JavaVM *m_vm;
static jclass m_cls;
static struct job *m_jobs;
static const char *m_messages[2][5] = {
	{"成功", "未登录", "用户名或密码为空", "参数无效", "未知错误"},
	{"success", "not logged in", "username or password empty", "invalid parameter", "unknown error"}};

static const char *message(int code)
{
	return m_messages[m_lang][code <= 0 && code >= -3 ? -code : 4];
}

static char *str(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;
	if (!s)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static long now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* The whole answer of a call: its error code, that code's message and, on success, its tables. */
static char *text(int code, const char *tables)
{
	char *out;
	asprintf(&out, "{\"errorcode\":%d,\"errmsg\":\"%s\",\"tables\":%s}", code, message(code), code ? "[]" : tables);
	return out;
}

static jstring reply(JNIEnv *env, int code, const char *tables)
{
	char *out = text(code, tables);
	jstring ret = (*env)->NewStringUTF(env, out);
	free(out);
	return ret;
}

static void load(void)
{
	const char *path = getenv("IFIND_DATA");
	FILE *f = fopen(path ? path : "stubs/ifind/data.txt", "r");
	char line[800];
	m_nrows = 0;
	while (f && m_nrows < 1000 && fgets(line, sizeof line, f))
		if (sscanf(line, "%255[^\t]\t%255[^\t]\t%255[^\r\n]", m_rows[m_nrows][0], m_rows[m_nrows][1], m_rows[m_nrows][2]) == 3)
			m_nrows++;
	if (f)
		fclose(f);
}

static int same(int row, const char *key, const char *field)
{
	return !strcmp(m_rows[row][0], key) && !strcmp(m_rows[row][1], field);
}

/* Writes "field":[…], the values of the rows with that key and field in file order; n counts them. */
static void values(FILE *f, const char *sep, const char *key, const char *field, int *n)
{
	int i;
	fprintf(f, "%s\"%s\":[", sep, field);
	for (i = 0, sep = ""; i < m_nrows; i++)
		if (same(i, key, field)) {
			fprintf(f, "%s%s", sep, m_rows[i][2]);
			sep = ",";
			(*n)++;
		}
	fputc(']', f);
}

/* A data call's answer: a table a key (split at ','), with the fields given (split at ';'), else every
   field that the data file holds for the key. Called under m_lock. */
static char *answer(const char *keys, const char *fields, int *n)
{
	char *tables, *ks, *k, *fs, *field, *save, *save2, *out;
	const char *sep = "", *sep2;
	size_t len;
	int i, j;
	FILE *f;
	if (!m_login)
		return text(-1, NULL);
	load();
	f = open_memstream(&tables, &len);
	fputc('[', f);
	ks = strdup(keys ? keys : "");
	for (k = strtok_r(ks, ",", &save); k; k = strtok_r(NULL, ",", &save), sep = ",") {
		fprintf(f, "%s{\"thscode\":\"%s\",\"table\":{", sep, k);
		sep2 = "";
		if (fields && *fields) {
			fs = strdup(fields);
			for (field = strtok_r(fs, ";", &save2); field; field = strtok_r(NULL, ";", &save2), sep2 = ",")
				values(f, sep2, k, field, n);
			free(fs);
		} else
			for (i = 0; i < m_nrows; i++) {
				for (j = 0; j < i && !same(j, k, m_rows[i][1]); j++)
					;
				if (j == i && !strcmp(m_rows[i][0], k)) {
					values(f, sep2, k, m_rows[i][1], n);
					sep2 = ",";
				}
			}
		fputs("}}", f);
	}
	fputc(']', f);
	fclose(f);
	out = text(0, tables);
	free(tables);
	free(ks);
	return out;
}

/* The thread: calls InternalCallBack once for each asynchronous answer that is due, and
   InternalCallBackPush every 200 ms for each subscription, outside the lock. */
static void *run(void *unused)
{
	JNIEnv *env;
	jmethodID methods[2];
	jstring result, errmsg;
	struct job *j, **p, *c, *due;
	int n;
	(*m_vm)->AttachCurrentThreadAsDaemon(m_vm, (void **)&env, NULL);
	methods[0] = (*env)->GetStaticMethodID(env, m_cls, "InternalCallBack", "(ILjava/lang/String;Ljava/lang/String;)V");
	methods[1] = (*env)->GetStaticMethodID(env, m_cls, "InternalCallBackPush", "(ILjava/lang/String;Ljava/lang/String;)V");
	for (;;) {
		usleep(10000);
		due = NULL;
		pthread_mutex_lock(&m_lock);
		for (p = &m_jobs; (j = *p);) {
			if (j->due > now()) {
				p = &j->next;
				continue;
			}
			if (j->push) {
				c = calloc(1, sizeof *c);
				c->handle = j->handle;
				c->push = 1;
				c->answer = answer(j->keys, j->fields, &n);
				j->due += 200;
				p = &j->next;
			} else {
				c = j;
				*p = j->next;
			}
			c->errmsg = message(c->push && !m_login ? -1 : 0);
			c->next = due;
			due = c;
		}
		pthread_mutex_unlock(&m_lock);
		while ((j = due)) {
			result = (*env)->NewStringUTF(env, j->answer);
			errmsg = (*env)->NewStringUTF(env, j->errmsg);
			(*env)->CallStaticVoidMethod(env, m_cls, methods[j->push], j->handle, result, errmsg);
			(*env)->ExceptionDescribe(env);
			(*env)->DeleteLocalRef(env, result);
			(*env)->DeleteLocalRef(env, errmsg);
			due = j->next;
			free(j->keys);
			free(j->fields);
			free(j->answer);
			free(j);
		}
	}
	return unused;
}

/* Queues a callback, starting the thread on first need; returns its new handle. Called under m_lock. */
static int later(JNIEnv *env, jclass cls, int push, char *keys, char *fields, char *answer)
{
	struct job *j = calloc(1, sizeof *j);
	pthread_t thread;
	j->handle = ++m_handle;
	j->push = push;
	j->due = now() + (push ? 200 : 100);
	j->keys = keys;
	j->fields = fields;
	j->answer = answer;
	j->next = m_jobs;
	m_jobs = j;
	if (!m_cls) {
		(*env)->GetJavaVM(env, &m_vm);
		m_cls = (*env)->NewGlobalRef(env, cls);
		pthread_create(&thread, NULL, run, NULL);
		pthread_detach(thread);
	}
	return j->handle;
}

/* Every data call: the answer, or with userdata a handle ("" logged out) and the answer later. */
static jstring data(JNIEnv *env, jclass cls, jstring keys, jstring fields, jstring userdata)
{
	char *k = str(env, keys), *f = str(env, fields), *out, handle[16] = "";
	int n = 0;
	jstring ret;
	pthread_mutex_lock(&m_lock);
	out = answer(k, f, &n);
	m_count += n;
	if (userdata && m_login)
		snprintf(handle, sizeof handle, "%d", later(env, cls, 0, NULL, NULL, strdup(out)));
	ret = (*env)->NewStringUTF(env, userdata ? handle : out);
	pthread_mutex_unlock(&m_lock);
	free(k);
	free(f);
	free(out);
	return ret;
}

/* KEYS and FIELDS name the call's code and indicators arguments (FIELDS NULL where it has none). */
#define DATA(NAME, KEYS, FIELDS, ...) \
	JNIEXPORT jstring JNICALL Java_Ths_JDIBridge_THS_1##NAME(JNIEnv *env, jclass cls, __VA_ARGS__, jstring userdata) \
	{ return data(env, cls, KEYS, FIELDS, userdata); }

DATA(BasicData, a, b, jstring a, jstring b, jstring c)
DATA(HistoryQuotes, a, b, jstring a, jstring b, jstring c, jstring d, jstring e)
DATA(DateSequence, a, b, jstring a, jstring b, jstring c, jstring d, jstring e)
DATA(DataPool, a, NULL, jstring a, jstring b, jstring c)
DATA(DR, a, b, jstring a, jstring b, jstring c)
DATA(HighFrequenceSequence, a, b, jstring a, jstring b, jstring c, jstring d, jstring e)
DATA(RealtimeQuotes, a, b, jstring a, jstring b, jstring c)
DATA(EDBDataQuery, a, b, jstring a, jstring b, jstring c)
DATA(EDBData, a, NULL, jstring a, jstring b, jstring c, jstring d)
DATA(iResearch, a, NULL, jstring a, jstring b, jstring c)
DATA(iEvent, a, NULL, jstring a, jstring b, jstring c)
DATA(iTranslate, a, NULL, jstring a, jstring b, jstring c)
DATA(iwencai, a, NULL, jstring a, jstring b)
DATA(WCQuery, a, NULL, jstring a, jstring b)
DATA(Snapshot, a, b, jstring a, jstring b, jstring c, jstring d, jstring e)
DATA(DateSerial, a, b, jstring a, jstring b, jstring c, jstring d, jstring e, jstring f)
DATA(Special_1ShapePredict, b, a, jstring a, jstring b, jstring c, jstring d)
DATA(Special_1StockLink, b, a, jstring a, jstring b)
DATA(Special, a, b, jstring a, jstring b, jstring c)
DATA(toTHSCODE, a, NULL, jstring a, jstring b)
DATA(realTimeValuation, a, b, jstring a, jstring b, jstring c)
DATA(finalValuation, a, b, jstring a, jstring b, jstring c)
DATA(ReportQuery, a, b, jstring a, jstring b, jstring c)
DATA(FEB, a, NULL, jstring a, jstring b)

JNIEXPORT jint JNICALL Java_Ths_JDIBridge_THS_1iFinDLogin(JNIEnv *env, jclass cls, jstring username, jstring password)
{
	if (!username || !password || !(*env)->GetStringLength(env, username) || !(*env)->GetStringLength(env, password))
		return -2;
	pthread_mutex_lock(&m_lock);
	m_login = 1;
	m_count = 0;
	pthread_mutex_unlock(&m_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_Ths_JDIBridge_THS_1iFinDLogout(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&m_lock);
	m_login = 0;
	pthread_mutex_unlock(&m_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_Ths_JDIBridge_THS_1SetLanguage(JNIEnv *env, jclass cls, jint language)
{
	if (language != 0 && language != 1)
		return -3;
	m_lang = language;
	return 0;
}

JNIEXPORT jstring JNICALL Java_Ths_JDIBridge_THS_1GetErrorInfo(JNIEnv *env, jclass cls, jint errorcode)
{
	return (*env)->NewStringUTF(env, message(errorcode));
}

JNIEXPORT jstring JNICALL Java_Ths_JDIBridge_THS_1DataStatistics(JNIEnv *env, jclass cls)
{
	char tables[32];
	snprintf(tables, sizeof tables, "{\"count\":%d}", m_count);
	return reply(env, m_login ? 0 : -1, tables);
}

JNIEXPORT jint JNICALL Java_Ths_JDIBridge_THS_1NativeQuotesPushing(JNIEnv *env, jclass cls, jstring codes, jstring indicators, jstring indiparams)
{
	int handle = 0;
	pthread_mutex_lock(&m_lock);
	if (m_login)
		handle = later(env, cls, 1, str(env, codes), str(env, indicators), NULL);
	pthread_mutex_unlock(&m_lock);
	return handle;
}

JNIEXPORT jint JNICALL Java_Ths_JDIBridge_THS_1NativeUnQuotesPushing(JNIEnv *env, jclass cls, jint handle, jstring indicators, jstring indiparams)
{
	struct job *j, **p;
	pthread_mutex_lock(&m_lock);
	for (p = &m_jobs; (j = *p); p = &j->next)
		if (j->push && j->handle == handle) {
			*p = j->next;
			free(j->keys);
			free(j->fields);
			free(j);
			break;
		}
	pthread_mutex_unlock(&m_lock);
	return 0;
}

/* Dates are YYYY-MM-DD; a day is counted from 1970-01-01, a Thursday. */
static int day(const char *s, long *d)
{
	struct tm tm = {0};
	const char *end = s ? strptime(s, "%Y-%m-%d", &tm) : NULL;
	if (!end || *end)
		return 0;
	*d = timegm(&tm) / 86400;
	return 1;
}

static int trading(long d)
{
	long weekday = (d % 7 + 7) % 7;
	return weekday != 2 && weekday != 3;
}

static const char *date(long d, char s[16])
{
	time_t t = d * 86400;
	struct tm tm;
	strftime(s, 16, "%Y-%m-%d", gmtime_r(&t, &tm));
	return s;
}

/* THS_DateQuery: the trading days of period "BEGIN,END", both included. */
static jstring query(JNIEnv *env, jstring period)
{
	char *begin = str(env, period), *end = begin ? strchr(begin, ',') : NULL, *tables = NULL, s[16];
	const char *sep = "";
	long from, to;
	int code = m_login ? 0 : -1;
	size_t len;
	FILE *f;
	jstring ret;
	if (end)
		*end++ = 0;
	if (!code && !(end && day(begin, &from) && day(end, &to)))
		code = -3;
	if (!code) {
		f = open_memstream(&tables, &len);
		fputs("{\"time\":[", f);
		for (; from <= to; from++)
			if (trading(from)) {
				fprintf(f, "%s\"%s\"", sep, date(from, s));
				sep = ",";
			}
		fputs("]}", f);
		fclose(f);
	}
	ret = reply(env, code, tables);
	free(tables);
	free(begin);
	return ret;
}

/* THS_DateOffset: the day "offset:N" trading days after start (before it for negative N). */
static jstring offset(JNIEnv *env, jstring start, jstring extparams)
{
	char *s = str(env, start), *e = str(env, extparams), tables[40], buf[16];
	long d;
	int n, step, code = m_login ? 0 : -1;
	if (!code && !(day(s, &d) && e && sscanf(e, "offset:%d", &n) == 1))
		code = -3;
	if (!code) {
		for (step = n < 0 ? -1 : 1; n; n -= step)
			do
				d += step;
			while (!trading(d));
		snprintf(tables, sizeof tables, "{\"time\":[\"%s\"]}", date(d, buf));
	}
	free(s);
	free(e);
	return reply(env, code, tables);
}

JNIEXPORT jstring JNICALL Java_Ths_JDIBridge_THS_1DateQuery(JNIEnv *env, jclass cls, jstring market, jstring datefunc, jstring period, jstring extparams)
{
	return query(env, period);
}

JNIEXPORT jstring JNICALL Java_Ths_JDIBridge_THS_1Date_1Query(JNIEnv *env, jclass cls, jstring market, jstring datefunc, jstring period, jstring extparams)
{
	return query(env, period);
}

JNIEXPORT jstring JNICALL Java_Ths_JDIBridge_THS_1DateOffset(JNIEnv *env, jclass cls, jstring market, jstring startdate, jstring extparams)
{
	return offset(env, startdate, extparams);
}

JNIEXPORT jstring JNICALL Java_Ths_JDIBridge_THS_1Date_1Offset(JNIEnv *env, jclass cls, jstring market, jstring startdate, jstring extparams)
{
	return offset(env, startdate, extparams);
}

/* THS_DateCount: how many trading days from start to end, both included. */
JNIEXPORT jstring JNICALL Java_Ths_JDIBridge_THS_1DateCount(JNIEnv *env, jclass cls, jstring market, jstring startdate, jstring enddate, jstring extparams)
{
	char *s = str(env, startdate), *e = str(env, enddate), tables[32];
	long from, to, n = 0;
	int code = m_login ? 0 : -1;
	if (!code && !(day(s, &from) && day(e, &to)))
		code = -3;
	for (; !code && from <= to; from++)
		n += trading(from);
	snprintf(tables, sizeof tables, "{\"count\":%ld}", n);
	free(s);
	free(e);
	return reply(env, code, tables);
}
