/*
 * Sends a page's file input either to the avatar editor or to a system picker started through the
 * activity, and keeps at most one pending file callback, which is answered once. A picker result
 * arrives in onActivityResult. The editor answers through onConfirm, which routes the next
 * activity result to it, or through onCancel or onResult. HTML5 full-screen views are added to the
 * activity one at a time. onDestroy closes both the full-screen view and any open chooser.
 */
package com.calbemex.lab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calbemex.plugin.avatar.EditAvatarHelper;

import java.io.File;

/**
 * The chrome client of a LABWebView: the page's file input (the avatar editor for "lab/avatar"
 * accept types, the system picker for the others) and HTML5 full-screen views.
 */
public class LABWebChromeClient extends WebChromeClient implements ActivityResultCallback, EditAvatarHelper.Callback {
    private final LABActivity activity;
    /**
     * The current chooser's callback; receiveFiles answers and clears it, so each chooser gets
     * exactly one answer.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set only between onConfirm and the next activity result, which hands that result to it.
     */
    private EditAvatarHelper editAvatarHelper;
    private View customView;
    private CustomViewCallback customViewCallback;

    public LABWebChromeClient(LABActivity activity, LABWebView webView) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A chooser still open is answered with nothing before the new one takes its place.
        receiveFiles(null);
        this.filePathCallback = filePathCallback;
        // A false return means the editor did not take this chooser, so the system picker built
        // from the chooser params is started instead.
        if (!EditAvatarHelper.requestEditAvatar(fileChooserParams, activity, this)) {
            activity.startActivityForResult(this, fileChooserParams.createIntent(), ActivityRequestCode.FILE_CHOOSER_REQUEST_CODE);
        }
        return true;
    }

    /**
     * A null answer tells the page nothing was picked; with no pending callback the call does
     * nothing, so the cleanup paths can call it at any time.
     */
    private void receiveFiles(Uri[] uris) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityRequestCode.FILE_CHOOSER_REQUEST_CODE) {
            // A cancelled result, or one without a data URI, gives null; otherwise the single URI
            // in getData becomes a one-element array.
            boolean picked = resultCode == Activity.RESULT_OK && data != null && data.getData() != null;
            receiveFiles(picked ? new Uri[]{data.getData()} : null);
            return true;
        }
        // The helper is cleared before it is called, so a later result cannot reach it a second
        // time.
        if (editAvatarHelper != null) {
            EditAvatarHelper helper = editAvatarHelper;
            editAvatarHelper = null;
            return helper.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    @Override
    public void onConfirm(EditAvatarHelper helper) {
        editAvatarHelper = helper;
        // Registering this client sends the activity's results to onActivityResult, which passes
        // them to the stored helper.
        activity.setActivityResultCallback(this);
    }

    @Override
    public void onCancel() {
        receiveFiles(null);
    }

    @Override
    public void onResult(Uri uri, File file) {
        receiveFiles(uri == null ? null : new Uri[]{uri});
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second full-screen request while one is showing is refused by telling its callback
        // that the view is already hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // Back while in full screen hides the view and reports the press as handled.
        activity.addFullScreenView(view, new LABActivity.OnBackPressListener() {
            @Override
            public boolean onBackPress() {
                onHideCustomView();
                return true;
            }
        });
    }

    @Override
    public void onHideCustomView() {
        // The guard makes repeat calls, such as the one from onDestroy, do nothing; the callback
        // is told only after the view leaves the activity.
        if (customView != null) {
            activity.removeFullScreenView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    /**
     * Leaves no full-screen view attached and no chooser on the page waiting for an answer.
     */
    public void onDestroy() {
        onHideCustomView();
        receiveFiles(null);
    }
}
