/*
 * Produces a context whose resources use a given locale, and always returns it as a
 * CustomContextWrapper.
 */
package com.bellenor.liban.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class CustomContextWrapper extends ContextWrapper {

    public CustomContextWrapper(Context base) {
        super(base);
    }

    public static CustomContextWrapper wrap(Context context, Locale newLocale) {
        final Resources res = context.getResources();
        // The Configuration obtained here is modified directly in every branch.
        final Configuration configuration = res.getConfiguration();

        if (Build.VERSION.SDK_INT >= 17) {
            // On API 24 and later the locale also becomes the process-wide default LocaleList, not
            // only this context's locale.
            if (Build.VERSION.SDK_INT >= 24) {
                LocaleList localeList = new LocaleList(newLocale);
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);
            } else if (Build.VERSION.SDK_INT >= 17) {
                configuration.setLocale(newLocale);
            }

            // Unwrapping first keeps repeated wraps from nesting one wrapper inside another.
            final Context baseContext = context instanceof CustomContextWrapper ? ((CustomContextWrapper) context).getBaseContext() : context;

            context = baseContext.createConfigurationContext(configuration);

        } else {
            // Before API 17 no configuration context exists, so the shared Resources are updated
            // in place and the original context is returned, wrapped if it is not one already.
            configuration.locale = newLocale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return context instanceof CustomContextWrapper ? (CustomContextWrapper) context : new CustomContextWrapper(context);
    }
}
