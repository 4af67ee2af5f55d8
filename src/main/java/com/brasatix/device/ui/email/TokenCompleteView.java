/*
 * Configures the library's token field for recipients. Each token is drawn as a black label on the
 * token drawable. Typed text that was not picked from the suggestions becomes a recipient only
 * when it matches EMAIL_PATTERN. Length, line and token limits come from the constructor.
 */
package com.brasatix.device.ui.email;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import com.brasatix.ffm.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.regex.Pattern;

/**
 * Recipient input: chosen or typed addresses become tokens, the rest stays text.
 */
public class TokenCompleteView extends TokenCompleteTextView<Object> {

    /**
     * What counts as an email address: local part, '@', and a domain with a dot.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * @param maxLength  most characters the field holds
     * @param maxLines   most lines the field grows to
     * @param tokenLimit most recipients
     */
    public TokenCompleteView(Context context, int maxLength, int maxLines, int tokenLimit) {
        super(context);
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        setMaxLines(maxLines);
        setTokenLimit(tokenLimit);
        allowCollapse(false);
        // A comma, semicolon or space ends the current text so it can become a token; collapse is
        // off so every token stays visible.
        setSplitChar(new char[] { ',', ';', ' ' });
    }

    @Override
    protected View getViewForObject(Object object) {
        TextView token = new TextView(getContext());
        token.setBackgroundResource(R.drawable.email_token);
        token.setTextColor(Color.BLACK);
        token.setPadding(8, 4, 8, 4);
        if (object instanceof RecipientEntry) {
            RecipientEntry entry = (RecipientEntry) object;
            // The name is shown when it is set, otherwise the address. An entry made from typed
            // text has both set to the same text, so it shows the address.
            token.setText(entry.getName().length() > 0 ? entry.getName() : entry.getEmail());
        } else {
            token.setText(String.valueOf(object));
        }
        return token;
    }

    @Override
    protected Object defaultObject(String completionText) {
        String text = completionText.trim();
        if (!EMAIL_PATTERN.matcher(text).matches()) {
            return null;
        }
        return new RecipientEntry(text, text);
    }
}
