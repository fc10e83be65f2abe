package com.ixdaro.drawofwar;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
}
