/*
 * Wraps LoginFragment to wire up the login screen. It inflates fragment_login when the parent
 * supplies no view, looks up each widget into the inherited fields, attaches click handlers that
 * forward to the parent's handler methods, and reroutes many parent methods onto the main thread
 * or a background executor. The calls run in a fixed order: onCreate registers this fragment with
 * its own notifier and sets appLib, onCreateView stores contentView_, onViewCreated fires the
 * notifier so onViewChanged binds views and calls initViews, and onDestroyView clears every
 * reference. Instances come from builder() or from a plain constructor call.
 */
package com.tordefen.mobile.loginmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginFragment_
    extends LoginFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance. Listeners registered while it is the current notifier, during
     * onCreate, are the ones notifyViewChanged reaches from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned by onCreateView and the only place internalFindViewById searches. It is
     * null before onCreateView runs and after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration inside init_ lands on it rather
        // than on whichever notifier was current. The previous notifier is put back afterwards, so
        // code outside this call still sees its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib is already set while the parent's onCreate
        // executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before the view exists or after it is destroyed, lookups return null instead of
        // throwing. The null checks in onViewChanged then skip attaching listeners.
        if (contentView_ == null) {
            return null;
        }
        // The cast is unchecked, so a view of the wrong type only fails as a ClassCastException
        // where the caller assigns the result.
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may build the view itself. Only a null result falls back to inflating
        // fragment_login, with attachToRoot false because the fragment manager attaches the
        // returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fields are cleared after super so the parent's onDestroyView can still use the
        // widgets. Dropping the references lets the old view hierarchy be collected while the
        // fragment object lives on, and onViewChanged rebinds them for the next view.
        super.onDestroyView();
        contentView_ = null;
        rootView = null;
        bgImageView = null;
        txtVersion = null;
        txtUsername = null;
        txtPassword = null;
        btLogin = null;
        btDemo = null;
        btVideoTutorial = null;
        btWeb = null;
        btForgotPassword = null;
        llVideoTutorial = null;
        loginPanel = null;
        askPasscodePanel = null;
        btSetPasscode = null;
        btIgnorePasscode = null;
        lblLoginTitle = null;
        ivLogoLogin = null;
        ivLogoTerms = null;
        ivLogoPrivacy = null;
        ivLogoLoginTablet = null;
        ivLogoTermsTablet = null;
        ivLogoPrivacyTablet = null;
        title_privacy = null;
        txt_privacy = null;
        chkShowPwd = null;
        login_termsLayout = null;
        login_privacyLayout = null;
        btAcceptTerms = null;
        btRefuseTerms = null;
        btAcceptPrivacy = null;
        btRefusePrivacy = null;
        askEmailForgotPassword = null;
        txtUsernameForgotPassword = null;
        btAskEmailForgotPassword = null;
        btCancelForgotPassword = null;
        txt_terms = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Attaches to the current notifier, which onCreate has just set to onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier fires only after super.onViewCreated returns, so the widget fields are
        // still null, or cleared from a previous view, while the parent's onViewCreated runs.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each call gives a fresh builder, and arguments collected on it are set on the fragment at
     * build time.
     */
    public static LoginFragment_ .FragmentBuilder_ builder() {
        return new LoginFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null when the inflated layout lacks that id, and the field then stays
        // null. The casts fix each field's widget type.
        rootView = ((RelativeLayout) hasViews.internalFindViewById(R.id.login_view_root));
        bgImageView = ((ImageView) hasViews.internalFindViewById(R.id.bgImageView));
        txtVersion = ((TextView) hasViews.internalFindViewById(R.id.txtVersion));
        txtUsername = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtUsername));
        txtPassword = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtPassword));
        btLogin = ((Button) hasViews.internalFindViewById(R.id.btLogin));
        btDemo = ((Button) hasViews.internalFindViewById(R.id.btDemo));
        btVideoTutorial = ((Button) hasViews.internalFindViewById(R.id.btVideoTutorial));
        btWeb = ((Button) hasViews.internalFindViewById(R.id.btweb));
        btForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btForgotPassword));
        llVideoTutorial = ((LinearLayout) hasViews.internalFindViewById(R.id.llVideoTutorial));
        loginPanel = ((ViewGroup) hasViews.internalFindViewById(R.id.loginPanel));
        askPasscodePanel = ((ViewGroup) hasViews.internalFindViewById(R.id.askPasscodePanel));
        btSetPasscode = ((Button) hasViews.internalFindViewById(R.id.btSetPasscode));
        btIgnorePasscode = ((Button) hasViews.internalFindViewById(R.id.btIgnorePasscode));
        lblLoginTitle = ((TextView) hasViews.internalFindViewById(R.id.lblLoginTitle));
        ivLogoLogin = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLogin));
        ivLogoTerms = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoTerms));
        ivLogoPrivacy = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoPrivacy));
        ivLogoLoginTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLoginTablet));
        ivLogoTermsTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoTermsTablet));
        ivLogoPrivacyTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoPrivacyTablet));
        title_privacy = ((TextView) hasViews.internalFindViewById(R.id.title_privacy));
        txt_privacy = ((TextView) hasViews.internalFindViewById(R.id.txt_privacy));
        chkShowPwd = ((CheckBox) hasViews.internalFindViewById(R.id.chkShowPwd));
        // No cast here: the generic return type is inferred from the field's declared type.
        login_termsLayout = hasViews.internalFindViewById(R.id.login_termsLayout);
        login_privacyLayout = hasViews.internalFindViewById(R.id.login_privacyLayout);
        btAcceptTerms = ((Button) hasViews.internalFindViewById(R.id.btAcceptTerms));
        btRefuseTerms = ((Button) hasViews.internalFindViewById(R.id.btRefuseTerms));
        btAcceptPrivacy = ((Button) hasViews.internalFindViewById(R.id.btAcceptPrivacy));
        btRefusePrivacy = ((Button) hasViews.internalFindViewById(R.id.btRefusePrivacy));
        askEmailForgotPassword = ((ViewGroup) hasViews.internalFindViewById(R.id.askEmailForgotPassword));
        txtUsernameForgotPassword = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtUsernameForgotPassword));
        btAskEmailForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btAskEmailForgotPassword));
        btCancelForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btCancelForgotPassword));
        txt_terms = ((TextView) hasViews.internalFindViewById(R.id.txt_terms));
        // Each listener is attached only if its widget was found, so a layout without a given
        // control just leaves that action unwired.
        if (btForgotPassword != null) {
            btForgotPassword.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    forgotPasswordClicked();
                }

            }
            );
        }
        // The tutorial action is bound to the llVideoTutorial layout; btVideoTutorial gets no
        // listener in this method.
        if (llVideoTutorial!= null) {
            llVideoTutorial.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showVideoTutorial();
                }

            }
            );
        }
        if (btWeb!= null) {
            btWeb.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    btWebClicked();
                }

            }
            );
        }
        if (btAskEmailForgotPassword!= null) {
            btAskEmailForgotPassword.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    askEmailForgotPasswordClicked();
                }

            }
            );
        }
        if (btCancelForgotPassword!= null) {
            btCancelForgotPassword.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cancelForgotPasswordClicked();
                }

            }
            );
        }
        if (btLogin!= null) {
            btLogin.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    loginClicked();
                }

            }
            );
            // Returning true consumes the long press, so no ordinary click, and therefore no
            // loginClicked, follows loginLongClicked.
            btLogin.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    loginLongClicked();
                    return true;
                }

            }
            );
        }
        if (btSetPasscode!= null) {
            btSetPasscode.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    setPasscodeClicked();
                }

            }
            );
        }
        if (btDemo!= null) {
            btDemo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    demoClicked();
                }

            }
            );
        }
        if (btIgnorePasscode!= null) {
            btIgnorePasscode.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ignorePasscodeClicked();
                }

            }
            );
        }
        if (chkShowPwd!= null) {
            // This is a click listener, not a checked-change listener, so it fires on taps but not
            // when setChecked is called from code.
            chkShowPwd.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showPasswordclicked();
                }

            }
            );
        }
        if (btRefuseTerms!= null) {
            btRefuseTerms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    termsRefused();
                }

            }
            );
        }
        if (btRefusePrivacy!= null) {
            btRefusePrivacy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    privacyRefused();
                }

            }
            );
        }
        if (btAcceptTerms!= null) {
            btAcceptTerms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    termsAccepted();
                }

            }
            );
        }
        if (btAcceptPrivacy!= null) {
            btAcceptPrivacy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    privacyAccepted();
                }

            }
            );
        }
        // Called last, once every field is bound and every listener is attached.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent runs at once and synchronously. From any other thread the
        // call is posted with zero delay and returns before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_ .super.showProgressDialog(reqCode, message);
                }

            }
            , 0L);
        }
    }

    /**
     * Same thread rule as showProgressDialog: direct on the main thread, posted otherwise.
     */
    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_ .super.dismissDefaultProgressDialog();
                }

            }
            , 0L);
        }
    }

    /**
     * Same thread rule. The arguments are final so the posted Runnable can capture them.
     */
    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String message) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_ .super.dismissDialog(dialogFragment, message);
                }

            }
            , 0L);
        }
    }

    /**
     * Same thread rule as the other dialog overloads.
     */
    @Override
    public void dismissDialog(final String message) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_ .super.dismissDialog(message);
                }

            }
            , 0L);
        }
    }

    /**
     * Unlike the dialog methods, this always posts, even from the main thread. The error is shown
     * only after the current main-thread work finishes, never inside this call.
     */
    @Override
    void showLoginError(final Exception x) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.showLoginError(x);
            }

        }
        , 0L);
    }

    /**
     * Always posted to the main thread, like showLoginError.
     */
    @Override
    void showVersionError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.showVersionError();
            }

        }
        , 0L);
    }

    /**
     * Direct on the main thread, posted from other threads.
     */
    @Override
    public void startOffline() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.startOffline();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_ .super.startOffline();
                }

            }
            , 0L);
        }
    }

    /**
     * Always posted, so the navigation module launches after the caller returns.
     */
    @Override
    void launchNavigationModule() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.launchNavigationModule();
            }

        }
        , 0L);
    }

    /**
     * Always posted, so res is handled on the main thread even when the forgot-password work
     * finishes on a background thread.
     */
    @Override
    public void completeForgotPasswordSMI(final Object res) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.completeForgotPasswordSMI(res);
            }

        }
        , 0L);
    }

    /**
     * Always posted; OBDType is captured for the later run.
     */
    @Override
    void launchOBDWizard(final int OBDType) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.launchOBDWizard(OBDType);
            }

        }
        , 0L);
    }

    /**
     * Posted with a 500 ms delay, unlike every other posted call here. Suppose hideLoginPanel is
     * called 100 ms after this: hide runs at once, and the panel is shown again 400 ms later.
     */
    @Override
    void showLoginPanel() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.showLoginPanel();
            }

        }
        , 500L);
    }

    /**
     * Posted with no delay, so it can run before an earlier showLoginPanel that is still waiting
     * out its 500 ms.
     */
    @Override
    void hideLoginPanel() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.hideLoginPanel();
            }

        }
        , 0L);
    }

    /**
     * Always posted; both strings are captured for the main-thread call.
     */
    @Override
    public void showForgotPasswordFragment(final String q1, final String q2) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.showForgotPasswordFragment(q1, q2);
            }

        }
        , 0L);
    }

    /**
     * Always posted to the main thread.
     */
    @Override
    public void showAskPasscode() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.showAskPasscode();
            }

        }
        , 0L);
    }

    /**
     * Always posted to the main thread.
     */
    @Override
    public void showTerms() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.showTerms();
            }

        }
        , 0L);
    }

    /**
     * Always posted to the main thread.
     */
    @Override
    public void showPrivacy() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_ .super.showPrivacy();
            }

        }
        , 0L);
    }

    /**
     * Runs the parent's check on BackgroundExecutor and returns at once. Anything thrown is passed
     * to the default uncaught exception handler instead of being lost in the executor.
     */
    @Override
    void checkUserStatus() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_ .super.checkUserStatus();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * The login itself runs off the main thread. Any UI it touches must go through the posting
     * wrappers above, such as showLoginError or launchNavigationModule.
     */
    @Override
    void performLogin(final String username, final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_ .super.performLogin(username, password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Background run with the same error routing as checkUserStatus; completeForgotPasswordSMI is
     * its main-thread counterpart.
     */
    @Override
    public void doForgotPasswordSMI() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_ .super.doForgotPasswordSMI();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Background run; showForgotPasswordFragment is posted back to the main thread to display
     * results.
     */
    @Override
    public void retrieveSecurityQuestions() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_ .super.retrieveSecurityQuestions();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Background run, so its caller returns before the parent's work starts.
     */
    @Override
    void performLoginClicked() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_ .super.performLoginClicked();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder whose build returns a LoginFragment_ typed as LoginFragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<LoginFragment_ .FragmentBuilder_, LoginFragment>
    {


        @Override
        public LoginFragment build() {
            LoginFragment_ fragment_ = new LoginFragment_ ();
            // args holds whatever arguments were added through the builder before build was
            // called.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
