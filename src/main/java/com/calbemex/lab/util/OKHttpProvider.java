package com.calbemex.lab.util;

import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.ExecutorService;

/**
 * The one OkHttpClient of the app; its dispatcher runs calls on the pool given to init.
 */
public class OKHttpProvider {
    public static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

    private static OkHttpClient instance;

    public static void init(ExecutorService executorService) {
        instance = new OkHttpClient();
        instance.setDispatcher(new Dispatcher(executorService));
    }

    public static OkHttpClient getInstance() {
        return instance;
    }
}
