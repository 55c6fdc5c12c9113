package app.chain;

import operators.DisposableTarget;
import operators.ToSingleOperator;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.work.impl.WorkDatabase_Impl;

import app.flow.DeferredTask;

import checks.NullChecks;
import disposal.DisposableSlots;
import errors.ErrorChecks;
import executors.JobExecutor;
import functions.Mapper;

import io.reactivex.CompletableObserver;
import io.reactivex.G_2;
import io.reactivex.MaybeObserver;
import io.reactivex.SingleObserver;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import layout.AxisHelper;
import layout.BoundsCheck;
import layout.ChildLayout;
import layout.ChildParams;

import results.FailureTask;

import single.SuccessPeek;

public final class SwitchObserver implements SingleObserver, CompletableObserver, MaybeObserver {
    public final int kind;
    public final Object source;
    public final Object sink;

    public SwitchObserver(int kind, Object source, Object sink) {
        this.kind = kind;
        this.source = source;
        this.sink = sink;
    }

    public SwitchObserver(G_2 single, SingleObserver observer, int kind) {
        this.kind = kind;
        this.sink = single;
        this.source = observer;
    }

    public SwitchObserver(WorkDatabase_Impl database) {
        this.kind = 0;
        this.source = database;
        this.sink = new DatabaseStatement(database, 3);
    }

    public SwitchObserver(AxisHelper helper) {
        this.kind = 11;
        this.source = helper;
        BoundsCheck obj = new BoundsCheck();
        obj.flags = 0;
        this.sink = obj;
    }

    public SwitchObserver(ArrayList colors, ArrayList offsets) {
        this.kind = 6;
        int n = colors.size();
        this.source = new int[n];
        this.sink = new float[n];
        for (int i = 0; i < n; i++) {
            ((int[]) this.source)[i] = (Integer) colors.get(i);
            ((float[]) this.sink)[i] = (Float) offsets.get(i);
        }
    }

    public SwitchObserver(int startColor, int endColor) {
        this.kind = 6;
        this.source = new int[]{startColor, endColor};
        this.sink = new float[]{0.0f, 1.0f};
    }

    public SwitchObserver(int startColor, int centerColor, int endColor) {
        this.kind = 6;
        this.source = new int[]{startColor, centerColor, endColor};
        this.sink = new float[]{0.0f, 0.5f, 1.0f};
    }

    public SwitchObserver(EditText editText) {
        this.kind = 10;
        this.source = editText;
        this.sink = new edittext.EditTextWatcher(editText);
        editText.addTextChangedListener((TextWatcher) this.sink);
        if (edittext.WatcherEditableFactory.instance == null) {
            synchronized (edittext.WatcherEditableFactory.lock) {
                if (edittext.WatcherEditableFactory.instance == null) {
                    edittext.WatcherEditableFactory factory = new edittext.WatcherEditableFactory();
                    try {
                        edittext.WatcherEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, edittext.WatcherEditableFactory.class.getClassLoader());
                    } catch (Throwable unused) {
                        // the watcher class stays unset when it cannot be loaded
                    }
                    edittext.WatcherEditableFactory.instance = factory;
                }
            }
        }
        editText.setEditableFactory(edittext.WatcherEditableFactory.instance);
    }

    public View findView(int start, int end, int preferredFlags, int acceptableFlags) {
        AxisHelper helper = (AxisHelper) this.source;
        int parentStart;
        switch (helper.orientation) {
            case 0:
                parentStart = helper.manager.getPaddingLeft();
                break;
            default:
                parentStart = helper.manager.getPaddingTop();
                break;
        }
        int size;
        int endPadding;
        switch (helper.orientation) {
            case 0:
                ChildLayout manager = helper.manager;
                size = manager.width;
                endPadding = manager.getPaddingRight();
                break;
            default:
                ChildLayout manager2 = helper.manager;
                size = manager2.height;
                endPadding = manager2.getPaddingBottom();
                break;
        }
        int parentEnd = size - endPadding;
        int step = end > start ? 1 : -1;
        View view = null;
        while (start != end) {
            View child = null;
            switch (helper.orientation) {
                case 0:
                    child = helper.manager.getChildAt(start);
                    break;
                default:
                    child = helper.manager.getChildAt(start);
                    break;
            }
            int left;
            int leftM;
            switch (helper.orientation) {
                case 0:
                    ChildParams params = (ChildParams) child.getLayoutParams();
                    helper.manager.getClass();
                    left = child.getLeft() - params.insets.left;
                    leftM = params.leftMargin;
                    break;
                default:
                    ChildParams params2 = (ChildParams) child.getLayoutParams();
                    helper.manager.getClass();
                    left = child.getTop() - params2.insets.top;
                    leftM = params2.topMargin;
                    break;
            }
            int childStart = left - leftM;
            int right;
            int rightM;
            switch (helper.orientation) {
                case 0:
                    ChildParams params = (ChildParams) child.getLayoutParams();
                    helper.manager.getClass();
                    right = child.getRight() + params.insets.right;
                    rightM = params.rightMargin;
                    break;
                default:
                    ChildParams params2 = (ChildParams) child.getLayoutParams();
                    helper.manager.getClass();
                    right = child.getBottom() + params2.insets.bottom;
                    rightM = params2.bottomMargin;
                    break;
            }
            int childEnd = right + rightM;
            BoundsCheck check = (BoundsCheck) this.sink;
            check.parentStart = parentStart;
            check.parentEnd = parentEnd;
            check.childStart = childStart;
            check.childEnd = childEnd;
            if (preferredFlags != 0) {
                check.flags = preferredFlags;
                if (check.matches()) {
                    return child;
                }
            }
            if (acceptableFlags != 0) {
                check.flags = acceptableFlags;
                if (check.matches()) {
                    view = child;
                }
            }
            start += step;
        }
        return view;
    }

    public void dispatch(results.FetchResult result) {
        int status = result.status;
        JobExecutor executor = (JobExecutor) this.sink;
        callbacks.ResultCallback callback = (callbacks.ResultCallback) this.source;
        if (status != 0) {
            executor.execute(new FailureTask(callback, status));
        } else {
            executor.execute(new DeferredTask(13, callback, false, result.value));
        }
    }

    @Override // io.reactivex.MaybeObserver
    public final void onComplete() {
        switch (this.kind) {
            case 3:
                ToSingleOperator operator = (ToSingleOperator) this.sink;
                Callable callable = (Callable) operator.valueSupplier;
                SingleObserver observer = (SingleObserver) this.source;
                Object value;
                if (callable != null) {
                    try {
                        value = callable.call();
                    } catch (Throwable th) {
                        ErrorChecks.checkFatal(th);
                        observer.onError(th);
                        return;
                    }
                } else {
                    value = operator.value;
                }
                if (value == null) {
                    observer.onError(new NullPointerException("The value supplied is null"));
                    return;
                } else {
                    observer.onSuccess(value);
                    return;
                }
            case 4:
                ((MaybeObserver) this.sink).onComplete();
                return;
            default:
                ((MaybeObserver) this.source).onComplete();
                return;
        }
    }

    @Override // io.reactivex.MaybeObserver
    public final void onError(Throwable th) {
        switch (this.kind) {
            case 2:
                ((SingleObserver) this.sink).onError(th);
                return;
            case 3:
                ((SingleObserver) this.source).onError(th);
                return;
            case 4:
                ((MaybeObserver) this.sink).onError(th);
                return;
            case 5:
                ((MaybeObserver) this.source).onError(th);
                return;
            case 7:
                ((SingleObserver) this.source).onError(th);
                return;
            default:
                ((SingleObserver) this.source).onError(th);
                return;
        }
    }

    @Override // io.reactivex.MaybeObserver
    public final void onSubscribe(handles.DisposeHandle disposable) {
        switch (this.kind) {
            case 2:
                DisposableSlots.setOnce((AtomicReference) this.source, disposable);
                return;
            case 3:
                ((SingleObserver) this.source).onSubscribe(disposable);
                return;
            case 4:
                DisposableSlots.setOnce((observers.ObserverSlot) this.source, disposable);
                return;
            case 5:
                DisposableSlots.replace((DisposableTarget) this.sink, disposable);
                return;
            case 7:
                ((SingleObserver) this.source).onSubscribe(disposable);
                return;
            default:
                ((SingleObserver) this.source).onSubscribe(disposable);
                return;
        }
    }

    @Override // io.reactivex.SingleObserver
    public final void onSuccess(Object obj) {
        switch (this.kind) {
            case 2:
                ((SingleObserver) this.sink).onSuccess(obj);
                return;
            case 4:
                ((MaybeObserver) this.sink).onSuccess(obj);
                return;
            case 5:
                ((MaybeObserver) this.source).onSuccess(obj);
                return;
            case 7:
                SingleObserver observer = (SingleObserver) this.source;
                try {
                    ((SuccessPeek) this.sink).action.accept(obj);
                } catch (Throwable throwable) {
                    ErrorChecks.checkFatal(throwable);
                    observer.onError(throwable);
                    return;
                }
                observer.onSuccess(obj);
                return;
            default:
                try {
                    obj = ((Mapper) this.sink).apply(obj);
                    NullChecks.requireNonNull(obj, "The mapper function returned a null value.");
                } catch (Throwable th) {
                    ErrorChecks.checkFatal(th);
                    onError(th);
                    return;
                }
                ((SingleObserver) this.source).onSuccess(obj);
                return;
        }
    }
}
