/*
 * Registers an empty JCommonService subclass, leaving all behaviour to JPush.
 */
package com.jalveno.himit2.jpush;

import cn.jpush.android.service.JCommonService;

public class MyJPushService extends JCommonService {
}
