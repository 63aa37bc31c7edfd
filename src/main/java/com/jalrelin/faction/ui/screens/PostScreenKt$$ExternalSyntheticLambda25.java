package com.jalrelin.faction.ui.screens;

import android.content.Context;
import android.net.Uri;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function1;

/* Forwards the picked Uri, together with the captured state, to PostScreenKt. */
public final class PostScreenKt$$ExternalSyntheticLambda25 implements Function1 {
    public final Context f$0;
    public final MutableIntState f$1;
    public final MutableState f$2;
    public final MutableState f$3;
    public final MutableState f$4;

    /**
     * Captured values are forwarded in constructor order, which must match the target's parameter
     * order.
     */
    public PostScreenKt$$ExternalSyntheticLambda25(Context context, MutableIntState mutableIntState, MutableState mutableState, MutableState mutableState2, MutableState mutableState3) {
        this.f$0 = context;
        this.f$1 = mutableIntState;
        this.f$2 = mutableState;
        this.f$3 = mutableState2;
        this.f$4 = mutableState3;
    }

    /**
     * The argument is cast to Uri; null passes through, another type throws ClassCastException.
     */
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p1) {
        return PostScreenKt.$r8$lambda$byPqf0Wur2VpdjVLIsg03Djd2uA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (Uri) p1);
    }
}
