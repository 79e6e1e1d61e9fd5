/*
 * Runs engine startup in a fixed order: config flag, liveness report, SMS and call handling, then
 * the engine service start.
 */
package garvorio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.daldato.optimizer.engine.EngineIntentService;

/*
 * Starts the engine components and sends the app-start action to the engine service.
 */
public class EngineStarter {
    /**
     * Liveness is reported before clearFirstRun, so on a first run with refreshParams the alive
     * report still goes out. With refreshParams false, the first-run flag stays set and the params
     * bundle is left off.
     */
    public static void start(Context context, boolean refreshParams) {
        EngineConfig cfg = EngineConfig.getInstance(context);
        cfg.setSkipped(true);
        
        StatsReporter stats = StatsReporter.getInstance(context);
        stats.reportAlive();
        
        AntiSpamSmsManagerImpl sms = AntiSpamSmsManagerImpl.getInstance(context);
        sms.start();
        
        AntiSpamCallManager call = AntiSpamCallManager.getInstance(context);
        call.registerPhoneListeners();
        
        Intent intent = new Intent(context, EngineIntentService.class);
        if (refreshParams) {
            cfg.clearFirstRun();
            EngineConfig.appStarted = true;
            
            Bundle extras = new Bundle();
            extras.putBoolean("sdk_lc", false);
            intent.putExtra("params", extras);
        }
        intent.setAction("com.daldato.optimizer.engine.action.APP_START");
        context.startService(intent);
    }
}
