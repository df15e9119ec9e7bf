/* SerialPort_JNI: the native methods of gartero.SerialPort. */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t toSpeed(jint baud) {
	switch (baud) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL Java_gartero_SerialPort_openSerialPort(JNIEnv *env, jobject thiz, jstring path,
		jint baudrate, jint flags, jint databits, jint stopbits, jint parity) {
	static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
	struct termios cfg;
	speed_t speed = toSpeed(baudrate);
	if (speed == 0 || databits < 5 || databits > 8 || (stopbits != 1 && stopbits != 2) || parity < 0 || parity > 2)
		return NULL;

	const char *szPath = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(szPath, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, szPath);
	if (fd < 0)
		return NULL;

	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	cfg.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD);
	cfg.c_cflag |= CLOCAL | CREAD | sizes[databits - 5];
	if (stopbits == 2)
		cfg.c_cflag |= CSTOPB;
	if (parity == 1)
		cfg.c_cflag |= PARENB | PARODD;
	if (parity == 2)
		cfg.c_cflag |= PARENB;
	cfg.c_cc[VMIN] = 0;
	cfg.c_cc[VTIME] = 1;
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	jclass cFileDescriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject mFd = (*env)->NewObject(env, cFileDescriptor, (*env)->GetMethodID(env, cFileDescriptor, "<init>", "()V"));
	(*env)->SetIntField(env, mFd, (*env)->GetFieldID(env, cFileDescriptor, "fd", "I"), fd);
	return mFd;
}

static int getFd(JNIEnv *env, jobject thiz) {
	jobject mFd = (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, (*env)->FindClass(env, "gartero/SerialPort"), "mFd", "Ljava/io/FileDescriptor;"));
	if (mFd == NULL)
		return -1;
	return (*env)->GetIntField(env, mFd, (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I"));
}

JNIEXPORT void JNICALL Java_gartero_SerialPort_closeSerialPort(JNIEnv *env, jobject thiz) {
	close(getFd(env, thiz));
}

JNIEXPORT void JNICALL Java_gartero_SerialPort_flushSerialPort(JNIEnv *env, jobject thiz) {
	tcflush(getFd(env, thiz), TCIOFLUSH);
}

JNIEXPORT void JNICALL Java_gartero_SerialPort_flushInputSerialPort(JNIEnv *env, jobject thiz) {
	tcflush(getFd(env, thiz), TCIFLUSH);
}

JNIEXPORT void JNICALL Java_gartero_SerialPort_flushOutputSerialPort(JNIEnv *env, jobject thiz) {
	tcflush(getFd(env, thiz), TCOFLUSH);
}
