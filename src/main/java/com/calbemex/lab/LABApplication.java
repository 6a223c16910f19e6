/*
 * Sets up the app, mostly only in the default process; other processes record just the instance
 * and the process flag. In the default process it sets the debug flag, loads config, may wrap the
 * crash handler, configures logging and WebView debugging, builds the event bus on a shared thread
 * pool also given to OKHttpProvider, initializes the template and resource managers, and registers
 * native frame classes. Subclasses adjust it through the hooks isDebug,
 * disableUmengExceptionReport, loadConfig and onRegisterNativeFrames.
 */
package com.calbemex.lab;

import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.frame.ViewPagerFrame;
import com.calbemex.lab.frame.WindowsFrame;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.LABResourceManager;
import com.calbemex.lab.util.MiscUtils;
import com.calbemex.lab.util.OKHttpProvider;
import com.calbemex.lab.util.T;
import com.calbemex.lab.util.TemplatesManager;
import com.calbemex.library.eventbus.EventBusBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LABApplication extends Application {
    private static LABApplication instance;

    /**
     * A cached pool with no thread limit, shared by the event bus and OKHttpProvider.
     */
    public final static ExecutorService DEFAULT_EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    public static boolean isDefaultProcess;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isDefaultProcess = MiscUtils.isDefaultProcess(this);
        if (isDefaultProcess) {
            // Set first, because the exception-report hook, the logging level, WebView debugging
            // and the event bus options all read Config.DEBUG.
            Config.DEBUG = isDebug();
            T.init(this);
            loadConfig();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, CookieSyncManager must exist before CookieManager is used.
                // Session and expired cookies are then cleared at each start.
                CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeSessionCookie();
                CookieManager.getInstance().removeExpiredCookie();
            }
            // The handler logs, then hands the error on to the handler it replaces, so the app
            // still terminates. Umeng catching is turned off so it does not take over.
            if (disableUmengExceptionReport()) {
                // 只打印崩溃日志,不交给友盟上报
                final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        Log.e("LABApplication", "xxxxxxxxxxxxxxxxx", ex);
                        if (defaultHandler != null) {
                            defaultHandler.uncaughtException(thread, ex);
                        }
                    }
                });
                MobclickAgent.setCatchUncaughtExceptions(false);
            }

            if (Config.DEBUG) {
                // 仅调试版本显示
                Toast.makeText(this, "LAB DEBUG", Toast.LENGTH_LONG).show();
            }
            L.setAllLevelLoggable(Config.DEBUG);
            // 开启webView远程调试
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Only while DEBUG is on.
                WebView.setWebContentsDebuggingEnabled(Config.DEBUG);
            }
            //event bus
            EventBusBuilder eventBusBuilder = new EventBusBuilder()
                    .logNoSubscriberMessages(Config.DEBUG)
                    .sendNoSubscriberEvent(false, null)
                    .executorService(DEFAULT_EXECUTOR_SERVICE);
            // The bus is installed before the managers below are initialized.
            LABEventBus.installEventBus(eventBusBuilder);
            OKHttpProvider.init(DEFAULT_EXECUTOR_SERVICE);
            TemplatesManager.getInstance().init(this);
            LABResourceManager.init(this);
            onRegisterNativeFrames();
        }
    }

    protected boolean isDebug() {
        // Returns true here, so DEBUG, the crash-handler wrapping and WebView debugging are on
        // unless a subclass overrides this.
        return true;
    }

    protected boolean disableUmengExceptionReport() {
        // By default this follows DEBUG.
        return Config.DEBUG;
    }

    protected void loadConfig() {
        Config.loadConfig(this);
    }

    protected void onRegisterNativeFrames() {
        // Maps frame names to classes, registered after the resource managers are ready.
        FrameHelper.registerNativeFrame("WindowsFrame", WindowsFrame.class);
        FrameHelper.registerNativeFrame("ViewPagerFrame", ViewPagerFrame.class);
    }

    public static LABApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }
}
