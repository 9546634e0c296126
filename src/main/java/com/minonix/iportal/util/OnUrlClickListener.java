package com.minonix.iportal.util;

public interface OnUrlClickListener {
    public void onClickUrl();
}
