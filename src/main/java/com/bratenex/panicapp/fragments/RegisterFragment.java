/*
 * Collects a new user's name, mobile, password and email, applying an input mask to the mobile
 * field and showing a hint only while it has focus. It sets the shared header for the register
 * screen and opens a FAQ page chosen by the stored language code. On the next button it validates
 * the name, mobile and password. Only when all three pass does it store the four values in
 * AppPreference and navigate to the code screen, without contacting any server.
 */
package com.bratenex.panicapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.bratenex.panicapp.MainActivity;
import com.bratenex.panicapp.R;
import com.bratenex.panicapp.utility.AppPreference;
import com.bratenex.panicapp.utility.MaskEditUtil;
import com.bratenex.panicapp.utility.Utils;

public class RegisterFragment extends Fragment {
    MaterialButton btnNextRegister;
    TextInputEditText fullName, mobile, password, email;
    View layout;
    String language, country;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_register, container, false);
        btnNextRegister = layout.findViewById(R.id.button_next_register);
        fullName = layout.findViewById(R.id.fullname_register);
        mobile = layout.findViewById(R.id.mobile_register);
        password = layout.findViewById(R.id.password_register);
        email = layout.findViewById(R.id.email_register);
        // Read from preferences once, when the view is created.
        language = AppPreference.getLanguage(getContext());
        country = AppPreference.getCountry(getContext());
        // MaskEditUtil formats the mobile text as the user types, using this pattern. The focus
        // hint below shows the same shape.
        mobile.addTextChangedListener(MaskEditUtil.mask(mobile, "+## (##) #####-####"));
        mobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mobile.setHint("+99 (99) 99999-9999");
                } else {
                    mobile.setHint("");
                }
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header views belong to the activity, so this screen sets the register title, hides
        // options, shows back and keeps logout invisible but laid out.
        MainActivity context = (MainActivity) view.getContext();
        TextView title = context.findViewById(R.id.title);
        title.setText(getText(R.string.register));
        TextView faqTextView = context.findViewById(R.id.faqTextView);
        faqTextView.setMovementMethod(LinkMovementMethod.getInstance());
        faqTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                String lang = "";
                lang = AppPreference.getLanguage(getContext());
                // The code is read when tapped, not when the view is created. "br", the stored
                // code for Portuguese, opens the page without a language prefix; "en", "es" and
                // "fr" add their prefix; any other value, including empty, opens the English page.
                switch (lang) {
                    case "en":
                        lang = "en";
                        browserIntent.setData(Uri.parse("https://www.panic-alerts.example/" + lang + "/app-panic/#faq"));
                        break;
                    case "br":
                        lang = "";
                        browserIntent.setData(Uri.parse("https://www.panic-alerts.example/app-panic/#faq"));
                        break;
                    case "es":
                        lang = "es";
                        browserIntent.setData(Uri.parse("https://www.panic-alerts.example/" + lang + "/app-panic/#faq"));
                        break;
                    case "fr":
                        lang = "fr";
                        browserIntent.setData(Uri.parse("https://www.panic-alerts.example/" + lang + "/app-panic/#faq"));
                        break;
                    default:
                        browserIntent.setData(Uri.parse("https://www.panic-alerts.example/en/app-panic/#faq"));
                }
                startActivity(browserIntent);
            }
        });
        ImageView buttonOptions = context.findViewById(R.id.button_options);
        buttonOptions.setVisibility(View.GONE);
        ImageView buttonBack = context.findViewById(R.id.button_back);
        buttonBack.setVisibility(View.VISIBLE);
        ImageView buttonLogout = context.findViewById(R.id.button_logout);
        buttonLogout.setVisibility(View.INVISIBLE);
        btnNextRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validRegister();
            }
        });
    }


    /**
     * All three checks run even after one fails, so several toasts can appear in a row. Email has
     * no check and is stored as typed, even when empty.
     */
    public void validRegister() {
        boolean userProperInfo = true;
        //User input fullname
        if (fullName.length() < 2) {
            Toast.makeText(layout.getContext(), R.string.enter_valid_fullname, Toast.LENGTH_SHORT).show();
            userProperInfo = false;
        }
        //User input mobile
        if (!Utils.isPhoneNumberValid(mobile.getText().toString())) {
            Toast.makeText(layout.getContext(), R.string.enter_valid_mobile, Toast.LENGTH_SHORT).show();
            userProperInfo = false;
        }
        //User input password
        if (password.length() < 6) {
            Toast.makeText(layout.getContext(), R.string.enter_valid_password, Toast.LENGTH_SHORT).show();
            userProperInfo = false;
        }

        if (userProperInfo) {
            AppPreference.setFullName(getContext(), fullName.getText().toString());
            AppPreference.setEmail(getContext(), email.getText().toString());
            AppPreference.setMobile(getContext(), mobile.getText().toString());
            AppPreference.setPassword(getContext(), password.getText().toString());
            // Reached only when all checks passed. The values are already stored for use after
            // navigation.
            NavHostFragment.findNavController(RegisterFragment.this).navigate(R.id.action_RegisterFragment_CodeFragment);
        }
    }
}
