package com.obmemex.obmemex;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's JVM is no Dalvik 2.x VM, so MultiDex.install would throw; the host needs no install. */
@Implements(android.support.multidex.MultiDex.class)
public class ShadowMultiDex {
    @Implementation
    protected static void install(Context context) {
    }
}
