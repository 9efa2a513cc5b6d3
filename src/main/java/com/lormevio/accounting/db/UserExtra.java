package com.lormevio.accounting.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.db.ormlite.JZDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's own settings: the fund page's choices and the gesture password.
 */
@DatabaseTable(tableName = "bk_user_extra", daoClass = JZDao.class)
public class UserExtra {

    @DatabaseField(columnName = "cuserid", id = true)
    private String userId;
    @DatabaseField(columnName = "ifundeye")
    private boolean fundEyeOpen = true;
    @DatabaseField(columnName = "ifundexpend")
    private boolean fundExpend = true;
    /** 0 all accounts, 1 debt, 2 assets. */
    @DatabaseField(columnName = "ifundshow")
    private int fundShow;
    /** The fund ids shown on the fund page, comma separated; empty shows every account. */
    @DatabaseField(columnName = "cfundids")
    private String fundIds;
    /** The gesture pattern, dots numbered from 1 and joined by "-"; empty when none is set. */
    @DatabaseField(columnName = "cgesturepwd")
    private String gesturePwd;
    @DatabaseField(columnName = "ifingerpwd")
    private boolean fingerPwd;

    public UserExtra() {
    }

    public UserExtra(String userId) {
        this.userId = userId;
    }

    public boolean isFundEyeOpen() {
        return fundEyeOpen;
    }

    public void setFundEyeOpen(boolean fundEyeOpen) {
        this.fundEyeOpen = fundEyeOpen;
    }

    public boolean isFundExpend() {
        return fundExpend;
    }

    public void setFundExpend(boolean fundExpend) {
        this.fundExpend = fundExpend;
    }

    public int getFundShow() {
        return fundShow;
    }

    public void setFundShow(int fundShow) {
        this.fundShow = fundShow;
    }

    public List<String> getFundIds() {
        if (TextUtils.isEmpty(fundIds)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(fundIds.split(",")));
    }

    public void setFundIds(List<String> ids) {
        this.fundIds = TextUtils.join(",", ids);
    }

    /**
     * Adds the id to the shown ids. Returns false when nothing changed: the id is there already,
     * or no ids are chosen, so every account shows.
     */
    public boolean appendFundId(String fundId) {
        List<String> ids = getFundIds();
        if (ids.isEmpty() || ids.contains(fundId)) {
            return false;
        }
        ids.add(fundId);
        setFundIds(ids);
        return true;
    }

    /** Returns whether the id was among the shown ids. */
    public boolean removeFundId(String fundId) {
        List<String> ids = getFundIds();
        if (!ids.remove(fundId)) {
            return false;
        }
        setFundIds(ids);
        return true;
    }

    public String getGesturePwd() {
        return gesturePwd;
    }

    public void setGesturePwd(String gesturePwd) {
        this.gesturePwd = gesturePwd;
    }

    public boolean hasGesturePwd() {
        return !TextUtils.isEmpty(gesturePwd);
    }

    public boolean hasFingerPwd(Context context) {
        return fingerPwd && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}
