/*
 * Works as a template. onCreateView inflates the layout id without attaching it and passes the
 * view to initView. onResume calls onFragmentResume and then reports visibility as true.
 * Subscriptions added here are disposed when the view is destroyed.
 */
package com.lormevio.accounting.jz;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * A fragment that builds its view from {@link #getLayoutId()} and tells when it resumes, which is
 * when it becomes visible.
 */
public abstract class BaseStateFragment extends Fragment {

    private final CompositeDisposable disposables = new CompositeDisposable();

    abstract int getLayoutId();

    abstract void initView(View view, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResume();
        onVisibilityChanged(true);
    }

    protected void onFragmentResume() {
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onDestroyView() {
        // Clearing on view destroy stops subscriptions that would touch views that are gone. The
        // composite can still take new subscriptions when a new view is created.
        disposables.clear();
        super.onDestroyView();
    }
}
