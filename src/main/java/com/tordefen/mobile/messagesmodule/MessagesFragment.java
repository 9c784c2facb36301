package com.tordefen.mobile.messagesmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.messagesmodule.adapters.ReadedListAdapter;
import com.tordefen.mobile.messagesmodule.adapters.UnreadedListAdapter;
import com.tordefen.mobile.shared.logger.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class  MessagesFragment extends CobraBaseFragment {




    protected BaseAdapter adapter;

    protected int currentSection =0;
    SwipeRefreshLayout messagesSwipeContainer;

    RelativeLayout message_header;

    TextView window_title;

    TextView message_counter;

    SwitchCompat switch_mode;

    ProgressBar loader;

    ListView message_list;

    LinearLayout message_layout;

    TextView txtNoMessages;

    View currentOpenedMap=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.messages_fragment, container, false);
    }

    public void prepareViews()
    {

        message_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //consumes touches so they don't reach the views behind
            }
        });

        message_header.setBackgroundColor(appConfig().getPrimaryColorDark());
        window_title.setTextColor(appConfig().getPrimaryTextColor());
        message_counter.setTextColor(appConfig().getPrimaryTextColor());
        switch_mode.setBackgroundColor(appConfig().getPrimaryTextColor());
        switch_mode.setShowText(false);


        final int thumbCheckedColor = -921103;
        final ColorStateList thumbStates = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_checked }, // checked
                        new int[] { -android.R.attr.state_checked }, // unchecked
                },
                new int[] {
                        thumbCheckedColor,
                        thumbCheckedColor
                }
        );



        Drawable wrappedDrawable = DrawableCompat.wrap(switch_mode.getThumbDrawable());
        DrawableCompat.setTintList(wrappedDrawable, thumbStates);
        switch_mode.setThumbDrawable(wrappedDrawable);

        final int trackUnCheckedColor = appConfig().getPrimaryColor();
        final int trackCheckedColor = appConfig().getAccentColorBase();
        final ColorStateList trackStates = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_checked }, // unchecked
                        new int[] { android.R.attr.state_checked }, // checked
                },
                new int[] {
                        trackUnCheckedColor,
                        trackCheckedColor
                }
        );


        Drawable trackwrappedDrawable = DrawableCompat.wrap(switch_mode.getTrackDrawable());
        DrawableCompat.setTintList(trackwrappedDrawable, trackStates);
        switch_mode.setTrackDrawable(trackwrappedDrawable);



        switch_mode.setChecked(true);
        switch_mode.setBackgroundColor(getResources().getColor(R.color.transparent));
        switch_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    showMessageUnreaded();

                } else {

                    showMessageReaded();
                }
            }
        });

        messagesSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                messagesSwipeContainer.setRefreshing(false);
                if(currentSection==0)
                    loadUnreadMessages();
                else
                    loadReadMessages();
            }
        });




    }



    protected void showMessageUnreaded()
    {
        if(!isResumed())
            return;

        message_list.setVisibility(View.GONE);
        window_title.setText(getString(R.string.new_messages_title));
        currentSection = 0;

        message_header.setBackgroundColor(appConfig().getPrimaryColorDark());
        loadUnreadMessages();
    }


    protected void showMessageReaded()
    {
        if(!isResumed()) {
            return;
        }
        message_list.setVisibility(View.GONE);
        window_title.setText(getString(R.string.read_messages_title));
        currentSection = 1;
        message_header.setBackgroundColor(getActivity().getResources().getColor(R.color.readed_background));
        loadReadMessages();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate must be called always for all activities and fragments.
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        //initialize universalimageloader configuration
        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(getActivity())
                        .build();
        ImageLoader.getInstance().init(config);


    }




    public static class MesssagesLoadedEvent extends AppEvent
    {



        public static final int UNREADED_MESSAGES =0;
        public static final int READED_MESSAGES =1;



        private NotificationListItem[] messages;
        private int type=-1;
        public MesssagesLoadedEvent(Object source, NotificationListItem[] messages, int type) {
            super(source);
            this.messages = messages;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public NotificationListItem[] getMessages() {
            return messages;
        }


    }

    public static final int MAX_LOADED_EVENTS=50;
    public static final int EVENT_TYPE_SPEED = 1;

    public void onEventMainThread(MesssagesLoadedEvent event)
    {

        messagesSwipeContainer.setRefreshing(false);

        //hide the map for OBD speed events without a reliable GPS fix
        NotificationListItem[] messages = event.getMessages();

        for(int i=0;i<messages.length;i++)
        {

            if(getCurrentContract().getDeviceType()==CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_OBD)
            {


                if((messages[i].reason.equals("spd"))){
                    if(messages[i].gpsDate==null)
                    {
                        messages[i].showMap=false;
                    }
                    else if(messages[i].eventDateTime!=null && messages[i].gpsDate != null &&
                            Math.abs(messages[i].eventDateTime.getTime() - messages[i].gpsDate.getTime()) > 15000)
                    {

                        messages[i].showMap=false;
                    }
                }

            }
        }


        if(event.type== MesssagesLoadedEvent.UNREADED_MESSAGES)
        {
            adapter = new UnreadedListAdapter(MessagesFragment.this, messages);

            message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if(view.findViewById(R.id.map).getVisibility()==View.VISIBLE)
                    {
                        view.findViewById(R.id.map).setVisibility(View.GONE);

                        currentOpenedMap=null;
                    }
                    else
                    {
                        view.findViewById(R.id.map).setVisibility(View.VISIBLE);

                        if(currentOpenedMap!=null)
                        {
                            currentOpenedMap.findViewById(R.id.map).setVisibility(View.GONE);
                        }

                        currentOpenedMap = view;


                    }
                }
            });
        }
        else
            adapter = new ReadedListAdapter(MessagesFragment.this,messages);

        message_list.setAdapter(adapter);

        message_list.setVisibility(View.VISIBLE);
        message_counter.setText(String.valueOf(messages.length));

        Intent returnIntent = new Intent("message_read");
        returnIntent.putExtra("messages",messages.length);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(returnIntent);
    }


    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        if(switch_mode.isChecked())
            showMessageUnreaded();
        else
            showMessageReaded();
    }

    @Override
    public void onStop() {

        EventBus.getDefault().unregister(this);

        super.onStop();
    }





    public void markMessageAsReaded(final String code)
    {

        try {

            appLib.getServerLib().updateEventStatus(code, true);

            if(currentSection==0)
                showMessageUnreaded();
            else
                showMessageReaded();


        } catch (CobraNetworkException e) {
            Logger.error("MCC", e, "Error", new Object[0]);
        }

    }



    public void markMessagesAsReaded(final ArrayList<String> eventTags)
    {

        try {

            appLib.getServerLib().updateEventsStatus(eventTags, true);

            if(currentSection==0)
                showMessageUnreaded();
            else
                showMessageReaded();


        } catch (CobraNetworkException e) {
            Logger.error("MCC", e, "Error", new Object[0]);
        }

    }


    public void toggleLoaderMessage(boolean loadingState)
    {
        if(!isResumed())
            return;

        if(loadingState)
        {

            txtNoMessages.setVisibility(View.GONE);

            if(messagesSwipeContainer.isRefreshing()==false)
                messagesSwipeContainer.setRefreshing(true);
        }
        else
        {
            txtNoMessages.setVisibility(View.VISIBLE);
            messagesSwipeContainer.setRefreshing(false);
        }
    }


    void loadUnreadMessages() {

        toggleLoaderMessage(true);
        ArrayList<Contract> contractList=null;

        try {

            contractList = appLib.getServerLib().getUser().getContracts();
        } catch (Exception e) {

            Logger.error("MCC",e,"Error");
        }

        if (contractList != null && contractList.size() > 0) {



            try {

                EventsList eventsList = appLib.getServerLib().loadDeviceEvents(getCurrentContract(),50);

                if(eventsList==null||eventsList.events==null||eventsList.events.size()==0)
                {

                    toggleLoaderMessage(false);
                    return;
                }


                getCurrentContract().lastEvents = eventsList.events;



                NotificationListItem[] unreadEvents = appLib.getServerLib().getUnreadEvents(getCurrentContract());

                EventBus.getDefault().post(new MesssagesLoadedEvent(this, unreadEvents,
                        MesssagesLoadedEvent.UNREADED_MESSAGES));
            } catch (CobraNetworkException e) {
                Logger.error("MCC",e,"Error");
                toggleLoaderMessage(false);

            }
        }
        else
        {
            toggleLoaderMessage(false);
        }

    }

    void loadReadMessages() {

        toggleLoaderMessage(true);

        ArrayList<Contract> contractList = null;
        try {
            contractList = appLib.getServerLib().getUser().getContracts();
        } catch (Exception e) {
            Logger.error("MCC",e,"Error");
        }


            if (contractList != null && contractList.size() > 0) {

            try {

                EventsList eventsList = appLib.getServerLib().loadDeviceEvents(getCurrentContract(),50);

                getCurrentContract().lastEvents = eventsList!=null? eventsList.events:null;


                NotificationListItem[] readEvents = appLib.getServerLib().getReadEvents(getCurrentContract());
                EventBus.getDefault().post(new MesssagesLoadedEvent(this, readEvents,
                        MesssagesLoadedEvent.READED_MESSAGES));

            } catch (CobraNetworkException e) {
                    Logger.error("MCC",e,"Error");
                toggleLoaderMessage(false);

            }
                }
            else
            {
                toggleLoaderMessage(false);
            }

    }



}
