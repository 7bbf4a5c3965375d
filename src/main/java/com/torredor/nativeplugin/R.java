package com.torredor.nativeplugin;

public final class R {
    private R() {
    }
}
