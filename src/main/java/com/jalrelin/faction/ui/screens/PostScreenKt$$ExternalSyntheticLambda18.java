package com.jalrelin.faction.ui.screens;

import android.content.Context;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import kotlin.jvm.functions.Function4;
import kotlinx.coroutines.CoroutineScope;

/* Forwards the four callback arguments, together with the captured state, to PostScreenKt. */
public final class PostScreenKt$$ExternalSyntheticLambda18 implements Function4 {
    public final CoroutineScope f$0;
    public final MutableState f$1;
    public final MutableState f$2;
    public final MutableState f$3;
    public final Context f$4;
    public final MutableState f$5;
    public final MutableIntState f$6;

    /**
     * Captured values are forwarded in constructor order, so reordering parameters changes which
     * state the target receives.
     */
    public PostScreenKt$$ExternalSyntheticLambda18(CoroutineScope coroutineScope, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, Context context, MutableState mutableState4, MutableIntState mutableIntState) {
        this.f$0 = coroutineScope;
        this.f$1 = mutableState;
        this.f$2 = mutableState2;
        this.f$3 = mutableState3;
        this.f$4 = context;
        this.f$5 = mutableState4;
        this.f$6 = mutableIntState;
    }

    /**
     * Arguments arrive untyped: the first three are cast to String and the fourth to Long, so any
     * other type throws ClassCastException. A null Long passes through.
     */
    @Override // kotlin.jvm.functions.Function4
    public final Object invoke(Object p1, Object p2, Object p3, Object p4) {
        return PostScreenKt.$r8$lambda$EUFE_s_FTurpJNihMcF06QF1ISc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, (String) p1, (String) p2, (String) p3, (Long) p4);
    }
}
