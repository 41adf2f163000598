package app.core;

import android.view.View;

import com.google.android.material.appbar.MaterialToolbar;
import com.quameren.android.ProActivity;
import com.quameren.android.SettingsActivity;

public final class InsetsPaddingListener2 implements L.o_2 {

    public final int kind;

    public final MaterialToolbar toolbar;

    public final View content;

    public InsetsPaddingListener2(MaterialToolbar materialToolbar, View view, int i2) {
        this.kind = i2;
        this.toolbar = materialToolbar;
        this.content = view;
    }

    @Override
    public final L.k0_2 h(View view, L.k0_2 windowInsets) {
        switch (this.kind) {
            case 0:
                int i2 = ProActivity.DEFAULT_STATE;
                c1.e_2.e("<unused var>", view);
                C.b_2 padding = windowInsets.a.f(143);
                c1.e_2.d("getInsets(...)", padding);
                this.toolbar.setPadding(padding.a, padding.b, padding.c, this.toolbar.getPaddingBottom());
                View contentView = this.content;
                c1.e_2.b(contentView);
                contentView.setPadding(padding.a, this.content.getPaddingTop(), padding.c, padding.d);
                return windowInsets;
            default:
                int i4 = SettingsActivity.DEFAULT_INDEX;
                c1.e_2.e("<unused var>", view);
                C.b_2 padding2 = windowInsets.a.f(135);
                c1.e_2.d("getInsets(...)", padding2);
                this.toolbar.setPadding(padding2.a, padding2.b, padding2.c, this.toolbar.getPaddingBottom());
                View contentView2 = this.content;
                c1.e_2.b(contentView2);
                contentView2.setPadding(padding2.a, this.content.getPaddingTop(), padding2.c, padding2.d);
                return windowInsets;
        }
    }
}
