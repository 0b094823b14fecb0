/*
 * Shared string constants: the tag of the Volley login request and the addresses of the support
 * pages.
 */
package com.calmemex.toymail.other;

/**
 * Holds only static final fields, which other classes read directly.
 */
public class Constants {

    /**
     * Volley tag of the login request.
     */
    public static final String TAG_LOGIN = "TAG_LOGIN";

    /**
     * Support pages, opened in WebActivity from the settings panel.
     */
    public static final String HOW_TO_WEB_PAGE_URL = "http://www.company.example/howto.html";
    public static final String FAQ_WEB_PAGE_URL = "http://www.company.example/faq.html";
    public static final String ABOUT_WEB_PAGE_URL = "http://www.company.example/about.html";
    public static final String CONTACT_PAGE_URL = "http://www.company.example/contact.html";
    public static final String PRIVACY_PAGE_URl = "http://www.company.example/privacy.html";
}
