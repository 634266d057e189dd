/*
 * Stand-in for the JPush SDK's JCommonService (not served by Maven Central): the base of the service
 * class the app gives the SDK. The stand-in needs no service, so it binds to nothing.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
