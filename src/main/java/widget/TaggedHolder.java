/*
 * Serves many unrelated roles from one type: the constructor chosen and the kind code decide what
 * delegate holds. Each method casts delegate to the type it expects, so a method only works on
 * holders built for it, and a mismatch ends in ClassCastException. The switch-based callbacks
 * (onCancel, onListen, onSuccess, collect) branch on kind. Other methods ignore kind and rely only
 * on the delegate's type. Uses include completing or canceling tasks and releasing latches,
 * attaching event sinks, parsing JSON into a class, typed puts into a metadata Bundle, updating a
 * state cell atomically, and small view helpers.
 */
package widget;

import accessibility.AccessibilityNode;
import accessibility.NodeProviderBase;
import accessibility.NodeProviderCallback;
import accessibility.NodeProviderModern;

import channel.EventSink;
import channel.EventSinkImpl;
import channel.StreamHandler;

import channels.SourceFlow;

import checks.Checks;

import collections.LookupMap;

import commands.ViewCommand;

import compat.AnimationEndAction;
import compat.InsetsControllerHolder;

import coroutine.context.Continuation;

import datastore.DataHolder;
import datastore.DataState;
import datastore.ReplaceableState;
import datastore.TerminalState;
import datastore.UninitializedState;
import datastore.VersionedState;

import events.EventSinkWrapper;

import faults.StateError;

import flow.DataCollector;
import flow.DataFlow;
import flow.StateCell;

import flowinternal.Symbols;

import history.RecentItem;

import holders.ChannelContainer;

import input.TextInputBinding;

import inputcontent.UriContentInfo;

import intrinsics.SuspendState;

import json.JsonReaderSource;
import json.JsonSyntaxError;
import json.JsonWriterHolder;

import mapping.MappingCollector;

import markers.Symbol;

import parsing.JsonTokenReader;

import runtime.UnitValue;

import sinks.SinkHolder;

import streams.StreamOwner;

import suspend.SuspendContinuation;

import tasks.CompletionHelper;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;

import text.ConcatHelper;

import textview.TextViewHelper;

import transforms.DataOperation;

import views.ThemedView;

import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.t_2;
import android.view.PointerIcon;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.io.StringReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function2;

public class TaggedHolder
    implements DataFlow,
               OnSuccessListener,
               OnFailureListener,
               StreamHandler,
               NodeProviderCallback,
               DataHolder,
               ViewCommand {
    /**
     * Read only by onCancel, onListen, onSuccess and collect. Any value those switches do not name
     * falls to their default branch.
     */
    public final int kind;
    /**
     * Its runtime type is fixed by the constructor and assumed by every method that casts it.
     */
    public Object delegate;

    /**
     * Stores both values unchecked, so a wrong delegate type only fails when a method casts it.
     */
    public TaggedHolder(Object obj, int i) {
        kind = i;
        this.delegate = obj;
    }

    /**
     * If the behavior's r(view) check passes, the view is moved one full width sideways and made
     * transparent. Layout direction 1 counts as right-to-left. Swipe direction 0 with
     * right-to-left, or 1 with left-to-right, moves it by -width; every other case moves it by
     * +width.
     */
    @Override
    public boolean dismissView( View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) delegate;
        boolean r = swipeDismissBehavior.r(view);
        if (r) {
            boolean rtl =
                    view.getLayoutDirection() == 1;
            int swipeDirection = swipeDismissBehavior.d;
            boolean isDragLeft =
                    (swipeDirection == 0 && rtl)
                            || (swipeDirection == 1 && !rtl);
            view.offsetLeftAndRight(
                    isDragLeft ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0f);
        }
        return r;
    }

    @Override
    public Object collectValues(
             Function2 function2,
             SuspendContinuation continuation) {
        // The function is wrapped in a DataOperation before being forwarded, so the delegate never
        // sees the raw function.
        return ((DataHolder) delegate).collectValues(
                new DataOperation(function2, null, 0), continuation);
    }

    /**
     * delegate must be a ChannelContainer whose primary is the target view. The name table is
     * built once into a static field and shared by every instance.
     */
    public void setCursorIcon( String iconName) {
        CursorTarget cursorTarget = (CursorTarget) ((ChannelContainer) delegate).primary;
        Integer basic = 1000;
        // Build the cursor name to system pointer type table once.
        if (ChannelContainer.cursorTypes == null) {
            LookupMap cursorTypes = new LookupMap(0);
            cursorTypes.put("alias", 1010);
            // Several names share a value, e.g. "allScroll" and "move" both give 1013, and
            // "forbidden" and "noDrop" both give 1012.
            cursorTypes.put("allScroll", 1013);
            cursorTypes.put("basic", basic);
            cursorTypes.put("cell", 1006);
            cursorTypes.put("click", 1002);
            cursorTypes.put("contextMenu", 1001);
            cursorTypes.put("copy", 1011);
            cursorTypes.put("forbidden", 1012);
            cursorTypes.put("grab", 1020);
            cursorTypes.put("grabbing", 1021);
            cursorTypes.put("help", 1003);
            cursorTypes.put("move", 1013);
            cursorTypes.put("none", 0);
            cursorTypes.put("noDrop", 1012);
            cursorTypes.put("precise", 1007);
            cursorTypes.put("text", 1008);
            cursorTypes.put("resizeColumn", 1014);
            cursorTypes.put("resizeDown", 1015);
            cursorTypes.put("resizeDownLeft", 1016);
            cursorTypes.put("resizeDownRight", 1017);
            cursorTypes.put("resizeLeft", 1014);
            cursorTypes.put("resizeLeftRight", 1014);
            cursorTypes.put("resizeRight", 1014);
            cursorTypes.put("resizeRow", 1015);
            cursorTypes.put("resizeUp", 1015);
            cursorTypes.put("resizeUpDown", 1015);
            cursorTypes.put("resizeUpLeft", 1017);
            cursorTypes.put("resizeUpRight", 1016);
            cursorTypes.put("resizeUpLeftDownRight", 1017);
            cursorTypes.put("resizeUpRightDownLeft", 1016);
            cursorTypes.put("verticalText", 1009);
            cursorTypes.put("wait", 1004);
            cursorTypes.put("zoomIn", 1018);
            cursorTypes.put("zoomOut", 1019);
            ChannelContainer.cursorTypes = cursorTypes;
        }
        // Unknown names fall back to basic, e.g. "grab" gives 1020 while an unlisted name gives
        // 1000.
        int value = (Integer) ChannelContainer.cursorTypes.getOrDefault(iconName, basic);
        cursorTarget.setPointerIcon(
                PointerIcon.getSystemIcon(((ThemedView) cursorTarget).getContext(), value));
    }

    /**
     * Whatever the kind, a failure releases the latch, so a waiter resumes on failure as on
     * success.
     */
    @Override
    public void onFailure( Exception exc) {
        ((CountDownLatch) delegate).countDown();
    }

    /**
     * Expects the nested layout made by the kind 9 constructor: a holder whose delegate holds a
     * Task. That Task is completed with a null result.
     */
    public void completeEmpty() {
        ((Task) ((TaggedHolder) delegate).delegate).setResult(null);
    }

    /**
     * The slot lookups return null and performAction returns false, so this provider exposes no
     * nodes and handles no actions.
     */
    public AccessibilityNode getSlotFor(int j) {
        return null;
    }

    public AccessibilityNode getSlotByIndex(int index) {
        return null;
    }

    @Override
    public DataFlow getData() {
        return ((DataHolder) delegate).getData();
    }

    /**
     * delegate must be the expected Class. Exactly one value must make up the input; a second
     * token fails, e.g. "\"a\" 1" raises "Expected end of input". Unless the class is Object, a
     * null value or a value of another type is rejected.
     */
    public Object parseJson(String json) throws JsonSyntaxError {
        JsonReaderSource readerSource = new JsonReaderSource(new StringReader(json));
        JsonTokenReader tokenReader = new JsonTokenReader();
        tokenReader.source = readerSource;
        Class<Object> cls = (Class<Object>) delegate;
        tokenReader.nextToken(false, false);
        Object readTokenValue = tokenReader.readValue();
        if (tokenReader.nextToken(false, false) != 0) {
            throw readerSource.syntaxError(null, "Expected end of input, got " + tokenReader.token, true);
        }
        if (cls != Object.class && (readTokenValue == null || !cls.isAssignableFrom(readTokenValue.getClass()))) {
            throw readerSource.syntaxError(null, "JSON did not contain the correct type, expected " + cls.getSimpleName() + ".", true);
        }
        return cls.cast(readTokenValue);
    }

    public DataState getState() {
        return (DataState) ((StateCell) delegate).getValue();
    }

    /**
     * A null delegate makes this a no-op. Otherwise the input method is asked to hide the soft
     * keyboard for the view's window.
     */
    public void hideKeyboard() {
        View view = (View) delegate;
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService("input_method");
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean performAction(int i, int i2, Bundle bundle) {
        return false;
    }

    /**
     * Shifts the three slots down and drops the oldest, e.g. [A, B, C] with D pushed becomes [D,
     * A, B]. delegate must hold at least three entries, as the kind 6 constructor makes.
     */
    public void pushHistory( RecentItem item) {
        RecentItem incoming = item;
        for (int i = 0; i < 3; i++) {
            RecentItem[] items = (RecentItem[]) delegate;
            RecentItem displaced = items[i];
            items[i] = incoming;
            incoming = displaced;
        }
    }

    /**
     * A key listed in MediaMetadataCompat.g must be registered with type 2 to take a Bitmap, while
     * unlisted keys are accepted. putLong requires type 0 and putString type 1.
     */
    public void putBitmap( String str,  Bitmap bitmap) {
        ArrayMap<String, Integer> arrayMap = MediaMetadataCompat.g;
        if (!arrayMap.containsKey(str) || arrayMap.get(str).intValue() == 2) {
            ((Bundle) delegate).putParcelable(str, bitmap);
            return;
        }

        throw new IllegalArgumentException(ConcatHelper.concat("The ", str, " key cannot be used to put a Bitmap"));
    }

    public void putLong( String str, long j) {
        ArrayMap<String, Integer> arrayMap = MediaMetadataCompat.g;
        if (!arrayMap.containsKey(str) || arrayMap.get(str).intValue() == 0) {
            ((Bundle) delegate).putLong(str, j);
            return;
        }

        throw new IllegalArgumentException(ConcatHelper.concat("The ", str, " key cannot be used to put a long"));
    }

    public void putString( String str,  String str2) {
        ArrayMap<String, Integer> arrayMap = MediaMetadataCompat.g;
        if (!arrayMap.containsKey(str) || arrayMap.get(str).intValue() == 1) {
            ((Bundle) delegate).putCharSequence(str, str2);
            return;
        }

        throw new IllegalArgumentException(ConcatHelper.concat("The ", str, " key cannot be used to put a String"));
    }

    /**
     * Kind 14 clears the writer's sink wrapper and refreshes it, kind 15 clears the StreamOwner's
     * sink, and every other kind clears a SinkHolder's sink.
     */
    @Override
    public void onCancel( Object obj) {
        switch (kind) {
            case 14:
                JsonWriterHolder writer = ((TextInputBinding) delegate).writer;
                writer.sinkWrapper = null;
                writer.refresh();
                return;
            case 15:
                ((StreamOwner) delegate).eventSink = null;
                return;
            default:
                ((SinkHolder) delegate).eventSink = null;
                return;
        }
    }

    /**
     * The mirror of onCancel for the same kinds. The sink must be an EventSinkImpl; kind 14 wraps
     * it before handing it to the writer and refreshes.
     */
    @Override
    public void onListen( Object obj,  EventSink eventSink) {
        switch (kind) {
            case 14:
                EventSinkImpl sink = (EventSinkImpl) eventSink;
                EventSinkWrapper wrapper = new EventSinkWrapper();
                wrapper.sink = sink;
                JsonWriterHolder writer = ((TextInputBinding) delegate).writer;
                writer.sinkWrapper = wrapper;
                writer.refresh();
                return;
            case 15:
                ((StreamOwner) delegate).eventSink = (EventSinkImpl) eventSink;
                return;
            default:
                ((SinkHolder) delegate).eventSink = (EventSinkImpl) eventSink;
                return;
        }
    }

    /**
     * Kind 10 cancels the CompletionHelper task reached through the nested holder. Every other
     * kind counts down the latch in delegate.
     */
    @Override
    public void onSuccess( Object obj) {
        switch (kind) {
            case 10:
                ((CompletionHelper) ((TaggedHolder) delegate).delegate).task.cancel();
                return;
            default:
                ((CountDownLatch) delegate).countDown();
                return;
        }
    }

    /**
     * Finds a view to act on: the anchor itself if it edits text, else the focused view in its
     * window, else the content root. Work is posted only if that view has window focus; a null
     * delegate does nothing.
     */
    public void requestFocusIfNeeded() {
        View anchor = (View) delegate;
        if (anchor != null) {
            View view;
            if (anchor.isInEditMode() || anchor.onCheckIsTextEditor()) {
                anchor.requestFocus();
                view = anchor;
            } else {
                view = anchor.getRootView().findFocus();
            }
            if (view == null) {
                view = anchor.getRootView().findViewById(android.R.id.content);
            }
            if (view != null && view.hasWindowFocus()) {
                view.post(new AnimationEndAction(view, 0));
            }
        }
    }

    /**
     * A compare-and-set loop that retries until no other writer changed the cell in between. A
     * replaceable or uninitialized state is always replaced. A versioned state is replaced only by
     * a higher version, e.g. 3 by 5 but not 3 by 3. A terminal state is kept, and any other state
     * throws StateError.
     */
    public void compareAndSetState(DataState newState) {
        StateCell cell = (StateCell) delegate;
        Object current;
        Object next;
        do {
            current = cell.getValue();
            DataState state = (DataState) current;
            next = state;
            if (next instanceof ReplaceableState || Checks.areEqual(next, UninitializedState.INSTANCE)) {
                next = newState;
            } else if (next instanceof VersionedState) {
                // Only a newer version replaces the current state.
                if (newState.version > state.version) {
                    next = newState;
                }
            } else if (!(next instanceof TerminalState)) {
                throw new StateError(6, (byte) 0);
            }
            // The cell stores null as a marker symbol.
            Symbol nullSymbol = Symbols.NULL;
            if (current == null) {
                current = nullSymbol;
            }
            if (next == null) {
                next = nullSymbol;
            }
        } while (!cell.compareAndSet(current, next));
    }

    /**
     * Kind 7 collects from a DataFlow delegate through a mode 0 MappingCollector, and all other
     * kinds from a SourceFlow through mode 1. A suspension marker is passed through, and any other
     * result becomes Unit.
     */
    @Override
    public Object collect( DataCollector collector,  Continuation continuation) {
        switch (kind) {
            case 7:
                Object r = ((DataFlow) delegate).collect(new MappingCollector(collector, 0), continuation);

                return r == SuspendState.COROUTINE_SUSPENDED ? r : UnitValue.INSTANCE;
            default:
                Object r2 = ((SourceFlow) delegate).collect(new MappingCollector(collector, 1), continuation);

                return r2 == SuspendState.COROUTINE_SUSPENDED ? r2 : UnitValue.INSTANCE;
        }
    }

    /**
     * Kind 20 with an AtomicBoolean holding the given initial value.
     */
    public TaggedHolder(boolean z) {
        this(new AtomicBoolean(z), 20);
    }

    /**
     * Kind 2. From API 30 the delegate is an insets-controller holder for the view; earlier
     * versions get a nested kind 1 holder.
     */
    public TaggedHolder( View view) {
        kind = 2;

        if (Build.VERSION.SDK_INT >= 30) {
            InsetsControllerHolder controllerHolder = new InsetsControllerHolder(view, 1);
            controllerHolder.view = view;
            delegate = controllerHolder;
        } else {
            delegate = new TaggedHolder(view, 1);
        }
    }

    public TaggedHolder( TextView textView) {
        this(new TextViewHelper(textView), 29);
    }

    public TaggedHolder( EditText editText) {
        this(new JsonWriterHolder(editText), 28);
    }

    /**
     * Sets delegate by kind: 6 a three-slot history array, 9 a nested kind 12 holder, 11 a latch
     * that one onSuccess or onFailure releases, 12 a new Task, 23 nothing. Unlisted kinds get an
     * accessibility node provider chosen by API level 26.
     */
    public TaggedHolder( int i) {
        kind = i;

        switch (i) {
            case 6:
                delegate = new RecentItem[3];
                return;
            case 9:
                Object releaseTask = new TaggedHolder(12);

                delegate = releaseTask;
                return;
            case 11:
                delegate = new CountDownLatch(1);
                return;
            case 12:
                delegate = new Task();
                return;
            case 16:
                delegate = new AtomicInteger(0);
                return;
            case 18:
                delegate = new StateCell(UninitializedState.INSTANCE);
                return;
            case 23:
                return;
            case 24:
                delegate = new Bundle();
                return;
            default:
                if (Build.VERSION.SDK_INT >= 26) {
                    delegate = new NodeProviderModern(this);
                    return;
                }
                delegate = new NodeProviderBase(this);
        }
    }

    /**
     * Kind 5. From API 25 the values are wrapped in UriContentInfo, otherwise in a t_2.
     */
    public TaggedHolder( Uri uri,  ClipDescription clipDescription, Uri uri2) {
        kind = 5;

        if (Build.VERSION.SDK_INT >= 25) {
            delegate = new UriContentInfo(uri, clipDescription, uri2);
        } else {
            delegate = new t_2(11, uri, clipDescription, uri2);
        }
    }

    /**
     * Kind 24. The metadata's bundle is copied into a new Bundle, so later puts go into the copy
     * and not the metadata's own Bundle.
     */
    public TaggedHolder( MediaMetadataCompat mediaMetadataCompat) {
        kind = 24;

        Bundle bundle = new Bundle(mediaMetadataCompat.c);

        delegate = bundle;
        t_2.F(bundle);
    }
}
