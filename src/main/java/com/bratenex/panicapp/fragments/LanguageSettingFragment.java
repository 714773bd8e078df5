/*
 * Offers four language flags; tapping one sets the app locale, stores a language code and moves on
 * to the country setting screen. onViewCreated sets up the host activity's title and toolbar
 * buttons and attaches one listener per flag. Each listener calls setLanguage before navigating,
 * so the locale change is made before the country screen is created.
 */
package com.bratenex.panicapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.bratenex.panicapp.MainActivity;
import com.bratenex.panicapp.R;
import com.bratenex.panicapp.comman.LocaleHelper;
import com.bratenex.panicapp.utility.AppPreference;

public class LanguageSettingFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_language_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity activity = (MainActivity) view.getContext();

        ((TextView)activity.findViewById(R.id.title)).setText(getText(R.string.language));

        // Options is removed from the layout, logout is hidden but keeps its space, and back is
        // shown.
        activity.findViewById(R.id.button_options).setVisibility(View.GONE);
        activity.findViewById(R.id.button_back).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.button_logout).setVisibility(View.INVISIBLE);

        // The flag images are looked up through the host activity rather than through this
        // fragment's own view.
        ImageView brlanguage = activity.findViewById(R.id.br);
        brlanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage("pt");
                NavHostFragment.findNavController(LanguageSettingFragment.this).navigate(R.id.action_LanguageSetting_CountrySettingFragment);
            }
        });
        ImageView frlanguage = activity.findViewById(R.id.fr);
        frlanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage("fr");
                NavHostFragment.findNavController(LanguageSettingFragment.this).navigate(R.id.action_LanguageSetting_CountrySettingFragment);
            }
        });
        ImageView enlanguage = activity.findViewById(R.id.us);
        enlanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage("en");
                NavHostFragment.findNavController(LanguageSettingFragment.this).navigate(R.id.action_LanguageSetting_CountrySettingFragment);
            }
        });
        ImageView eslanguage = activity.findViewById(R.id.es);
        eslanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage("es");
                NavHostFragment.findNavController(LanguageSettingFragment.this).navigate(R.id.action_LanguageSetting_CountrySettingFragment);
            }
        });
    }

    /**
     * The locale helper receives the standard "pt" code while the preference gets "br", the code
     * that the FAQ link switches on. Tapping the Brazilian flag therefore sets locale "pt" and
     * stores "br", while every other code is passed to both unchanged.
     */
    private void setLanguage(String languageValue) {

        LocaleHelper.setLocale(getContext(), languageValue);

        // The stored preference uses "br" for Portuguese
        if (languageValue.equals("pt")){
            languageValue = "br";
        }

        AppPreference.setLanguage(getContext(), languageValue);
    }
}
