/*
 * Extends MessagesFragment with view binding, lifecycle wiring and thread routing. onCreate
 * registers the fragment as a listener on its own notifier, and onCreateView keeps the root view.
 * onViewCreated then fires the notifier, so onViewChanged looks up each widget by id and calls
 * prepareViews. The dialog methods run at once on the main thread and are posted to it from other
 * threads, while the display methods are always posted. The mark and load methods run the
 * superclass body on a background executor, and onDestroyView clears the root and every bound
 * widget field.
 */
package com.tordefen.mobile.messagesmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessagesFragment_
    extends MessagesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered during onCreate and is fired once per view creation in
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned from onCreateView. It is null before creation and after onDestroyView,
     * and then internalFindViewById finds nothing.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static register call in init_ adds to whichever notifier is current, so this one is
        // swapped in first. The previous notifier is put back afterwards, leaving the outer one
        // unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib is already set when the superclass code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null rather than throwing when no view exists. Because of the unchecked cast, a
        // wrong expected type fails at the caller's assignment, not here.
        return ((T)(((contentView_ == null)?null:contentView_.findViewById(id))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass wins, and the messages_fragment layout is inflated
        // only when it returns null. Attach is false because the fragment manager adds the view to
        // the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.messages_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing these fields lets the destroyed view hierarchy be released while the fragment
        // instance survives. They are filled again on the next onViewChanged.
        super.onDestroyView();
        contentView_ = null;
        messagesSwipeContainer = null;
        message_header = null;
        window_title = null;
        message_counter = null;
        switch_mode = null;
        loader = null;
        message_list = null;
        message_layout = null;
        txtNoMessages = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass has handled the new view, so the lookups in onViewChanged see
        // the complete hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Returns a builder whose collected arguments build attaches to a new MessagesFragment_.
     */
    public static MessagesFragment_ .FragmentBuilder_ builder() {
        return new MessagesFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null if its id is missing from the layout, and a view of another type
        // throws ClassCastException here.
        messagesSwipeContainer = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.messagesSwipeContainer));
        message_header = ((RelativeLayout) hasViews.internalFindViewById(R.id.message_header));
        window_title = ((TextView) hasViews.internalFindViewById(R.id.window_title));
        message_counter = ((TextView) hasViews.internalFindViewById(R.id.message_counter));
        switch_mode = ((SwitchCompat) hasViews.internalFindViewById(R.id.switch_mode));
        loader = ((ProgressBar) hasViews.internalFindViewById(R.id.loader));
        message_list = ((ListView) hasViews.internalFindViewById(R.id.message_list));
        message_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.message_layout));
        txtNoMessages = ((TextView) hasViews.internalFindViewById(R.id.txtNoMessages));
        // Called only after all nine fields are assigned, so prepareViews can rely on them.
        prepareViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Compares the calling thread with the main looper's thread. On the main thread the dialog
        // is shown synchronously; from any other thread it is posted with no delay and shown
        // later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MessagesFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Uses the same main-thread check as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MessagesFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        // Same dispatch rule. The dialog and tag are captured as finals, so the posted task sees
        // the values passed in this call.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MessagesFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MessagesFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    @Override
    protected void showMessageUnreaded() {
        // Posted even when already on the main thread, so the superclass body runs after the
        // current call returns rather than inside it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MessagesFragment_.super.showMessageUnreaded();
            }
        }, 0L);
    }

    @Override
    protected void showMessageReaded() {
        // Posted unconditionally, the same way as showMessageUnreaded.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MessagesFragment_.super.showMessageReaded();
            }
        }, 0L);
    }

    @Override
    public void toggleLoaderMessage(final boolean loading) {
        // Posted unconditionally, with the loading flag captured at call time.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MessagesFragment_.super.toggleLoaderMessage(loading);
            }
        }, 0L);
    }

    @Override
    public void markMessageAsReaded(final String code) {
        // Returns at once while the superclass body runs off the main thread. Any exception it
        // throws is passed to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("markMessageAsReadedThread", 0L, "") {
            @Override
            public void execute() {
                try {
                    MessagesFragment_.super.markMessageAsReaded(code);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void markMessagesAsReaded(final ArrayList<String> eventTags) {
        // The list reference itself is captured, so changes the caller makes to it before the task
        // runs are seen by the superclass.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("markMessagesAsReadedThread", 0L, "") {
            @Override
            public void execute() {
                try {
                    MessagesFragment_.super.markMessagesAsReaded(eventTags);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loadUnreadMessages() {
        // Runs the superclass load on the background executor. The caller returns immediately and
        // gets no value back.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadUnreadedMessagesThread", (0), ("")) {
            public void execute() {
                try {
                    MessagesFragment_.super.loadUnreadMessages();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }

    @Override
    void loadReadMessages() {
        // Same background pattern as loadUnreadMessages.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadReadedMessagesThread", (0), ("")) {
            public void execute() {
                try {
                    MessagesFragment_.super.loadReadMessages();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }

    /**
     * Inherits argument collection from FragmentBuilder, and build is its only override.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MessagesFragment>
    {


        @Override
        public MessagesFragment build() {
            // Creates the subclass so the built fragment gets the binding and thread routing
            // above, even though the declared return type is MessagesFragment.
            MessagesFragment_ fragment_ = new MessagesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
