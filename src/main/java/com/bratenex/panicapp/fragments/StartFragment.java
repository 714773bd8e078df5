/*
 * Entry screen that offers login or registration. onViewCreated clears the shared title and
 * connects the FAQ link to a web page chosen by the stored language. It hides the back and options
 * buttons and makes logout invisible. It then connects two buttons to navigation actions: login
 * goes to the login screen, and register goes to the language setting screen.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.bratenex.panicapp.MainActivity;
import com.bratenex.panicapp.R;
import com.bratenex.panicapp.utility.AppPreference;

public class StartFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the view's context is the hosting MainActivity, whose layout holds the title and
        // toolbar views that all screens share.
        MainActivity mainActivity = (MainActivity) view.getContext();

        TextView title = mainActivity.findViewById(R.id.title);
        // Clears any title left by the previous screen, since the title view lives in the
        // activity.
        title.setText("");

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

        // Back and options are both removed from the layout here, while logout stays invisible but
        // keeps its space.
        ImageView imageViewBack = mainActivity.findViewById(R.id.button_back);
        imageViewBack.setVisibility(View.GONE);

        ImageView imageViewLogout = mainActivity.findViewById(R.id.button_logout);
        imageViewLogout.setVisibility(View.INVISIBLE);


        MaterialButton buttonLogin = view.findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavHostFragment.findNavController(StartFragment.this)
                        .navigate(R.id.action_StartFragment_LoginFragment);
            }
        });

        // Registration starts at the language setting screen instead of going straight to a form.
        MaterialButton buttonRegister = view.findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavHostFragment.findNavController(StartFragment.this)
                        .navigate(R.id.action_StartFragment_LanguageSetting);
            }
        });
    }
}
