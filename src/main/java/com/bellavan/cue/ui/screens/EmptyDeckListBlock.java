/*
 * A suspending function of no arguments that never suspends and yields an empty Deck list. invoke
 * builds a fresh instance through create and runs its body at once, so each call gets its own
 * label state.
 */
package com.bellavan.cue.ui.screens;

import com.bellavan.cue.core.Deck;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

final class EmptyDeckListBlock extends SuspendLambda implements Function1<Continuation<? super List<Deck>>, Object> {
    int label;

    EmptyDeckListBlock(Continuation<? super EmptyDeckListBlock> $completion) {
        super(1, (Continuation) $completion);
    }

    @Override
    public final Object invoke(Continuation<? super List<Deck>> continuation) {
        return ((EmptyDeckListBlock) (Object) create(continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Continuation<?> continuation) {
        return (Continuation) new EmptyDeckListBlock((Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // The body has no suspension point, so label stays 0; any other value means a resume
        // arrived before the first run.
        if (this.label != 0) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        ResultKt.throwOnFailure(obj);
        return CollectionsKt.emptyList();
    }
}
