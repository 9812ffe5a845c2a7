package com.mikepenz.materialdrawer;

import android.view.View;

/** Stand-in for the drawer library's account header: only holds the header view for the panel top. */
public class AccountHeader {
    final View view;

    AccountHeader(View view) {
        this.view = view;
    }
}
