/*
 * Lets the user pick a country from a dropdown and stores a fixed country code before moving on to
 * registration. onCreateView builds the list from two localized names. onViewCreated sets up the
 * activity toolbar and wires the next button. That button rejects an empty choice, converts the
 * shown name through getCountryCode, saves the code to AppPreference and navigates to the
 * registration screen.
 */
package com.bratenex.panicapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.bratenex.panicapp.MainActivity;
import com.bratenex.panicapp.R;
import com.bratenex.panicapp.utility.AppPreference;

public class CountrySettingFragment extends Fragment {

    private String[] countries;
    AutoCompleteTextView countryInput;
    MaterialButton btnNextCountry;

    View layout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The names come from string resources, so the list appears in the current locale's
        // language.
        countries = new String[] {getString(R.string.brazil), getString(R.string.colombia)};

        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_country_setting, container, false);

        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, countries);
        AutoCompleteTextView editTextFilledExposedDropdown = layout.findViewById(R.id.country);
        editTextFilledExposedDropdown.setAdapter(adapter);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity activity = (MainActivity) view.getContext();

        ((TextView)activity.findViewById(R.id.title)).setText(getText(R.string.country));

        activity.findViewById(R.id.button_options).setVisibility(View.GONE);
        activity.findViewById(R.id.button_back).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.button_logout).setVisibility(View.INVISIBLE);

        countryInput = layout.findViewById(R.id.country);
        btnNextCountry = activity.findViewById(R.id.button_next_country);

        btnNextCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text means nothing has been chosen yet; the toast asks for a choice and
                // the user stays on this screen.
                if (countryInput.getText().toString().isEmpty()) {
                    Toast.makeText(layout.getContext(), getString(R.string.select_country), Toast.LENGTH_SHORT).show();
                } else {
                    AppPreference.setCountry(getContext(), getCountryCode(countryInput.getText().toString()));
                    NavHostFragment.findNavController(CountrySettingFragment.this).navigate(R.id.action_CountrySettingFragment_RegisterFragment);
                }
            }
        });
    }

    /**
     * Maps a displayed, localized name back to a language-independent code by comparing it with
     * the same resources used to build the list. For example, the resource text for Colombia
     * yields "colombia", and text matching neither name falls back to "brazil".
     */
    public String getCountryCode(String name) {
        String code;

        if (name.equals(getString(R.string.brazil))) {
            code = "brazil";
        } else if (name.equals(getString(R.string.colombia))) {
            code = "colombia";
        } else {
            code = "brazil";
        }

        return code;
    }
}
