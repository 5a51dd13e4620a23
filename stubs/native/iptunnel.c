/*
 * Stand-in for the native IP tunnel library (libiptunnel, the tunnel device, which can't be had
 * here). nativeRunningUp plays a short session through IPTunnelJni's callbacks: state INIT, the
 * configuration TLVs (virtual address, name server, one route, config over), a traffic echo, then
 * it waits until reservedFunc1 (stop) and reports state EXIT. It moves no packets.
 */
#include <jni.h>
#include <unistd.h>

static volatile int stopped;

static void state(JNIEnv *env, jobject self, jclass cls, int s)
{
	(*env)->CallIntMethod(env, self, (*env)->GetMethodID(env, cls, "iptunStateUpdate", "(I)I"), s);
}

JNIEXPORT jint JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_nativeRunningUp(JNIEnv *env, jobject self)
{
	static const jbyte config[] = {
		(jbyte)0x81, 8, 10, 8, 0, 2, (jbyte)255, (jbyte)255, (jbyte)255, 0,   /* virtual ip 10.8.0.2/24 */
		(jbyte)0x82, 8, 10, 8, 0, 1, 0, 0, 0, 0,                              /* name server 10.8.0.1 */
		(jbyte)0x89, 13, 10, 8, 0, 0, (jbyte)255, (jbyte)255, (jbyte)255, 0, 0, 0, (jbyte)255, (jbyte)255, 0, /* route */
		(jbyte)0x8D, 0                                                        /* config over */
	};
	jclass cls = (*env)->GetObjectClass(env, self);
	jbyteArray data = (*env)->NewByteArray(env, sizeof(config));
	stopped = 0;
	state(env, self, cls, 1);
	(*env)->SetByteArrayRegion(env, data, 0, sizeof(config), config);
	if ((*env)->CallIntMethod(env, self, (*env)->GetMethodID(env, cls, "iptunCtrlMsgParse", "([BI)I"), data, (jint)sizeof(config)) < 0)
		stopped = 1;
	(*env)->CallIntMethod(env, self, (*env)->GetMethodID(env, cls, "iptunTrafficUpdate", "(JJJJJ)I"),
			(jlong)0, (jlong)0, (jlong)0, (jlong)0, (jlong)0);
	while (!stopped)
		usleep(100000);
	state(env, self, cls, 8);
	return 0;
}

/* stop */
JNIEXPORT jint JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_reservedFunc1(JNIEnv *env, jobject self)
{
	stopped = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_reservedFunc2(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_reservedFunc3(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_nativeAclModeUpdate(JNIEnv *env, jobject self, jint mode) { }
JNIEXPORT void JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_nativeAclEntryAdd(JNIEnv *env, jobject self,
		jbyteArray addr, jint prefix, jshort portMin, jshort portMax, jint protocol) { }
