package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

/**
 * Hands out the highest version among a user's rows.
 */
public interface VersionProvider {

    Single<Long> getMaxVersion(Context context, String userId);
}
