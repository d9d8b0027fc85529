package ru.calbeto.http.request;

import a.a.a.an;

/**
 * For GET requests, replaces the default builder setup, including setting the URL.
 */
public interface RequestCustomizer {
    an customize(an builder);
}
