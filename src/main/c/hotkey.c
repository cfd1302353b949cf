/*
 * Native part of SettingsGUI: the hotkey grab over X11 and a few
 * process and thread queries used for debugging.
 */

#include <jni.h>
#include <X11/Xlib.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/syscall.h>
#include <unistd.h>

/* the hotkey display of the calling thread, and the last X error on it */
static __thread Display	*hk_display = NULL;
static __thread int	hk_error = 0;
static XErrorHandler	old_handler = NULL;
static pthread_once_t	handler_once = PTHREAD_ONCE_INIT;

/* errors on a hotkey display are noted, never fatal; others go on as before */
static int
hk_error_handler (Display *dpy, XErrorEvent *ev)
{
	if (dpy == hk_display) {
		hk_error = ev->error_code;
		return 0;
	}
	return old_handler != NULL ? old_handler(dpy, ev) : 0;
}

static void
install_handler (void)
{
	old_handler = XSetErrorHandler(hk_error_handler);
}

JNIEXPORT jint JNICALL
Java_SettingsGUI_watchForHotKeys (JNIEnv *env, jobject gui, jstring keystr,
    jboolean shift_key, jboolean ctrl_key, jboolean alt_key, jboolean meta_key)
{
	const char	*name;
	KeySym		keysym;
	KeyCode		keycode;
	unsigned int	mods = 0;
	Window		root;
	XEvent		ev;
	jmethodID	toggle;

	if (keystr == NULL) {
		fprintf(stderr, "hotkey: no key given\n");
		return 1;
	}

	toggle = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, gui), "toggle_visibility", "()V");
	if (toggle == NULL)
		return 1;

	if ((hk_display = XOpenDisplay(NULL)) == NULL) {
		fprintf(stderr, "hotkey: can't open display\n");
		return 1;
	}

	name = (*env)->GetStringUTFChars(env, keystr, NULL);
	keysym = XStringToKeysym(name);
	keycode = keysym == NoSymbol ? 0 : XKeysymToKeycode(hk_display, keysym);
	if (keycode == 0)
		fprintf(stderr, "hotkey: no key \"%s\" on this keyboard\n", name);
	(*env)->ReleaseStringUTFChars(env, keystr, name);
	if (keycode == 0) {
		XCloseDisplay(hk_display);
		return 1;
	}

	if (shift_key)
		mods |= ShiftMask;
	if (ctrl_key)
		mods |= ControlMask;
	if (alt_key)
		mods |= Mod1Mask;
	if (meta_key)
		mods |= Mod4Mask;

	root = DefaultRootWindow(hk_display);
	pthread_once(&handler_once, install_handler);
	XGrabKey(hk_display, keycode, mods, root, False, GrabModeAsync, GrabModeAsync);
	XSync(hk_display, False);
	if (hk_error != 0) {
		fprintf(stderr, "hotkey: grab refused (X error %d)\n", hk_error);
		XCloseDisplay(hk_display);
		return 1;
	}

	for (;;) {
		XNextEvent(hk_display, &ev);
		if (ev.type != KeyPress || ev.xkey.keycode != keycode)
			continue;
		(*env)->CallVoidMethod(env, gui, toggle);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
}

JNIEXPORT jboolean JNICALL
Java_SettingsGUI_privilegedUser (JNIEnv *env, jobject gui)
{
	return geteuid() == 0;
}

JNIEXPORT jint JNICALL
Java_SettingsGUI_getPID (JNIEnv *env, jclass cls)
{
	return (jint)getpid();
}

JNIEXPORT jint JNICALL
Java_SettingsGUI_getTID (JNIEnv *env, jclass cls)
{
	return (jint)pthread_self();
}

JNIEXPORT jint JNICALL
Java_SettingsGUI_getLWPID (JNIEnv *env, jclass cls)
{
	return (jint)syscall(SYS_gettid);
}

JNIEXPORT void JNICALL
Java_SettingsGUI_printThread (JNIEnv *env, jclass cls, jstring msg)
{
	const char	*s = msg == NULL ? NULL : (*env)->GetStringUTFChars(env, msg, NULL);

	fprintf(stderr, "%s: pid = %d, tid = %lu, lwpid = %ld\n", s == NULL ? "" : s,
	    (int)getpid(), (unsigned long)pthread_self(), (long)syscall(SYS_gettid));
	if (s != NULL)
		(*env)->ReleaseStringUTFChars(env, msg, s);
}
