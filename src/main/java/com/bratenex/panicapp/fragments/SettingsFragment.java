/*
 * Edits the signed-in user's profile. onCreateView reads the stored profile from AppPreference
 * into the inputs. It turns the stored country and language codes into localized labels for two
 * dropdowns. Pressing the button posts every field together with the session token. On a status
 * "1" reply, the server's "info" object is copied back into AppPreference, the locale is applied,
 * and the app moves to the main screen. getLanguageCode/getLanguageString and
 * getCountryCode/getCountryString translate between codes and labels in opposite directions. They
 * compare against the same string resources that fill the dropdowns, so labels only match in the
 * current locale.
 */
package com.bratenex.panicapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bratenex.panicapp.MainActivity;
import com.bratenex.panicapp.R;
import com.bratenex.panicapp.comman.LocaleHelper;
import com.bratenex.panicapp.network.Connection;
import com.bratenex.panicapp.network.ResponseCallback;
import com.bratenex.panicapp.utility.AppPreference;
import com.bratenex.panicapp.utility.MaskEditUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    TextInputEditText fullNameInput;
    TextInputEditText passwordInput;
    TextInputEditText emailInput;
    TextInputEditText emergencyContactInput1;
    TextInputEditText emergencyContactInput2;
    MaterialButton btnNextSetting;

    /**
     * Working copies of the profile. They are filled from AppPreference in onCreateView, then
     * overwritten from the server reply just before being saved back.
     */
    String fullname;
    String password;
    String email;
    String mobile;
    AutoCompleteTextView countryInput;
    AutoCompleteTextView languageInput;
    String language;
    String country;
    String emergencyContact1;
    String emergencyContact2;
    /**
     * Session token read from preferences; it is sent with the update request.
     */
    String token;

    /**
     * Service phone numbers taken from the server reply. This screen only stores them in
     * preferences and never shows them.
     */
    String smsPhoneBrazil;
    String smsPhoneColombia;
    String centralPhoneBrazil;
    String centralPhoneColombia;

    /**
     * Root view; the network callbacks take their context from it.
     */
    View layout;

    private String[] countries;
    private String[] languages;
    private JsonArray emergencyContact;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment

        layout = inflater.inflate(R.layout.fragment_setting, container, false);

        // Stored values are read only here, when the view is created. A preference changed
        // elsewhere afterwards shows up only when the view is created again.
        fullname = AppPreference.getFullName(getContext());
        email = AppPreference.getEmail(getContext());
        mobile = AppPreference.getMobile(getContext());
        language = AppPreference.getLanguage(getContext());
        country = AppPreference.getCountry(getContext());
        emergencyContact1 = AppPreference.getEmergencyContact1(getContext());
        emergencyContact2 = AppPreference.getEmergencyContact2(getContext());
        token = AppPreference.getToken(getContext());

        // The password field starts empty and is sent exactly as typed, without trimming, so an
        // untouched field posts an empty password.
        this.passwordInput = layout.findViewById(R.id.password_setting);

        this.fullNameInput = layout.findViewById(R.id.fullname_setting);
        this.fullNameInput.setText(fullname);

        this.emergencyContactInput1 = layout.findViewById(R.id.emertency_contact1);
        this.emergencyContactInput1.setText(emergencyContact1);
        // Same phone mask and focus-only hint as the reset screen; the masked text is sent
        // unchanged.
        this.emergencyContactInput1.addTextChangedListener(MaskEditUtil.mask(emergencyContactInput1, "+## (##) #####-####"));
        emergencyContactInput1.setOnFocusChangeListener(new View.OnFocusChangeListener() {


            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    emergencyContactInput1.setHint("+99 (99) 99999-9999");
                } else {
                    emergencyContactInput1.setHint("");
                }
            }
        });

        this.emergencyContactInput2 = layout.findViewById(R.id.emertency_contact2);
        this.emergencyContactInput2.setText(emergencyContact2);
        this.emergencyContactInput2.addTextChangedListener(MaskEditUtil.mask(emergencyContactInput2, "+## (##) #####-####"));
        emergencyContactInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {


            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    emergencyContactInput2.setHint("+99 (99) 99999-9999");
                } else {
                    emergencyContactInput2.setHint("");
                }
            }
        });


        this.emailInput = layout.findViewById(R.id.email_setting);
        this.emailInput.setText(email);

        this.countryInput = layout.findViewById(R.id.country_setting);
        // Stored codes are shown as localized labels, for example "colombia" becomes the Colombia
        // string resource. callAPIForUpdateSettings converts them back on submit.
        countryInput.setText(getCountryString(country));

        this.languageInput = layout.findViewById(R.id.language_setting);
        languageInput.setText(getLanguageString(language));
        // The dropdown choices come from string resources, so they appear in the current locale.
        // The code converters compare against these same resources.
        countries  = new String[]{
                getString(R.string.brazil),
                getString(R.string.colombia)
        };

        languages  = new String[]{
                getString(R.string.portuguese),
                getString(R.string.french),
                getString(R.string.english),
                getString(R.string.spanish)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, languages);
        // Finds the same view as languageInput and gives it the language list; the country
        // dropdown below is set up the same way.
        AutoCompleteTextView editTextFilledExposedDropdown = layout.findViewById(R.id.language_setting);
        editTextFilledExposedDropdown.setAdapter(adapter);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, countries);
        AutoCompleteTextView editTextFilledExposedDropdown2 = layout.findViewById(R.id.country_setting);
        editTextFilledExposedDropdown2.setAdapter(adapter2);


        btnNextSetting = layout.findViewById(R.id.button_next_setting);

        return layout;
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the view's context is the hosting MainActivity; the title and toolbar views
        // belong to the activity layout that all screens share.
        MainActivity mainActivity = (MainActivity) view.getContext();

        TextView title = mainActivity.findViewById(R.id.title);
        title.setText(getText(R.string.settings));


        TextView faqTextView = mainActivity.findViewById(R.id.faqTextView);
        faqTextView.setMovementMethod(LinkMovementMethod.getInstance());
        faqTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = "https://sosapp.example/en/app/#faq";
                String language = AppPreference.getLanguage(getContext());

                // "br" maps to the FAQ page without a language segment, and any unlisted code
                // keeps the English default.
                switch (language){
                    case "es":
                        url = "https://sosapp.example/es/app/#faq";
                        break;
                    case "en":
                        url = "https://sosapp.example/en/app/#faq";
                        break;
                    case "fr":
                        url = "https://sosapp.example/fr/app/#faq";
                        break;
                    case "br":
                        url = "https://sosapp.example/app/#faq";
                        break;
                }
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        ImageView imageViewOption = mainActivity.findViewById(R.id.button_options);
        imageViewOption.setVisibility(View.GONE);

        ImageView imageViewBack = mainActivity.findViewById(R.id.button_back);
        imageViewBack.setVisibility(View.VISIBLE);

        ImageView imageViewLogout = mainActivity.findViewById(R.id.button_logout);
        // Unlike the reset and start screens, logout is visible here.
        imageViewLogout.setVisibility(View.VISIBLE);

        btnNextSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callAPIForUpdateSettings();
            }
        });

    }

    public void callAPIForUpdateSettings(){
        String url = "https://admin.sosapp.example/api/index.php/user/update_userdata";

        // Sends every field together with the token. The dropdown labels are turned back into
        // codes first: for example, the localized Colombia label becomes "colombia", and an empty
        // language field becomes "pt". Full name is trimmed; email, password and contacts are sent
        // as typed.
        Connection.with(layout.getContext(), url)
                .setMethod(Connection.Method.POST)
                .addParameter("fullname", fullNameInput.getText().toString().trim())
                .addParameter("email", emailInput.getText().toString())
                .addParameter("password", passwordInput.getText().toString())
                .addParameter("token", token)
                .addParameter("country", getCountryCode(countryInput.getText().toString()))
                .addParameter("emergency_contact1", emergencyContactInput1.getText().toString())
                .addParameter("emergency_contact2", emergencyContactInput2.getText().toString())
                .addParameter("language", getLanguageCode(languageInput.getText().toString()))
                .performNetworkCall(new ResponseCallback() {
                    @Override
                    public void onSuccess(JsonObject result){
                        // The reply may come after the user has left this screen.
                        if(getContext() == null){
                            return;
                        }
                        if(result != null){
                            try {
                                JSONObject response = new JSONObject(String.valueOf(result));
                                String status = response.getString("status");
                                String message = response.getString("message");
                                // On status "1" the server's "info" object is treated as the true
                                // profile: each value is read from it, replacing what was typed
                                // here. If any key is missing, a JSONException jumps to the catch
                                // and none of the saving below happens.
                                if(status.equals("1")){

                                    fullname = response.getJSONObject("info").getString("fullname");
                                    email = response.getJSONObject("info").getString("email");
                                    mobile = response.getJSONObject("info").getString("mobile");
                                    language = response.getJSONObject("info").getString("language");
                                    country = response.getJSONObject("info").getString("country");
                                    smsPhoneBrazil = response.getJSONObject("info").getString("smsPhoneBrazil");
                                    smsPhoneColombia = response.getJSONObject("info").getString("smsPhoneColombia");
                                    centralPhoneBrazil = response.getJSONObject("info").getString("centralPhoneBrazil");
                                    centralPhoneColombia = response.getJSONObject("info").getString("centralPhoneColombia");

                                    JSONArray emergencyContact = response.getJSONObject("info").getJSONArray("emergency_contact");
                                    // One contact fills only the first slot and clears the second.
                                    // Two contacts fill both. An empty array, or one with more
                                    // than two entries, clears both.
                                    if(emergencyContact.length() == 1){
                                        emergencyContact1 = emergencyContact.getString(0);
                                        emergencyContact2 = "";
                                    }
                                    else if(emergencyContact.length() == 2){
                                        emergencyContact1 = emergencyContact.getString(0);
                                        emergencyContact2 = emergencyContact.getString(1);
                                    }
                                    else {
                                        emergencyContact1 = "";
                                        emergencyContact2 = "";
                                    }

                                    // Preferences are written only after every key has been read,
                                    // so a failed parse leaves the stored profile as it was.
                                    AppPreference.setFullName(getContext(), fullname);
                                    AppPreference.setEmail(getContext(), email);
                                    AppPreference.setMobile(getContext(), mobile);
                                    AppPreference.setLanguage(getContext(), language);
                                    AppPreference.setCountry(getContext(), country);
                                    AppPreference.setSmsPhoneBrazil(getContext(), smsPhoneBrazil);
                                    AppPreference.setSmsPhoneColombia(getContext(), smsPhoneColombia);
                                    AppPreference.setCentralPhoneBrazil(getContext(), centralPhoneBrazil);
                                    AppPreference.setCentralPhoneColombia(getContext(), centralPhoneColombia);
                                    AppPreference.setEmergencyContact1(getContext(), emergencyContact1);
                                    AppPreference.setEmergencyContact2(getContext(), emergencyContact2);
                                    // This has to come after the setLanguage preference call
                                    // above, so that its rewrite of "pt" to "br" is the value left
                                    // in storage.
                                    setLanguage(language);


                                    // Moves to the main screen only after everything is saved; a
                                    // non-success status keeps the user here with the server
                                    // message.
                                    NavHostFragment.findNavController(SettingsFragment.this)
                                            .navigate(R.id.action_SettingsFragment_MainFragment);
                                } else {
                                    Toast.makeText(layout.getContext(), message, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                        }

                    }
                    @Override
                    public void onFailure(@NonNull String error) {
                        // The error text is not shown; every transport failure gives the generic
                        // toast.
                        Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    }
                }, true);
    }

    /**
     * Applies the app locale and stores the code in the form the app reads back. Traces: "pt" sets
     * locale "pt" and is stored as "br". "br" sets locale "br", then "pt", and is stored as "br".
     * "en" sets locale "en" and is stored unchanged.
     */
    private void setLanguage(String language){

        LocaleHelper.setLocale(this.getContext(), language);

        if(language.equals("br")){
            LocaleHelper.setLocale(this.getContext(), "pt");
        }

        if(language.equals("pt")){
            language = "br";
        }

        AppPreference.setLanguage(this.getContext(), language);
    }

    /**
     * Reverses getLanguageString by comparing the label with the localized resources. Text that
     * matches none of them, such as an empty field, becomes "pt".
     */
    public String getLanguageCode(String languageString){

        String language = "pt";


        if(languageString.equals(getString(R.string.portuguese))){
            language = "pt";
        }
        else if(languageString.equals(getString(R.string.spanish))){
            language = "es";
        }
        else if(languageString.equals(getString(R.string.french))){
            language = "fr";
        }
        else if(languageString.equals(getString(R.string.english))){
            language = "en";
        }



        return language;
    }

    /**
     * Turns a stored code into a localized label. Unknown codes, including the "br" that
     * setLanguage stores, show as Portuguese.
     */
    public String getLanguageString(String languageString){

        String language = getString(R.string.portuguese);


        if(languageString.equals("pt")){
            language = getString(R.string.portuguese);
        }
        else if(languageString.equals("en")){
            language = getString(R.string.english);
        }
        else if(languageString.equals("fr")){
            language = getString(R.string.french);
        }
        else if(languageString.equals("es")){
            language = getString(R.string.spanish);
        }

        return language;
    }

    /**
     * A label matching neither localized country name, such as an empty field, becomes "brazil".
     */
    public String getCountryCode(String countryString){

        String country = "brazil";


        if(countryString.equals(getString(R.string.brazil))){
            country = "brazil";
        }
        else if(countryString.equals(getString(R.string.colombia))){
            country = "colombia";
        }



        return country;
    }

    /**
     * Any code other than "brazil" or "colombia" is shown as Brazil.
     */
    public String getCountryString(String countryString){

        String country = getString(R.string.brazil);


        if(countryString.equals("brazil")){
            country = getString(R.string.brazil);
        }
        else if(countryString.equals("colombia")){
            country = getString(R.string.colombia);
        }


        return country;
    }

}
