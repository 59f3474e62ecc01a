package com.google.android.gms.tagmanager.impl;

public final class R {

    private R() {

    }

    public static final class string {

        private string() {

        }

        public static final int tagmanager_preview_dialog_button = 2131886962;

        public static final int tagmanager_preview_dialog_message = 2131886963;

        public static final int tagmanager_preview_dialog_title = 2131886964;
    }
}
