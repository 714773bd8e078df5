package com.bratenex.panicapp.utility;

public class Utils {

    /** True for a mobile that fills the mask "+## (##) #####-####" completely. */
    public static boolean isPhoneNumberValid(String phone) {
        return phone.matches("\\+\\d{2} \\(\\d{2}\\) \\d{5}-\\d{4}");
    }
}
