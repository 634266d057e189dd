/* Stand-in for the Baidu location SDK's BDAbstractLocationListener (not served by Maven Central): the listener
 * LocationClient hands each fix to. Written from LocationCompont's use of it. */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
