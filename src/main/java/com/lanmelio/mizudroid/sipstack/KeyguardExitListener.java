/*
 * Receives the result of a keyguard-exit request on behalf of a PhoneCore; the callback body is
 * empty, so neither success nor failure has any effect.
 */
package com.lanmelio.mizudroid.sipstack;

import android.app.KeyguardManager;

final class KeyguardExitListener implements KeyguardManager.OnKeyguardExitResult 
{
	final PhoneCore owner;

	KeyguardExitListener(PhoneCore parent)
	{
		owner = parent;
	}
    
	@Override
	public final void onKeyguardExitResult(boolean success) 
	{
    }

}
