package studio.selderia.pause;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: issue 9
public final class LaterReminder extends BroadcastReceiver {
    static void request(Interruption screen, String target) {}
    static void onPermissionResult(Interruption screen, int requestCode) {}
    static void resume(Context context) {}
    @Override public void onReceive(Context context, Intent intent) {}
}
