package com.lanmelio.mizudroid.sipstack;

/**
 * Audio routing before platform level 8, which has no Bluetooth SCO audio: no Bluetooth route.
 */
public final class LegacyRouteManager extends AudioRouteManager
{
	@Override
	public final void setBluetoothSco(boolean on)
	{
	}

	@Override
	public final boolean isBluetoothAvailable()
	{
		return false;
	}

	@Override
	public final void registerReceiver()
	{
	}

	@Override
	public final void unregisterReceiver()
	{
	}
}
