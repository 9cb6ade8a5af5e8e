package com.obmemex.obmemex;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
    {
    /**
     * Called when the FCM token changes. Any failure is logged, never thrown.
     */
    @Override
    public final void onTokenRefresh()
        {
        try
            {
            // Get updated InstanceID token.
            newToken(FirebaseInstanceId.getInstance().getToken(), getPackageName());
            }
		catch (Throwable e)
			{
			CommonGui.getInstance().logError(2,"FCM MyFirebaseInstanceIDService onTokenRefresh",e);
			}
        }

    /**
     * A new FCM token, from onTokenRefresh or as FirebaseMessagingService.onNewToken hands it
     * (MyFirebaseMessagingService).
     */
    static void newToken(String refreshedToken, String packageName)
        {
            // A null or empty token keeps the previous fcmToken value. The token is still logged
            // either way.
            if (refreshedToken!=null && refreshedToken.length()>0) PhoneCore.fcmToken=refreshedToken;
            // the running stack registers for pushes with the new token
            if (PhoneCore.fcmToken!=null && PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
                PhoneService.instance.sipStack.setPushNotifications(-1, PhoneCore.fcmToken, packageName, "");
            CommonGui.getInstance().log(2,"EVENT, FCM MyFirebaseInstanceIDService onTokenRefresh new token: " + refreshedToken);
        }

    }
