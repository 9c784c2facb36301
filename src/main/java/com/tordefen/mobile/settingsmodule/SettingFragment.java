/*
 * Lets the user pick one value for one of four settings, chosen by the int argument
 * "current_list": 1 language, 2 distance units, 3 time format, 4 date format. onCreate loads the
 * stored value from Prefs into current_value. initView must run once the views are bound; it
 * builds the option rows with that value checked and wires row taps that write the picked value
 * back to Prefs at once. saveClick calls prefs.save and then either shows a language notice or
 * closes. cancelClick closes by asking the fragment tagged "main_fragment" to refill its list and
 * close this one.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends CobraBaseFragment {

    /**
     * Option rows shared by initView and the row click listener. The list is cleared at the start
     * of initView, so calling it again rebuilds the rows instead of appending duplicates.
     */
    List currentOptionList = new ArrayList();
    /**
     * Value of the setting being edited. It starts empty, is loaded in onCreate, and is replaced
     * by each row tap.
     */
    String current_value = "";
    public static final int _LANGUAGES_LIST = 1;
    public static final int _UNITS_LIST = 2;
    public static final int _TIME_LIST = 3;
    public static final int _DATE_LIST = 4;
    Prefs prefs;
    TextView title;
    AppCompatButton button_save;
    AppCompatButton button_cancel;
    LinearLayout setting_layout;
    public OptionListAdapter optionListAdapter;

    public SettingFragment() {
        super();
        // A retained instance survives configuration changes, so current_value and the option list
        // are kept. Prefs is fetched once, here in the constructor.
        setRetainInstance(true);
        prefs = Prefs.getAppPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with arguments holding "current_list", or getArguments() is
        // null here. A list number outside 1 to 4 matches no case, so current_value stays "".
        int list = args.getInt("current_list");
        switch (list) {
            case _LANGUAGES_LIST:
                current_value = prefs.getAppLanguage();
                break;
            case _UNITS_LIST:
                current_value = prefs.getDistanceUnits();
                break;
            case _TIME_LIST:
                current_value = prefs.getTimeFormat();
                break;
            case _DATE_LIST:
                current_value = prefs.getDateFormat();
                break;
        }
    }

    public void initView() {
        button_cancel.setSupportBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
        button_save.setSupportBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
        button_save.setTextColor(appLib.getAppConfig().getPrimaryColor());
        currentOptionList.clear();
        // A null stored value is swapped for the localized not-set text. The equals calls below
        // then cannot throw, and no row starts checked unless its value equals that text.
        if (current_value == null)
            current_value = getString(R.string.not_set);

        Bundle args = getArguments();
        int list = args.getInt("current_list");
        switch (list) {
            case _LANGUAGES_LIST:
                // Each supported locale becomes one row with its label and code. Only the row
                // whose code equals current_value starts checked.
                AppLocale[] appLocales = appLib.getSupportedLocales();
                for (int i = 0; i < appLocales.length; i++)
                    currentOptionList.add(new Option(appLocales[i].getLabel(), appLocales[i].getCode(), current_value.equals(appLocales[i].getCode())));
                title.setText(getString(R.string.item_language_title));
                break;

            case _UNITS_LIST:
                title.setText(getString(R.string.item_distance_and_speed_title));
                // Each Option gets a display text, the value compared with current_value, and
                // whether it starts checked. For example, a stored "Miles" leaves only the second
                // row checked.
                currentOptionList.add(new Option("km, km/h", "Km", current_value.equals("Km")));
                currentOptionList.add(new Option("Miles, mph", "Miles", current_value.equals("Miles")));
                break;

            case _TIME_LIST:
                title.setText(getString(R.string.item_time_title));
                currentOptionList.add(new Option("12h", "12h", current_value.equals("12h")));
                currentOptionList.add(new Option("24h", "24h", current_value.equals("24h")));
                break;

            case _DATE_LIST:
                title.setText(getString(R.string.item_date_title));
                // For the date rows the display text and the value are the same pattern string.
                currentOptionList.add(new Option("dd/MM/yyyy", "dd/MM/yyyy", current_value.equals("dd/MM/yyyy")));
                currentOptionList.add(new Option("MM/dd/yyyy", "MM/dd/yyyy", current_value.equals("MM/dd/yyyy")));
                currentOptionList.add(new Option("yyyy-MM-dd", "yyyy-MM-dd", current_value.equals("yyyy-MM-dd")));
                break;

        }

        // getView() must already exist, so initView only works after the fragment's view has been
        // created.
        final ListView option_list = getView().findViewById(R.id.options_list);
        option_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Unchecking every row before checking the tapped one keeps at most one row
                // checked.
                for (int i = 0; i < optionListAdapter.getCount(); i++) {
                    ((Option) optionListAdapter.getItem(i)).setChecked(false);
                }
                ((Option) currentOptionList.get(position)).setChecked(true);
                // The tapped row's value is written to the matching Prefs setter right away.
                // saveClick only calls prefs.save later.
                current_value = ((Option) optionListAdapter.getItem(position)).getValue();
                int list = getArguments().getInt("current_list");
                switch (list) {
                    case _LANGUAGES_LIST:
                        prefs.setAppLanguage(current_value);
                        break;
                    case _UNITS_LIST:
                        prefs.setDistanceUnits(current_value);
                        break;
                    case _TIME_LIST:
                        prefs.setTimeFormat(current_value);
                        break;
                    case _DATE_LIST:
                        prefs.setDateFormat(current_value);
                        break;
                }
                // Setting a fresh adapter over the same list makes every row redraw with its new
                // check state.
                optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
                option_list.setAdapter(optionListAdapter);
            }
        });


        optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
        option_list.setAdapter(optionListAdapter);

        // setting_layout is null when the layout lacks it, so the app font is applied only when
        // the view is present.
        if (setting_layout != null)
            applyAppFontToViewGroup(setting_layout);
    }

    public void cancelClick() {
        // The main fragment is found by the tag "main_fragment". If it is missing, the error is
        // logged and this fragment stays open.
        MainFragment_ main_fragment = (MainFragment_) getActivity().getSupportFragmentManager().findFragmentByTag("main_fragment");
        if (main_fragment == null) {
            Logger.error("Error getting main fragment");
            return;
        }
        // The main list is refilled first, then this fragment is closed.
        main_fragment.fillList();
        main_fragment.closeSettingFragment();
    }

    public void saveClick() {
        prefs.save();
        if (getArguments().getInt("current_list") == _LANGUAGES_LIST) {
            // A language change shows an alert with request code 795. Its result returns through
            // onActivityResult with the same code, and only then does the fragment close.
            DialogFragment infoDialog = CobraDialogFragment.buildAlertDialog(this, 795,
                    getString(R.string.info),
                    getString(R.string.set_notify_language_changed), false, getString(R.string.bt_ok))
                    ;
            infoDialog.show(getFragmentManager(), "change_lang_info");
        } else {
            // The other lists close as soon as prefs are saved.
            cancelClick();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent returnedIntent) {
        // Only the language notice's code 795 is handled here. Any other request goes to the base
        // class.
        if (reqCode == 795) {
            cancelClick();
        } else
            super.onActivityResult(reqCode, resultCode, returnedIntent);
    }

    /**
     * Empty handler bound to clicks on setting_layout, so taps on that panel do nothing.
     */
    public void layoutClicked() {
    }
}
