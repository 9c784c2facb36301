/*
 * Displays one special mode as a row with a title, an icon, a description, a start/stop button, a
 * progress spinner and a remaining-time line, and turns button clicks into mode change requests on
 * the default EventBus. The owner pushes status in through the package-private setters and then
 * calls update. update picks the button text, spinner and visibility from the waiting flag, the
 * state and the time left until expire. Starting a mode runs a date picker and then a custom hour
 * and minute dialog; their results meet in _selected_expire_date and expire before a
 * ModeChangeEvent is posted. Child views must be bound from outside before init runs.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.shared.logger.Logger;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.ProgressView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SpecialModeItem extends LinearLayout {
    
    /**
     * Checked first by modeTimerClick, so a click does nothing while this is false. It changes
     * only through setButtonState.
     */
    boolean click_enabled = true;
    /**
     * Date chosen in the date picker. The time dialog's OK handler copies it and overwrites the
     * hour, minute, second and millisecond.
     */
    Date _selected_expire_date=new Date(); 

    TextView modeTitle, modeIcon, modeDecription;
    Button buttonText;
    RelativeLayout specialmodes_progressbar_container;
    TextView remaining_time_text;
    ProgressView modeProgress;

    /**
     * Values for setWaiting. update shows the activating text and starts the spinner for
     * WAIT_ACTIVATING, and shows the pending text for any other non-zero value.
     */
    static final int WAIT_NONE=0;
    static final int WAIT_ACTIVATING=1;
    static final int WAIT_DEACTIVATING=2;

    // data
    boolean state = false;
    /**
     * Starts as true while state starts false. The first update for a stopped mode with no wait
     * pending therefore sees a change, runs the full reset and posts ModuleDataUpdatedEvent once.
     */
    boolean prevState=true;
    /**
     * Milliseconds left until expire, as set by setDuration or computed by the time dialog.
     */
    long duration = 0;
    Date expire = new Date();
    private int wait=WAIT_NONE;
    /**
     * Mode id copied into each ModeChangeEvent; it stays -1 until setModeItem is called.
     */
    private int current_mode_item = -1;

    /**
     * True once the spinner has been started for a running mode, so repeated update calls do not
     * restart it.
     */
    boolean started = false;
    
    static final int GARAGE_MODE=1;
    static final int TRANSPORT_MODE=2;
    static final int DISBLED_MODE=3;

    CobraAppLib appLib = CobraAppLib_.getInstance_(null);

 
    
    /**
     * Request to switch a mode on or off until newExpire. duration is fixed at construction as
     * newExpire minus now: a stop request built with new Date() gets about 0, and an expiry one
     * hour ahead gets about 3,600,000. A null newExpire throws NullPointerException here.
     */
    public static class ModeChangeEvent extends AppEvent {
        private int itemChanged = -1;
        private boolean status = false;
        private long duration = 0;
        private Date newExpire;

        public ModeChangeEvent(Object sender,boolean status, int item, Date newExpire) {
            super(sender);
            this.status = status;
            this.itemChanged = item;
            this.newExpire = newExpire;

            duration = newExpire.getTime() - new Date().getTime();
        }

        public int getItemChanged() {
            return itemChanged;
        }

        public Date getNewExpire() {
            return newExpire;
        }

        public long getDuration() {
            return duration;
        }

        public boolean getStatus() {
            return status;
        }
    }
    
    /**
     * Carries only the requested on/off value for a pending change. ModeTransportPendingEvent and
     * ModeGaragePendingEvent below have the same shape.
     */
    public static class ModeDisabledPendingEvent extends AppEvent {
        private boolean new_status = false;
        public ModeDisabledPendingEvent(Object sender,boolean new_status) {
            super(sender);
            this.new_status = new_status;
        }

        public boolean getStatus() {
            return new_status;
        }
    }
    
    public static class ModeTransportPendingEvent extends AppEvent {
        private boolean new_status = false;
        public ModeTransportPendingEvent(Object sender,boolean new_status) {
            super(sender);
            this.new_status = new_status;
        }

        public boolean getStatus() {
            return new_status;
        }
    }
    
    public static class ModeGaragePendingEvent extends AppEvent {
        private boolean new_status = false;
        public ModeGaragePendingEvent(Object sender,boolean new_status) {
            super(sender);
            this.new_status = new_status;
        }

        public boolean getStatus() {
            return new_status;
        }
    }
    

    /**
     * Reports the resulting status for an item; the constructor sets only status and item.
     */
    public static class ModeChangeCompleteEvent extends AppEvent {
        private int itemChanged = -1;
        private boolean status = false;
        private long duration = 0;

        public ModeChangeCompleteEvent(Object sender,boolean status,int item) {
            super(sender);
            this.status = status;
            this.itemChanged = item;
            
        }

        public int getItemChanged() {
            return itemChanged;
        }

        public long getDuration() {
            return duration;
        }

        public boolean getStatus() {
            return status;
        }

        
    }
    
    /**
     * Carries the same item and status as a completed change, plus the expiry, the duration and
     * the exception. Unlike ModeChangeEvent, item comes before status in the parameter list. The
     * exception is stored in an inherited error field.
     */
    public static class ModeChangeCompleteWithErrorEvent extends AppEvent {
        private int itemChanged = -1;
        private boolean status = false;
        private long duration = 0;
        private Date newExpire;
        
        public ModeChangeCompleteWithErrorEvent(Object sender, int item,boolean status,Date newExpire,long duration,Exception error) {
            super(sender);
            this.status = status;
            this.newExpire = newExpire;
            this.duration = duration;
            this.itemChanged=item;
            this.error=error;
        }

        public int getItemChanged() {
            return itemChanged;
        }

        public long getDuration() {
            return duration;
        }

        public boolean getStatus() {
            return status;
        }
        
        public Date getExpire() {
            return newExpire;
        }

        
    }

    /**
     * Leaves every child view null. The views are bound and init is run afterward, so nothing here
     * may touch them.
     */
    public SpecialModeItem(Context context) {
        super(context);
    }

    /**
     * Styles the child views once they are bound
     */
    void init() {
        // Each view used here must already be bound, or this throws NullPointerException.
        modeIcon.setTypeface(appLib.getAppIconsFont());
        modeIcon.setTextColor(appLib.getAppConfig().getPrimaryColor());

        modeTitle.setTypeface(appLib.getAppFont());
        modeTitle.setTextColor(appLib.getAppConfig().getDefaultTextColor());
        
        modeDecription.setTypeface(appLib.getAppFont());
        modeDecription.setTextColor(appLib.getAppConfig().getDefaultTextColor());

        
        Utils.tintButton(buttonText,appLib.getAppConfig().getPrimaryColor(),appLib.getAppConfig().getPrimaryTextColor());
        // All-caps display is turned off first; otherwise the title-cased text would still show in
        // capitals.
        if(appLib.getAppConfig().titleCaseButtons){
            buttonText.setAllCaps(false);
            buttonText.setText(Utils.toTitleCase(buttonText.getText()));
        }
        
        // Resets the spinner and the started flag and hides the time container, so the first
        // update for a running mode starts the spinner fresh.
        modeProgress.setProgress(0.0f);
        started = false;
        //set progress bar invisible at the program start
        specialmodes_progressbar_container.setVisibility(View.GONE);
    }

    /**
     * Set texts and icon with a single call
     * 
     * @param title Mode title
     * @param description Mode description
     * @param icon Mode icon (unicode text)
     */
    public void setTexts(String title, String description, String icon) {
        modeTitle.setText(title);
        modeIcon.setText(icon);
        modeDecription.setText(description);
    }

    /**
     * Action invoked when a start/stop button is pressed
     */
    public void modeTimerClick() {
        if (!click_enabled)
            return;
        // A running mode is stopped by posting a ModeChangeEvent with status false and an expiry
        // of now, followed by a data-updated event. state itself is not changed here; it changes
        // only through setState, or through update once the expiry passes.
        if (state) {
            EventBus.getDefault().post(new ModeChangeEvent(this,false, current_mode_item, new Date()));
            EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
        } else {
            // The context must be a FragmentActivity to supply a fragment manager. Otherwise the
            // ClassCastException is logged and no picker opens.
            try{
                // open Material design DatePickerDialog, then the time picker
                FragmentManager fm = ((FragmentActivity)getContext()).getSupportFragmentManager();

                Calendar today=Calendar.getInstance();
                
                // Every date limit passed here is derived from today's Calendar fields.
                Dialog.Builder builder=new DatePickerDialog.Builder(R.style.Base_Vodafone_DatePicker,
                         today.get(Calendar.DAY_OF_MONTH),today.get(Calendar.MONTH),today.get(Calendar.YEAR),
                         today.get(Calendar.DAY_OF_MONTH),today.get(Calendar.MONTH)+1,today.get(Calendar.YEAR),
                         today.get(Calendar.DAY_OF_MONTH),today.get(Calendar.MONTH),today.get(Calendar.YEAR)){
                    @Override
                    public Dialog build(Context context) {
                        // Recolors the dialog's two action buttons with the app's primary color
                        // after the base builder has created mDialog.
                        super.build(context);
                        mDialog.negativeActionTextColor(appLib.getAppConfig().getPrimaryColor());
                        mDialog.positiveActionTextColor(appLib.getAppConfig().getPrimaryColor());
                        return mDialog;
                    }
                    
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog mDatePickerDialog = (DatePickerDialog)fragment.getDialog();
                        mDatePickerDialog.getFormattedDate(SimpleDateFormat.getDateInstance());
                        try{
                            // Keeps the picked day and then opens the time dialog, which supplies
                            // the hour and minute before any event is sent.
                            _selected_expire_date=mDatePickerDialog.getCalendar().getTime();
                            showTimerPicker();
                            super.onPositiveActionClicked(fragment);
                        }catch(Exception e){
                            
                        }
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }                
                };
                builder.positiveAction(getResources().getString(R.string.picker_ok)).negativeAction(getResources().getString(R.string.picker_cancel));
                
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(fm, null);               
                
            } catch (ClassCastException e) {
                Logger.error("", "Can't get fragment manager",new Object[0]);
            }
        }
    }

    /**
     * Enable/Disable the start button
     */
    public void setButtonState(boolean enabled) {
        click_enabled = enabled;
    }
    
    /**
     * Shows a custom hour and minute chooser prefilled with the current time and zero-padded to
     * two digits, so 7 becomes 07. Its OK button combines the chosen time with
     * _selected_expire_date and posts a start request only if the result is more than a minute
     * ahead.
     */
    private void showTimerPicker(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View layout = inflater.inflate(R.layout.time_picker_dialog_content, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
        
        final Calendar cal=Calendar.getInstance();
        ((TextView)layout.findViewById(R.id.tp_hour)).setText((cal.getTime().getHours()>9?"":"0")+cal.getTime().getHours());
        ((TextView)layout.findViewById(R.id.tp_minute)).setText((cal.getTime().getMinutes()>9?"":"0")+cal.getTime().getMinutes());
        layout.findViewById(R.id.h_up).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                TextView tv=((TextView)layout.findViewById(R.id.tp_hour));
                // Hours wrap around: 23 plus one becomes 0, and 0 minus one becomes 23. parseInt
                // reads padded text such as 07 as 7.
                int value=Integer.parseInt(tv.getText().toString())+1;
                if(value>23)value=0;
                tv.setText((value>9?"":"0")+value);
            }
        });
        layout.findViewById(R.id.h_down).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                TextView tv=((TextView)layout.findViewById(R.id.tp_hour));
                int value=Integer.parseInt(tv.getText().toString())-1;
                if(value<0)value=23;
                tv.setText((value>9?"":"0")+value);
            }
        });
        layout.findViewById(R.id.m_up).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                TextView tv=((TextView)layout.findViewById(R.id.tp_minute));
                int value=Integer.parseInt(tv.getText().toString())+1;
                // Minutes wrap the same way within 0 to 59.
                if(value>59)value=0;
                tv.setText((value>9?"":"0")+value);
            }
        });
        layout.findViewById(R.id.m_down).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                TextView tv=((TextView)layout.findViewById(R.id.tp_minute));
                int value=Integer.parseInt(tv.getText().toString())-1;
                if(value<0)value=59;
                tv.setText((value>9?"":"0")+value);
            }
        });
        builder.setView(layout);        
        ((TextView)layout.findViewById(R.id.tp_title)).setText(getContext().getString(R.string.sm_please_select_end_time));
        builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int hour=Integer.parseInt(((TextView)layout.findViewById(R.id.tp_hour)).getText().toString());
                int minute=Integer.parseInt(((TextView)layout.findViewById(R.id.tp_minute)).getText().toString());
                Calendar new_date=Calendar.getInstance();
                // Starts from the picked date and replaces the time of day, zeroing seconds and
                // milliseconds so the expiry lands on a whole minute.
                new_date.setTime(_selected_expire_date);
                
                new_date.set(Calendar.HOUR_OF_DAY, hour);
                new_date.set(Calendar.MINUTE, minute);
                new_date.set(Calendar.SECOND, 0);
                new_date.set(Calendar.MILLISECOND, 0);
                
                // expire is stored even when the choice is rejected below.
                expire = new_date.getTime();
                //expire to millis - current millis    =  millis of timer
                Calendar temp_date=Calendar.getInstance();
                long diff=expire.getTime()-temp_date.getTime().getTime();
                duration=diff;
                Logger.debug("time selected, diff="+diff+", expire:"+expire);
                // Requires more than 60,000 ms of lead time. At 14:30:20, choosing 14:31 the same
                // day gives 40 s and shows the invalid-date alert, while 14:32 gives 100 s and
                // posts the start request. A past date gives a negative difference and is rejected
                // the same way. The alert needs the context to be a CobraBaseActivity.
                if(diff>1000*60) {
                    EventBus.getDefault().post(new ModeChangeEvent(this,true, current_mode_item, expire));   
                }else {
                    //display here an error
                    CobraDialogFragment
                    .buildAlertDialog(null, 0, getContext().getString(R.string.info), getContext().getString(R.string.invalid_date_selected),
                                      true, getContext().getString(R.string.bt_ok))
                            .show(((CobraBaseActivity)getContext()).getSupportFragmentManager(), "invalid_date_dialog");
                }
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        
        final AlertDialog alertDialog = builder.create();
        
        // The dialog's buttons are only available once it is shown, so their colors are set in the
        // show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(appLib.getAppConfig().getPrimaryColor());
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(appLib.getAppConfig().getPrimaryColor());
            }
        });
        
        
        alertDialog.show();
                
    }
    
    
    
    /**
     * Set the state of the item
     */
    void setState(boolean s) {
        state = s;
    }

    /**
     * Takes one of the WAIT_ constants; any non-zero value overrides state in update.
     */
    void setWaiting(int w){
        wait=w;
    }
    
    /**
     * set the remaining time for the timer
     */
    void setDuration(long d) {
        duration = d;
    }

    /**
     * Set the expire date when the timer ends
     */
    void setExpire(Date e) {
        expire = e;
    }

    void setModeItem(int i) {
        current_mode_item = i;
    }

    /**
     * Update the view with the values about mode status etc.
     */
    void update() {
        // A pending wait takes priority over state. The time container is hidden, and only the
        // button text reflects the wait, plus the spinner when activating.
        if (wait!=WAIT_NONE) {
            specialmodes_progressbar_container.setVisibility(View.GONE);
            if (wait==WAIT_ACTIVATING) {
                buttonText.setText(getResources().getString(R.string.specialmodes_activating_command));
                modeProgress.start();
            } else {
                buttonText.setText(getResources().getString(R.string.specialmodes_pending_command));
            }
        } else if (state) {
            wait=WAIT_NONE;
            Calendar cal = Calendar.getInstance();
            // With a null expire, nothing in the view changes for a running mode.
            if (expire != null) {
                // Splits the time left into parts. 93,784,000 ms gives 1 day, 2 hours, 3 minutes
                // and 4 seconds, shown as days and hours only. 3,725,000 ms gives 1:02:05. Under
                // an hour the hours part is 0.
                long millis = expire.getTime() - cal.getTime().getTime();
                long secs = millis/1000;
                long seconds = secs % 60;
                long minutes = (millis/(1000 * 60)) % 60;
                long hours = (millis/(1000 * 60 * 60)) % 24;
                long days = (millis/(1000 * 60 * 60 * 24));
                String time="";
                if(days>0)
                    time=days+getResources().getString(R.string.days_letter)+":"+hours+getResources().getString(R.string.hours_letter);
                else if(hours>0){
                    time=hours+":"+(minutes>9?"":"0")+minutes+":"+(seconds>9?"":"0")+seconds;
                }else if(minutes>0){
                    time="0:"+(minutes>9?"":"0")+minutes+":"+(seconds>9?"":"0")+seconds;
                }else{
                    time="0:00:"+(seconds>9?"":"0")+seconds;
                }
                    
                remaining_time_text.setText(getResources().getString(R.string.special_modes_remaining_time) +" " + time );
                // Whole seconds are truncated, so 999 ms left already counts as expired. The mode
                // then switches locally to stopped, shows the start text, hides the container,
                // stops the spinner and posts a data-updated event.
                if(secs <= 0){
                    if(state || prevState!=state){ //go in stop mode if and only if the module is in started mode, of the previous state of the mode client side was started
                        state=false;
                        buttonText.setText(getResources().getString(R.string.mode_start_text));
                        EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
                        specialmodes_progressbar_container.setVisibility(View.GONE);
                        modeProgress.stop();
                        started=false;
                    }                                                                            
                } else {
                    // Still running: the container and the stop text are shown, and the spinner is
                    // started only on the first such pass.
                    specialmodes_progressbar_container.setVisibility(View.VISIBLE);
                    buttonText.setText(getResources().getString(R.string.mode_stop_text));
                    if (!started) {
                        started = true;
                        modeProgress.start();
                    }
                }
            }
        } else {
            // On a change to stopped, including a first update while stopped, the view is fully
            // reset and one data-updated event is posted; otherwise only the start text is set.
            if(prevState!=state) {
                wait=WAIT_NONE;
                modeProgress.setProgress(0.0f);
                modeProgress.stop();
                started = false;
                buttonText.setText(getResources().getString(R.string.mode_start_text));
                EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
                specialmodes_progressbar_container.setVisibility(View.GONE);
            }else if(!state) {
                buttonText.setText(getResources().getString(R.string.mode_start_text));
            }
                
        }
        // Recorded after any local switch to stopped, so the pass after an expiry sees no change
        // and does not post the data-updated event again.
        prevState=state;
    }
}
