/*
 * A base screen with shared helpers: an error logger tagged with the concrete class name, a set of
 * Rx subscriptions cleared on destroy, a loading dialog built on first use whose cancelable choice
 * is remembered, a toast helper, and a static launcher that starts screens from the application
 * context.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.LoadingProgress;
import com.lormevio.accounting.utils.ErrorLogger;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseActivity extends AppCompatActivity {

    /**
     * getClass() returns the subclass, so each screen's logger is tagged with its own simple name.
     */
    protected final ErrorLogger logger = new ErrorLogger(getClass().getSimpleName());
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Dialog loadingDialog;
    private boolean cancelable = true;

    /** Starts the screen from the app context, with no animation when asked. */
    public static void launchActivity(Class<?> cls, boolean noAnimation) {
        Intent intent = new Intent(JZApp.getAppContext(), cls);
        // A context that is not an activity must add FLAG_ACTIVITY_NEW_TASK, or startActivity
        // throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        JZApp.getAppContext().startActivity(intent);
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public Context getContext() {
        return this;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public boolean isStatusBarTransparent() {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The flag is stored so that a dialog built later picks it up, and a dialog that already
     * exists is updated at once.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (loadingDialog != null) {
            loadingDialog.setCancelable(cancelable);
        }
    }

    /** Shows the loading indicator over the screen. */
    public void showLoading() {
        // The dialog is built on the first call and reused after that; its content is a loading
        // view, square on each side at the loading_size dimension.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.dialog2);
            loadingDialog.setContentView(new LoadingProgress(this), new android.view.ViewGroup.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.loading_size),
                    getResources().getDimensionPixelSize(R.dimen.loading_size)));
        }
        // The flag is applied on every show, so a setCancelable call made between shows takes
        // effect.
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed so it does not outlive the window. Clearing then disposes every
        // added subscription, so their callbacks stop.
        hideLoading();
        disposables.clear();
        super.onDestroy();
    }
}
