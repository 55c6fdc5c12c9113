/*
 * Packs many small deferred actions into one Runnable. The integer kind chooses the action in run,
 * and owner and payload hold the two objects that action works on, cast to whatever that kind
 * expects. The constructors only fill these three immutable fields, and no action starts before
 * run is called. The actions include resuming a coroutine from a future, scheduling work, emitting
 * buffered, delayed or windowed Rx signals, tracking constrained work, relaying results, stepping
 * a serial executor, handling requests, font and consumer callbacks, swipe settling and opening an
 * overflow popup. If kind and the stored types do not match, the cast fails inside run, not at
 * construction.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import android.graphics.Typeface
import android.view.View

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar

import com.google.android.material.behavior.SwipeDismissBehavior

import constraint.ConstraintWatch

import consumer.ValueConsumer

import delay.DelayedTracker

import delivery.Deliveries

import dispatch.DispatchEntry
import dispatch.DispatchRegistry
import dispatch.PendingRequest
import dispatch.RequestHandler

import fontcallback.FontReadyCallback

import fontrequest.FontRequestHolder

import foreground.ForegroundTracker

import future.ObservableFuture

import io.reactivex.I_2
import io.reactivex.v_2

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.CompletableJob

import overflow.OverflowMenuPresenter
import overflow.OverflowPopupHelper

import rxobserve.SourceObserver

import rxops.BufferingObserver
import rxops.DelayingObserver
import rxops.WindowCommand
import rxops.WindowingObserver

import rxrelay.ResultRelay

import rxsubject.WindowSubject

import serial.SequentialExecutor

import taskexec.TaskRunner

import worklog.WorkLog

import workmodel.WorkEntry
import workmodel.WorkKeys

class DeferredTask : Runnable {
    /**
     * Kinds 0 to 15 each have their own branch in run, and any other value goes to the
     * overflow-popup branch.
     */
    @JvmField val kind: Int
    @JvmField val owner: Any?
    @JvmField val payload: Any?

    constructor(kind: Int, owner: Any?, payload: Any?) {
        this.kind = kind
        this.owner = owner
        this.payload = payload
    }

    /**
     * Takes the payload before the owner: the second argument is stored as payload and the fourth
     * as owner.
     */
    constructor(kind: Int, owner: Any?, reverse: Boolean, payload: Any?){
        this.kind = kind
        this.payload = owner
        this.owner = payload
    }

    /**
     * Kind 0: the future is the payload and the continuation it resumes is the owner.
     */
    constructor(futureToObserve: ObservableFuture, continuation: CancellableContinuationImpl<*>) {
        kind = 0
        payload = futureToObserve
        owner = continuation
    }

    constructor(swipeDismissBehavior: SwipeDismissBehavior<*>, viewToSwipe: View?, reverse: Boolean) {// kind == 15
        kind = 15
        owner = swipeDismissBehavior
        payload = viewToSwipe
    }

    /**
     * Each branch reads only owner and payload, so a task can be run again with the same effect.
     * Kind 15 relies on this by posting itself.
     */
    override fun run() {
        when(kind) {
            0 -> {
                val deferred = payload as ObservableFuture
                // A cancelled future cancels the continuation, so the caller is not resumed with a
                // value.
                if (deferred.isCancelled()) {
                    (owner as CancellableContinuationImpl<Any?>).cancel()
                } else {
                    // Blocking without interruption is acceptable here, because this branch only
                    // runs its lookup after the future has finished.
                    try {
                        (owner as CancellableContinuationImpl<Any?>).resumeWith(Result.success(FutureValues.getUninterruptibly(deferred)))
                    } catch (error: ExecutionException) {
                        val cause = error.cause
                        if (cause == null) {
                            throw NullPointerException()
                        }
                        (owner as CancellableContinuationImpl<Any?>).resumeWith(Result.failure(cause))
                    }
                }
            }
            1 -> {
                val logger = WorkLog.get()
                val tag = DelayedTracker.TAG
                val spec = payload as WorkEntry
                // The log line is written before the schedule call, so it appears even if
                // scheduling throws.
                logger.debug(tag, "Scheduling work " + spec.id)
                (owner as DelayedTracker).scheduler.schedule(spec)
            }
            2 -> {
                // The buffer is removed under the observer's own lock because other callers share
                // that list. The emit call comes after the lock is released.
                synchronized(owner as BufferingObserver) {
                    (owner as BufferingObserver).buffers.remove(payload as Collection<*>)
                }
                val observer = owner as BufferingObserver
                observer.emitBuffer(payload as Collection<*>, observer.worker)
            }
            3 -> {
                // finally disposes the worker even if the downstream onError throws.
                try {
                    (owner as DelayingObserver).downstream.onError(payload as Throwable)
                } finally {
                    (owner as DelayingObserver).worker.dispose()
                }
            }
            4 -> {
                (owner as DelayingObserver).downstream.onNext(payload)
            }
            5 -> {
                val observer = owner as WindowingObserver
                val command = WindowCommand(payload as WindowSubject, false)
                // The command is queued first. drainLoop runs only when enter() returns true;
                // otherwise the command waits in the queue for a later drain.
                observer.queue.offer(command)
                if (observer.enter()) {
                    observer.drainLoop()
                }
            }
            6 -> {
                (owner as v_2<*>).subscribe(payload as SourceObserver)
            }
            7 -> {
                var spec: WorkEntry? = null
                val processor = (owner as ForegroundTracker).workManager.processor
                val workId = payload as String
                // The runner lookup holds the processor's lock. Only the spec is copied out, so
                // that lock is released before the tracker's lock is taken.
                synchronized(processor.lock) {
                    val runner = processor.getRunner(workId)
                    if (runner != null) {
                        spec = runner.spec
                    }
                }
                val trackedSpec = spec
                // Work that is unknown to the processor, or has no constraints, is left untracked.
                if (trackedSpec != null && trackedSpec.hasConstraints()) {
                    // Both maps get their entry under the same lock and the same WorkKeys key, so
                    // a spec and its constraint-watch job are always added together.
                    synchronized((owner as ForegroundTracker).lock) {
                        (owner as ForegroundTracker).specsById.put(WorkKeys.keyOf(trackedSpec), trackedSpec)
                        val tracker = owner as ForegroundTracker
                        val job: CompletableJob = ConstraintWatch.watch(tracker.constraintsTracker, trackedSpec, (tracker.taskExecutor as TaskRunner).dispatcher, tracker)
                        (owner as ForegroundTracker).jobsById.put(WorkKeys.keyOf(trackedSpec), job)
                    }
                }
            }
            8 -> {
                ((owner as ResultRelay).observer as I_2).onError(payload as Throwable)
            }
            9 -> {
                ((owner as ResultRelay).observer as I_2).onSuccess(payload)
            }
            10 -> {
                // The owner runnable runs first; finally asks the serial executor for its next
                // task even if that runnable throws.
                runAndRelease()
            }
            11 -> {
                val request = payload as PendingRequest
                // The target is read from the request before it is handled, and the outcome is
                // delivered to that target.
                val target = request.target
                val outcome = (owner as RequestHandler).handle(request)
                Deliveries.deliver(target, outcome)
            }
            12 -> {
                (payload as DispatchEntry).removed = true
                (owner as DispatchRegistry).entries.remove(payload as DispatchEntry)
            }
            13 -> {
                ((payload as FontRequestHolder).callback as FontReadyCallback?)?.onFontRetrieved(owner as Typeface)
            }
            14 -> {
                (payload as ValueConsumer).accept(owner)
            }
            15 -> {
                // While dragHelper reports that it is still settling, the task posts itself for
                // the view's next animation frame. This repeats once per frame until settling
                // ends.
                val dragHelper = (owner as SwipeDismissBehavior<*>).a
                if (dragHelper != null && dragHelper.continueSettling()) {
                    (payload as View).postOnAnimation(this)
                }
            }
            else -> {
                val presenter = owner as OverflowMenuPresenter
                val menu = presenter.menu
                if (menu != null) {
                    val callback = menu.callback
                    if (callback != null) {
                        val listener = (callback.menuView as ActionMenuView).t
                        if (listener != null) {
                            val toolbar: Toolbar = listener.toolbar
                            val toolbarPresenter = toolbar.a_3.s
                            val shownPopup = toolbarPresenter?.overflowPopup
                            // This check on the toolbar's items happens only when its own overflow
                            // popup is absent or hidden.
                            if (shownPopup == null || !shownPopup.isShowing()) {
                                val iterator = toolbar.G.b.iterator()
                                if (iterator.hasNext()) {
                                    throw androidx.compose.runtime.snapshots.b_2.j(iterator)
                                }
                            }
                        }
                    }
                }
                val hostView = presenter.hostView
                // The popup is opened only while the host view is attached to a window. A detached
                // view skips showing but still clears the posted runnable below.
                if (hostView != null && hostView.windowToken != null) {
                    val pendingPopup = payload as OverflowPopupHelper
                    // A popup that is already showing is only recorded. A hidden one is shown only
                    // when it has an anchor, and it is recorded only after it has been shown.
                    if (!pendingPopup.isShowing()) {
                        if (pendingPopup.anchor != null) {
                            pendingPopup.showPopup(0, 0, false, false)
                            presenter.overflowPopup = pendingPopup
                        }
                    } else {
                        presenter.overflowPopup = pendingPopup
                    }
                }
                // Cleared at the end of this branch, so a new open request can be posted after
                // this one.
                presenter.postedOpenRunnable = null
            }
        }
    }

    private fun runAndRelease() {
        try{
            (owner as Runnable).run()
        } finally {
            // scheduleNext is called while holding the executor's lock, which it shares with code
            // that queues or starts tasks.
            synchronized((payload as SequentialExecutor).lock) { (payload as SequentialExecutor).scheduleNext() }
        }
    }
}
