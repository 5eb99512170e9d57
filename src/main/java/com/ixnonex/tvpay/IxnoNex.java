/*
 * Entry point that forwards game setup to IxnoNexCommon and always supplies the SafaManager
 * singleton as the third-party payment manager.
 */
package com.ixnonex.tvpay;

import android.app.Activity;

import com.ixnonex.youjoysafa.SafaManager;

public class IxnoNex {
    public static void init(int game_id,String name,int debug,int chanle,Activity curActivity){
        IxnoNexCommon.getInstance().newInit(game_id,name,debug,chanle,curActivity, SafaManager.getInstance());
    }
}
