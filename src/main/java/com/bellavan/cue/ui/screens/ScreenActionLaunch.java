/*
 * Runs a suspending block for one screen inside a coroutine scope, then removes that screen's id
 * from the ScreenFleetModel busy set whether the block finished or threw. invoke creates a fresh
 * copy through create and starts it. invokeSuspend is the state machine: label 0 starts the block,
 * and label 1 resumes after the block suspended. The busy set is replaced through setBusy with a
 * new set minus the id, not changed in place.
 */
package com.bellavan.cue.ui.screens;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

final class ScreenActionLaunch extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    final Function1<Continuation<? super Unit>, Object> $block;
    final ScreenFleetModel this$0;
    final String $screenId;
    int label;

    ScreenActionLaunch(Function1<? super Continuation<? super Unit>, ? extends Object> function1, ScreenFleetModel screenFleetModel, String str, Continuation<? super ScreenActionLaunch> $completion) {
        super(2, (Continuation) $completion);
        this.$block = (Function1<Continuation<? super Unit>, Object>) (Function1) function1;
        this.this$0 = screenFleetModel;
        this.$screenId = str;
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((ScreenActionLaunch) (Object) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation) new ScreenActionLaunch(this.$block, this.this$0, this.$screenId, (Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object coroutine_suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // The screen's busy mark is cleared once the block completes or fails, not while it is suspended.
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(obj);
                try {
                    // label is set before the block is called so that a later resume lands in case
                    // 1 and still runs the cleanup.
                    this.label = 1;
                    if (this.$block.invoke(this) == coroutine_suspended) {
                        return coroutine_suspended;
                    }
                } catch (Throwable e) {
                    // A synchronous throw from the block still clears the busy mark before the
                    // error propagates.
                    this.this$0.setBusy(SetsKt.minus(this.this$0.getBusy(), this.$screenId));
                    throw e;
                }
                break;
            case 1:
                try {
                    // Rethrows a failure the block reported on resume, after the catch below
                    // clears the busy mark.
                    ResultKt.throwOnFailure(obj);
                } catch (Throwable e) {
                    this.this$0.setBusy(SetsKt.minus(this.this$0.getBusy(), this.$screenId));
                    throw e;
                }
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Reached on normal completion, either straight from case 0 or after a resume; e.g. busy
        // {A, B} with screenId A becomes {B}.
        this.this$0.setBusy(SetsKt.minus(this.this$0.getBusy(), this.$screenId));
        return Unit.INSTANCE;
    }
}
