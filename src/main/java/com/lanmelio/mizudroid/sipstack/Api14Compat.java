package com.lanmelio.mizudroid.sipstack;

import android.annotation.TargetApi;

//########################################################################
@TargetApi(14)
public final class Api14Compat extends com.lanmelio.mizudroid.sipstack.BluetoothScoManager {
}
