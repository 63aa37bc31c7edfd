package com.jalrelin.faction.ui.screens;

import android.content.Context;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function4;
import kotlinx.coroutines.CoroutineScope;

/* Forwards the four callback arguments, together with the captured state, to PostScreenKt. */
public final class PublishStoryAction implements Function4 {
    public final CoroutineScope scope;
    public final MutableState isUploading;
    public final MutableState postError;
    public final MutableState photo;
    public final Context context;
    public final MutableState receiptPhoto;
    public final MutableIntState step;

    public PublishStoryAction(CoroutineScope scope, MutableState isUploading, MutableState postError, MutableState photo, Context context, MutableState receiptPhoto, MutableIntState step) {
        this.scope = scope;
        this.isUploading = isUploading;
        this.postError = postError;
        this.photo = photo;
        this.context = context;
        this.receiptPhoto = receiptPhoto;
        this.step = step;
    }

    /**
     * Arguments arrive untyped: the first three are cast to String and the fourth to Long, so any
     * other type throws ClassCastException. A null Long passes through.
     */
    @Override // kotlin.jvm.functions.Function4
    public final Object invoke(Object merchant, Object item, Object amount, Object matchedId) {
        return PostScreenKt.publishStory(this.scope, this.isUploading, this.postError, this.photo, this.context, this.receiptPhoto, this.step, (String) merchant, (String) item, (String) amount, (Long) matchedId);
    }
}
