/*
 * Stand-in for the maker's native library that starts the desktop fax application; it is not
 * packed into the .oxt. EFaxAppStarter loads it from the folder of the setting AppStarterPath and
 * calls startEFaxApplication: this one only tells that the application started and returns 0, so
 * that the add-on leaves the fax to the application. Build it as the README says:
 *     gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o libefaxappstart.so efaxappstart.c
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_sun_star_addons_EFaxAppStarter_startEFaxApplication( JNIEnv *pEnv, jclass aClass )
{
    printf( "efaxappstart: the fax application started\n" );
    fflush( stdout );
    return 0;
}
