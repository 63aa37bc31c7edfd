package com.jalrelin.faction.ui.screens;

import android.content.Context;
import android.net.Uri;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function1;

/* Forwards the picked Uri, together with the captured state, to PostScreenKt. */
public final class StorePickedImageAction implements Function1 {
    public final Context context;
    public final MutableIntState step;
    public final MutableState photo;
    public final MutableState receiptPhoto;
    public final MutableState postError;

    public StorePickedImageAction(Context context, MutableIntState step, MutableState photo, MutableState receiptPhoto, MutableState postError) {
        this.context = context;
        this.step = step;
        this.photo = photo;
        this.receiptPhoto = receiptPhoto;
        this.postError = postError;
    }

    /**
     * The argument is cast to Uri; null passes through, another type throws ClassCastException.
     */
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object uri) {
        return PostScreenKt.storePickedImage(this.context, this.step, this.photo, this.receiptPhoto, this.postError, (Uri) uri);
    }
}
