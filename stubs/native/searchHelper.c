/*
 * Replaces the native contact search engine libsearchHelper of com.zennevio.ec4.util.SearchHelper.
 * Contacts are kept in memory; a search word matches a name by its pinyin (syllable initials, full syllables or any
 * mix, e.g. "zs", "zhangs", "zsan" for 张三; also the Chinese characters themselves), otherwise a phone entry by
 * substring. The pinyin of a Chinese character is taken from pinyin4j (net.sourceforge.pinyin4j.PinyinHelper).
 * Per hit SearchHelper.nameMatch/phoneMatch get the pinyin ("zhang/san") or phone string and the positions to
 * highlight in it; then searchResult gets the hit ids, names first.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	int id;
	jchar *py;      /* syllables separated by '/' */
	int nsyl;
	int *start, *len;
	jchar *hanzi;   /* the Chinese character of each syllable, 0 if none */
	jchar *phone;
	int phoneLen;
} Contact;

static Contact *contacts;
static int count, capacity;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void freeAll(void) {
	int i;
	for (i = 0; i < count; i++) {
		free(contacts[i].py);
		free(contacts[i].start);
		free(contacts[i].len);
		free(contacts[i].hanzi);
		free(contacts[i].phone);
	}
	free(contacts);
	contacts = NULL;
	count = capacity = 0;
}

static jchar lower(jchar c) {
	return c >= 'A' && c <= 'Z' ? c + 32 : c;
}

static int isAlnum(jchar c) {
	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
}

/* first reading of a Chinese character without its tone ("lu:3" -> "lv"), written to out; its length or 0 */
static int pinyinOf(JNIEnv *env, jchar c, jchar *out) {
	jclass cls = (*env)->FindClass(env, "net/sourceforge/pinyin4j/PinyinHelper");
	jmethodID m;
	jobjectArray arr;
	int n = 0;
	if (cls == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	m = (*env)->GetStaticMethodID(env, cls, "toHanyuPinyinStringArray", "(C)[Ljava/lang/String;");
	arr = (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, m, c);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	} else if (arr != NULL && (*env)->GetArrayLength(env, arr) > 0) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, arr, 0);
		const jchar *p = (*env)->GetStringChars(env, s, NULL);
		int i, l = (*env)->GetStringLength(env, s);
		for (i = 0; i < l && n < 8; i++) {
			if (p[i] >= 'a' && p[i] <= 'z') {
				out[n++] = p[i];
			} else if (p[i] == ':' && n > 0) {
				out[n - 1] = 'v';
			}
		}
		(*env)->ReleaseStringChars(env, s, p);
		(*env)->DeleteLocalRef(env, s);
	}
	if (arr != NULL) {
		(*env)->DeleteLocalRef(env, arr);
	}
	(*env)->DeleteLocalRef(env, cls);
	return n;
}

JNIEXPORT void JNICALL Java_com_zennevio_ec4_util_SearchHelper_initTree(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	freeAll();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zennevio_ec4_util_SearchHelper_resetTree(JNIEnv *env, jobject thiz) {
	Java_com_zennevio_ec4_util_SearchHelper_initTree(env, thiz);
}

JNIEXPORT void JNICALL Java_com_zennevio_ec4_util_SearchHelper_destroyTree(JNIEnv *env, jobject thiz) {
	Java_com_zennevio_ec4_util_SearchHelper_initTree(env, thiz);
}

JNIEXPORT void JNICALL Java_com_zennevio_ec4_util_SearchHelper_addContact(JNIEnv *env, jobject thiz,
		jstring name, jint localId, jstring phoneStr) {
	int nl = name ? (*env)->GetStringLength(env, name) : 0;
	const jchar *n = name ? (*env)->GetStringChars(env, name, NULL) : NULL;
	Contact c;
	int i, p = 0;
	memset(&c, 0, sizeof c);
	c.id = localId;
	c.py = malloc(sizeof(jchar) * (nl * 9 + 1));
	c.start = malloc(sizeof(int) * (nl + 1));
	c.len = malloc(sizeof(int) * (nl + 1));
	c.hanzi = malloc(sizeof(jchar) * (nl + 1));
	for (i = 0; i < nl; i++) {
		jchar ch = n[i];
		int l = 0, ascii = isAlnum(ch);
		if (ch < 128 && !ascii) {
			continue;   /* spaces and punctuation */
		}
		if (c.nsyl > 0) {
			c.py[p++] = '/';
		}
		c.start[c.nsyl] = p;
		c.hanzi[c.nsyl] = 0;
		if (ascii) {    /* a run of letters and digits is one syllable */
			while (i < nl && isAlnum(n[i])) {
				c.py[p + l++] = lower(n[i++]);
			}
			i--;
		} else {
			l = pinyinOf(env, ch, c.py + p);
			c.hanzi[c.nsyl] = ch;
			if (l == 0) {
				c.py[p] = ch;
				l = 1;
			}
		}
		c.len[c.nsyl++] = l;
		p += l;
	}
	c.py[p] = 0;
	if (n) {
		(*env)->ReleaseStringChars(env, name, n);
	}
	c.phoneLen = phoneStr ? (*env)->GetStringLength(env, phoneStr) : 0;
	c.phone = malloc(sizeof(jchar) * (c.phoneLen + 1));
	if (phoneStr) {
		(*env)->GetStringRegion(env, phoneStr, 0, c.phoneLen, c.phone);
	}
	for (i = 0; i < c.phoneLen; i++) {
		c.phone[i] = lower(c.phone[i]);
	}
	pthread_mutex_lock(&lock);
	if (count == capacity) {
		capacity = capacity ? capacity * 2 : 64;
		contacts = realloc(contacts, sizeof(Contact) * capacity);
	}
	contacts[count++] = c;
	pthread_mutex_unlock(&lock);
}

/* matches w against syllables s, s+1, ...: each takes a prefix of its syllable (or its Chinese character) */
static int matchFrom(Contact *c, const jchar *w, int wl, int s, int *pos, int *np) {
	int k, j, save = *np;
	if (wl == 0) {
		return 1;
	}
	if (s >= c->nsyl) {
		return 0;
	}
	if (c->hanzi[s] && w[0] == c->hanzi[s]) {
		for (j = 0; j < c->len[s]; j++) {
			pos[(*np)++] = c->start[s] + j;
		}
		if (matchFrom(c, w + 1, wl - 1, s + 1, pos, np)) {
			return 1;
		}
		*np = save;
	}
	for (k = c->len[s] < wl ? c->len[s] : wl; k >= 1; k--) {
		if (memcmp(c->py + c->start[s], w, sizeof(jchar) * k) == 0) {
			for (j = 0; j < k; j++) {
				pos[(*np)++] = c->start[s] + j;
			}
			if (matchFrom(c, w + k, wl - k, s + 1, pos, np)) {
				return 1;
			}
			*np = save;
		}
	}
	return 0;
}

static jintArray toArray(JNIEnv *env, const jint *v, int n) {
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, v);
	return a;
}

static void callMatch(JNIEnv *env, jobject thiz, jmethodID m, int id, const jchar *str, int len, const int *pos, int np) {
	jint *chars = malloc(sizeof(jint) * (len + 1));
	jintArray a, b;
	int i;
	for (i = 0; i < len; i++) {
		chars[i] = str[i];
	}
	a = toArray(env, chars, len);
	b = toArray(env, (const jint *) pos, np);
	(*env)->CallVoidMethod(env, thiz, m, id, a, b);
	(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, b);
	free(chars);
}

JNIEXPORT void JNICALL Java_com_zennevio_ec4_util_SearchHelper_searchContact(JNIEnv *env, jobject thiz, jstring word) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID nameMatch = (*env)->GetMethodID(env, cls, "nameMatch", "(I[I[I)V");
	jmethodID phoneMatch = (*env)->GetMethodID(env, cls, "phoneMatch", "(I[I[I)V");
	jmethodID searchResult = (*env)->GetMethodID(env, cls, "searchResult", "([I[I)V");
	int wl = word ? (*env)->GetStringLength(env, word) : 0;
	jchar *w = malloc(sizeof(jchar) * (wl + 1));
	jint *nameHits, *phoneHits;
	int *pos, i, s, j, nn = 0, pn = 0, np;
	jintArray a, b;
	if (word) {
		(*env)->GetStringRegion(env, word, 0, wl, w);
	}
	for (i = 0; i < wl; i++) {
		w[i] = lower(w[i]);
	}
	pthread_mutex_lock(&lock);
	nameHits = malloc(sizeof(jint) * (count + 1));
	phoneHits = malloc(sizeof(jint) * (count + 1));
	for (i = 0; i < count; i++) {
		Contact *c = &contacts[i];
		int plen = c->nsyl ? c->start[c->nsyl - 1] + c->len[c->nsyl - 1] : 0;
		pos = malloc(sizeof(int) * (plen + wl + 1));
		for (s = 0, np = 0; s < c->nsyl; s++) {
			if (matchFrom(c, w, wl, s, pos, &np)) {
				break;
			}
		}
		if (s < c->nsyl) {
			callMatch(env, thiz, nameMatch, c->id, c->py, plen, pos, np);
			nameHits[nn++] = c->id;
		} else {
			for (j = 0; j + wl <= c->phoneLen; j++) {
				if (memcmp(c->phone + j, w, sizeof(jchar) * wl) == 0) {
					break;
				}
			}
			if (wl > 0 && j + wl <= c->phoneLen) {
				int *ppos = malloc(sizeof(int) * wl);
				for (s = 0; s < wl; s++) {
					ppos[s] = j + s;
				}
				callMatch(env, thiz, phoneMatch, c->id, c->phone, c->phoneLen, ppos, wl);
				free(ppos);
				phoneHits[pn++] = c->id;
			}
		}
		free(pos);
	}
	pthread_mutex_unlock(&lock);
	a = toArray(env, nameHits, nn);
	b = toArray(env, phoneHits, pn);
	(*env)->CallVoidMethod(env, thiz, searchResult, a, b);
	free(nameHits);
	free(phoneHits);
	free(w);
}
