/*
 * Native part of BIJUnity: keeps the game object name that setup hands it.
 */
#include <jni.h>

static jstring gameObject = NULL;

JNIEXPORT void JNICALL Java_com_norvevan_bijunityplugin_BIJUnity_nativeSetup(JNIEnv *env, jclass clazz, jstring messageToObject)
{
	if (gameObject != NULL) {
		(*env)->DeleteGlobalRef(env, gameObject);
	}
	gameObject = (*env)->NewGlobalRef(env, messageToObject);
}
