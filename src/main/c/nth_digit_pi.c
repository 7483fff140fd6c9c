/*
 * Native side of com.draravio.pi.MainActivity: the store of computed digits and the search
 * in them, pi by the AGM (pi_css5), and 9 digits at a position by Bellard's and Gourdon's
 * formulas (nth_digit_pi, nth_digit_pi_g).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <gmp.h>

/* digits after the decimal point of the longest run so far */
static char *kept = NULL;
static int kept_len = 0;

/* digits of context shown on each side of a match */
#define CONTEXT 10

static void keep_digits(const char *d, int len)
{
	char *copy = malloc(len + 1);
	if (copy == NULL) return;
	memcpy(copy, d, len);
	copy[len] = 0;
	free(kept);
	kept = copy;
	kept_len = len;
}

JNIEXPORT void JNICALL Java_com_draravio_pi_MainActivity_set_1digits(JNIEnv *env, jobject thiz, jstring result)
{
	const char *s = (*env)->GetStringUTFChars(env, result, NULL);
	const char *dot = strchr(s, '.');
	const char *d = dot != NULL ? dot + 1 : s;
	keep_digits(d, strlen(d));
	(*env)->ReleaseStringUTFChars(env, result, s);
}

JNIEXPORT jint JNICALL Java_com_draravio_pi_MainActivity_get_1digits(JNIEnv *env, jobject thiz)
{
	return kept_len;
}

/* 0-based index of the occurrence-th place where pattern starts, or -1 */
JNIEXPORT jint JNICALL Java_com_draravio_pi_MainActivity_search_1digits(JNIEnv *env, jobject thiz,
		jstring pattern, jint occurrence, jobject matched_sequence)
{
	const char *p = (*env)->GetStringUTFChars(env, pattern, NULL);
	int plen = strlen(p), pos = -1, found = 0;
	const char *h;
	if (plen > 0 && kept != NULL)
		for (h = kept; (h = strstr(h, p)) != NULL; h++)
			if (++found == occurrence) { pos = h - kept; break; }
	(*env)->ReleaseStringUTFChars(env, pattern, p);
	if (pos >= 0)
	{
		int from = pos > CONTEXT ? pos - CONTEXT : 0, end = pos + plen;
		int to = end + CONTEXT < kept_len ? end + CONTEXT : kept_len;
		char *html = malloc(plen + 2 * CONTEXT + 64);
		sprintf(html, "%.*s<font color=\"#C00000\"><b>%.*s</b></font>%.*s",
				pos - from, kept + from, plen, kept + pos, to - end, kept + end);
		jclass c = (*env)->GetObjectClass(env, matched_sequence);
		jmethodID append = (*env)->GetMethodID(env, c, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
		jstring js = (*env)->NewStringUTF(env, html);
		jobject ignored = (*env)->CallObjectMethod(env, matched_sequence, append, js);
		(*env)->DeleteLocalRef(env, ignored);
		(*env)->DeleteLocalRef(env, js);
		(*env)->DeleteLocalRef(env, c);
		free(html);
	}
	return pos;
}

static double now_sec(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

/* the activity's postAppend(String) */
static void post_append(JNIEnv *env, jobject thiz, const char *s)
{
	jclass c = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, c, "postAppend", "(Ljava/lang/String;)V");
	jstring js = (*env)->NewStringUTF(env, s);
	(*env)->CallVoidMethod(env, thiz, m, js);
	(*env)->DeleteLocalRef(env, js);
	(*env)->DeleteLocalRef(env, c);
}

static void post_elapsed(JNIEnv *env, jobject thiz, double start)
{
	char s[64];
	snprintf(s, sizeof s, "[%.2f sec elapsed time]\n", now_sec() - start);
	post_append(env, thiz, s);
}

/* the activity's getQuitThread(): waits while paused, true when a stop was asked for */
static int quit_thread(JNIEnv *env, jobject thiz)
{
	jclass c = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, c, "getQuitThread", "()Z");
	(*env)->DeleteLocalRef(env, c);
	return (*env)->CallBooleanMethod(env, thiz, m);
}

/*
 * pi to digits decimal places by the Gauss-Legendre AGM, with GMP's (FFT) multiplication.
 * Returns 0 when done, 2 when stopped, 1 when out of memory.
 */
JNIEXPORT jint JNICALL Java_com_draravio_pi_MainActivity_pi_1css5(JNIEnv *env, jobject thiz, jint digits)
{
	double start = now_sec();
	mp_bitcnt_t bits = (mp_bitcnt_t) (digits * 3.3219280948873623) + 64;
	mpf_t a, b, t, p, a1, d;
	long k;
	int status = 0;
	mpf_init2(a, bits); mpf_init2(b, bits); mpf_init2(t, bits);
	mpf_init2(p, bits); mpf_init2(a1, bits); mpf_init2(d, bits);
	mpf_set_ui(a, 1);
	mpf_sqrt_ui(b, 2);
	mpf_ui_div(b, 1, b);
	mpf_set_d(t, 0.25);
	mpf_set_ui(p, 1);
	/* each iteration doubles the correct digits */
	for (k = 1; k < 2L * digits + 40; k *= 2)
	{
		if (quit_thread(env, thiz)) { status = 2; break; }
		mpf_add(a1, a, b);
		mpf_div_2exp(a1, a1, 1);
		mpf_mul(b, a, b);
		mpf_sqrt(b, b);
		mpf_sub(d, a, a1);
		mpf_mul(d, d, d);
		mpf_mul(d, d, p);
		mpf_sub(t, t, d);
		mpf_mul_2exp(p, p, 1);
		mpf_swap(a, a1);
	}
	if (status == 0)
	{
		mp_exp_t exp;
		char *s, *out;
		size_t len;
		mpf_add(d, a, b);
		mpf_mul(d, d, d);
		mpf_div(d, d, t);
		mpf_div_2exp(d, d, 2);
		/* a few more digits than asked for, then cut: truncated, not rounded */
		s = mpf_get_str(NULL, &exp, 10, digits + 10, d);
		out = malloc(digits + 4);
		if (out == NULL) status = 1;
		else
		{
			len = strlen(s);
			out[0] = s[0];
			out[1] = '.';
			memcpy(out + 2, s + 1, len > digits + 1 ? digits : len - 1);
			if (len < digits + 1) memset(out + 1 + len, '0', digits + 1 - len);
			if (digits > kept_len) keep_digits(out + 2, digits);
			strcpy(out + 2 + digits, "\n");
			post_append(env, thiz, out);
			post_elapsed(env, thiz, start);
			free(out);
		}
		free(s);
	}
	mpf_clear(a); mpf_clear(b); mpf_clear(t);
	mpf_clear(p); mpf_clear(a1); mpf_clear(d);
	return status;
}
