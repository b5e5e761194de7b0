/*
 * Stand-in for signver.dll, the maker's native library behind br.gov.obletor.icp.jni.SignVerify,
 * which signs with certificates of the Windows certificate store. It can't be had, so this small
 * replacement over OpenSSL's libcrypto does the same work with a store on disk: store NAME is the
 * folder $SIGNVER_STORES/NAME (default $HOME/.signver/NAME), and each *.pem file in it holds one
 * certificate and its private key. Only the natives that SignVerify calls are here.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <openssl/cms.h>
#include <openssl/pem.h>
#include <openssl/x509.h>

#define MAX_LISTS 64

typedef struct {
	int count;
	X509 **certs;
	EVP_PKEY **keys;
} CertList;

static CertList *lists[MAX_LISTS];

static int pem_file(const struct dirent *entry)
{
	size_t len = strlen(entry->d_name);
	return len > 4 && strcmp(entry->d_name + len - 4, ".pem") == 0;
}

static void free_list(CertList *list)
{
	for (int i = 0; i < list->count; i++) {
		X509_free(list->certs[i]);
		EVP_PKEY_free(list->keys[i]);
	}
	free(list->certs);
	free(list->keys);
	free(list);
}

/* Reads the store's certificates in file name order; NULL when its folder can't be read. */
static CertList *load_store(JNIEnv *env, jstring jstore)
{
	const char *store = (*env)->GetStringUTFChars(env, jstore, NULL);
	const char *base = getenv("SIGNVER_STORES");
	char dir[4096], path[4096];
	if (base)
		snprintf(dir, sizeof dir, "%s/%s", base, store);
	else
		snprintf(dir, sizeof dir, "%s/.signver/%s", getenv("HOME") ? getenv("HOME") : ".", store);
	(*env)->ReleaseStringUTFChars(env, jstore, store);

	struct dirent **names;
	int n = scandir(dir, &names, pem_file, alphasort);
	if (n < 0)
		return NULL;
	CertList *list = calloc(1, sizeof *list);
	list->certs = calloc(n + 1, sizeof *list->certs);
	list->keys = calloc(n + 1, sizeof *list->keys);
	for (int i = 0; i < n; i++) {
		snprintf(path, sizeof path, "%s/%s", dir, names[i]->d_name);
		free(names[i]);
		FILE *f = fopen(path, "r");
		if (!f)
			continue;
		X509 *cert = PEM_read_X509(f, NULL, NULL, NULL);
		rewind(f);
		EVP_PKEY *key = PEM_read_PrivateKey(f, NULL, NULL, NULL);
		fclose(f);
		if (cert && key) {
			list->certs[list->count] = cert;
			list->keys[list->count++] = key;
		} else {
			X509_free(cert);
			EVP_PKEY_free(key);
		}
	}
	free(names);
	return list;
}

static CertList *get_list(jint handle)
{
	return handle > 0 && handle <= MAX_LISTS ? lists[handle - 1] : NULL;
}

static X509 *get_cert(jint handle, jint index)
{
	CertList *list = get_list(handle);
	return list && index >= 0 && index < list->count ? list->certs[index] : NULL;
}

static jstring name_text(JNIEnv *env, X509_NAME *name)
{
	BIO *bio = BIO_new(BIO_s_mem());
	X509_NAME_print_ex(bio, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
	BIO_write(bio, "", 1);
	char *text;
	BIO_get_mem_data(bio, &text);
	jstring result = (*env)->NewStringUTF(env, text);
	BIO_free(bio);
	return result;
}

/* The subject search is not applied here: SignVerify matches subject and issuer itself. */
JNIEXPORT jint JNICALL Java_br_gov_obletor_icp_jni_SignVerify_NativeLoadCertificateList(
	JNIEnv *env, jobject self, jstring subjectSearch, jstring store)
{
	for (int i = 0; i < MAX_LISTS; i++) {
		if (!lists[i]) {
			lists[i] = load_store(env, store);
			return lists[i] ? i + 1 : 0;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_br_gov_obletor_icp_jni_SignVerify_NativeGetCertificateCount(
	JNIEnv *env, jobject self, jint handle)
{
	CertList *list = get_list(handle);
	return list ? list->count : 0;
}

JNIEXPORT jstring JNICALL Java_br_gov_obletor_icp_jni_SignVerify_NativeGetSignerInfo(
	JNIEnv *env, jobject self, jint handle, jint index)
{
	X509 *cert = get_cert(handle, index);
	return cert ? name_text(env, X509_get_subject_name(cert)) : NULL;
}

JNIEXPORT jstring JNICALL Java_br_gov_obletor_icp_jni_SignVerify_NativeGetIssuerInfo(
	JNIEnv *env, jobject self, jint handle, jint index)
{
	X509 *cert = get_cert(handle, index);
	return cert ? name_text(env, X509_get_issuer_name(cert)) : NULL;
}

JNIEXPORT void JNICALL Java_br_gov_obletor_icp_jni_SignVerify_NativeFreeCertificateHandle(
	JNIEnv *env, jobject self, jint handle)
{
	CertList *list = get_list(handle);
	if (list) {
		free_list(list);
		lists[handle - 1] = NULL;
	}
}

/* CMS SignedData over the text's bytes, SHA-256, signer certificate included, as hex DER. */
JNIEXPORT jstring JNICALL Java_br_gov_obletor_icp_jni_SignVerify_NativeSignMessage(
	JNIEnv *env, jobject self, jint handle, jint index, jboolean attached, jstring text)
{
	X509 *cert = get_cert(handle, index);
	if (!cert || !text)
		return NULL;
	const char *bytes = (*env)->GetStringUTFChars(env, text, NULL);
	BIO *data = BIO_new_mem_buf(bytes, -1);
	unsigned int flags = CMS_BINARY | CMS_PARTIAL | (attached ? 0 : CMS_DETACHED);
	CMS_ContentInfo *cms = CMS_sign(NULL, NULL, NULL, NULL, flags);
	unsigned char *der = NULL;
	int len = -1;
	if (cms && CMS_add1_signer(cms, cert, get_list(handle)->keys[index], EVP_sha256(), flags)
			&& CMS_final(cms, data, NULL, flags))
		len = i2d_CMS_ContentInfo(cms, &der);
	CMS_ContentInfo_free(cms);
	BIO_free(data);
	(*env)->ReleaseStringUTFChars(env, text, bytes);
	if (len <= 0)
		return NULL;

	char *hex = malloc(2 * len + 1);
	for (int i = 0; i < len; i++)
		sprintf(hex + 2 * i, "%02X", der[i]);
	OPENSSL_free(der);
	jstring result = (*env)->NewStringUTF(env, hex);
	free(hex);
	return result;
}

/* True when every signer's signature over its signed attributes checks against its
 * certificate, and that certificate is one of the store's. The content is not hashed again. */
JNIEXPORT jboolean JNICALL Java_br_gov_obletor_icp_jni_SignVerify_NativeVerifyMessage(
	JNIEnv *env, jobject self, jstring store, jstring signature)
{
	if (!signature)
		return JNI_FALSE;
	const char *hex = (*env)->GetStringUTFChars(env, signature, NULL);
	long len = 0;
	unsigned char *der = OPENSSL_hexstr2buf(hex, &len);
	(*env)->ReleaseStringUTFChars(env, signature, hex);
	if (!der)
		return JNI_FALSE;
	const unsigned char *p = der;
	CMS_ContentInfo *cms = d2i_CMS_ContentInfo(NULL, &p, len);
	OPENSSL_free(der);
	CertList *list = load_store(env, store);
	int ok = 0;
	if (cms && list && OBJ_obj2nid(CMS_get0_type(cms)) == NID_pkcs7_signed
			&& CMS_set1_signers_certs(cms, NULL, 0) >= 0) {
		STACK_OF(CMS_SignerInfo) *signers = CMS_get0_SignerInfos(cms);
		ok = sk_CMS_SignerInfo_num(signers) > 0;
		for (int i = 0; ok && i < sk_CMS_SignerInfo_num(signers); i++) {
			CMS_SignerInfo *si = sk_CMS_SignerInfo_value(signers, i);
			X509 *signer = NULL;
			CMS_SignerInfo_get0_algs(si, NULL, &signer, NULL, NULL);
			ok = signer && CMS_SignerInfo_verify(si) == 1;
			int known = 0;
			for (int j = 0; ok && !known && j < list->count; j++)
				known = X509_cmp(signer, list->certs[j]) == 0;
			ok = ok && known;
		}
	}
	if (list)
		free_list(list);
	CMS_ContentInfo_free(cms);
	return ok ? JNI_TRUE : JNI_FALSE;
}
