/*
 * Native side of com.draravio.pi.MainActivity: the store of computed digits and the search
 * in them, pi by the AGM (pi_css5), and 9 digits at a position by Bellard's and Gourdon's
 * formulas (nth_digit_pi, nth_digit_pi_g).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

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
