/*
 * Shows a form field as an underlined link; tapping it builds a query string from the values of
 * other form fields and then opens the URL. setFields must supply the sibling fields before the
 * first tap, because buildQuery walks them to fill in the template. If a value sent to the URL
 * contains '#' or '&', a confirmation dialog lists the affected fields before anything opens. GET
 * opens baseUrl plus the query through a VIEW intent, while POST replaces the activity content
 * with a WebView that posts the data. queryString holds the built query and drives getValue: it is
 * null until a submit and is cleared when the user declines or no browser is found.
 */
package com.brasatix.device.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;

import app.collect.SortableList;
import app.forms.FormField;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.StringUtil;

import java.util.Iterator;
import java.util.Vector;

import org.apache.http.util.EncodingUtils;

/**
 * A URL in a form.
 * 
 */
public class UrlField extends InputField
{
  /** The view of this field */
  private TextView urlView = null;

  /** The base URL */
  private String baseUrl = null;

  /** The query string */
  private String rawQuery;

  /** The method of the url */
  private String method;

  /** All other fields */
  private Vector fields;

  /** A list of invalid fields **/
  private SortableList<String> invalidFields;

  /**
   * The first field that could potentially cause a problem in the URL
   */
  private IdentifiedValue specialField;

  /** The saved content view */
  View savedContent = null;

  /** Whether the field is currently being pressed */
  private boolean pressed = false;

  /** The built query string */
  private String queryString = null;

  /**
   * Creates a new URLField.
   * 
   * @param context
   *          Context
   * @param df
   *          the form field definition
   */
  public UrlField(Context context, FormField df)
  {
    super(df.getInt("ID"), df.getString("NAME"));
    urlView = new TextView(context);
    urlView.setId(df.getInt("ID"));
    baseUrl = df.getString("URL_DATA");
    method = df.getString("URL_METHOD");
    rawQuery = df.getString("URL_QUERY");
    String content = df.getString("NAME");
    // When the definition has no NAME, the link shows the raw base URL instead.
    if (content == null)
    {
      content = baseUrl;
    }
    else
    {
      content = df.getString("NAME");
    }
    // Attributes
    urlView.setFocusable(true);
    // Being focusable in touch mode means the first tap gives focus instead of a click; the touch
    // and focus listeners below turn that focusing tap into a submit.
    urlView.setFocusableInTouchMode(true);

    AndroidFontManager afm = AndroidFontManager.getInstance();
    afm.applyToTextView(urlView, "urlfield.label");
    urlView.setTextColor(AndroidColorManager.getInstance().getColor("urlfield.label"));
    SpannableString spanString = new SpannableString(content);
    UnderlineSpan us = new UnderlineSpan();

    spanString.setSpan(us, 0, spanString.length(), 0);
    ForegroundColorSpan fs = new ForegroundColorSpan(0x990000cc);
    spanString.setSpan(fs, 0, spanString.length(), 0);
    urlView.setText(spanString);
    urlView.setClickable(true);
    urlView.setHorizontallyScrolling(false);
    urlView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View arg0)
        {
          urlView.requestFocusFromTouch();
          submit();
        }
      });
    urlView.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent e)
        {
          // pressed is set on ACTION_DOWN and survives UP and MOVE; any other action, such as a
          // cancel, clears it. Returning false lets the normal click and focus handling continue.
          if (e.getAction() == MotionEvent.ACTION_DOWN)
          {
            pressed = true;
          }
          else
          {
            if (!pressed || e.getAction() != MotionEvent.ACTION_UP && e.getAction() != MotionEvent.ACTION_MOVE)
            {
              pressed = false;
            }
          }
          return false;
        }
      });
    urlView.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        public void onFocusChange(View v, boolean hasFocus)
        {
          AndroidFontManager afm = AndroidFontManager.getInstance();
          if (hasFocus)
          {
            afm.applyToTextView(urlView, "urlfield_selected.label");
            urlView.setTextColor(AndroidColorManager.getInstance().getColor("urlfield_selected.label"));
            // A tap that only gained focus would otherwise not submit, so a focus gain that
            // follows a real press performs the click itself; key-driven focus does not open the
            // URL.
            if (v.isInTouchMode() && pressed)
            {
              urlView.performClick();
            }
          }
          else
          {
            afm.applyToTextView(urlView, "urlfield.label");
            urlView.setTextColor(AndroidColorManager.getInstance().getColor("urlfield.label"));
          }

          // Cleared after every focus change so a stale press cannot trigger a later click.
          pressed = false;

          if (focusListener != null)
          {
            focusListener.onFocusChange(v, hasFocus);
          }
        }
      });
    views.add(urlView);
  }

  /**
   * Builds the query string of the url.
   * 
   * @return String
   */
  private String buildQuery()
  {
    SortableList q = StringUtil.splitByChar(rawQuery, '\u007f');
    String query = "get".compareToIgnoreCase(method) == 0 ? "?" : "";

    // Both are reset on every build, so the warnings reflect only the current values.
    specialField = null;
    invalidFields = new SortableList();

    // Build the query string
    boolean found;

    for (Iterator<String> it = q.iterator(); it.hasNext();)
    {
      found = false;
      String sq = (String) it.next();
      SortableList ml = StringUtil.splitByChar(sq, '=');

      if (ml.size() == 2)
      {
        // Name-value pair
        int i = 0;
        int id = 0;
        try
        {
          id = Integer.parseInt((String) ml.get(1));
        }
        catch (Exception e)
        {
        }

        // An id of 0, whether from an unparsable value or a literal 0, skips the search, and the
        // segment is then copied verbatim below.
        while (i < fields.size() && id != 0)
        {
          if (fields.elementAt(i) instanceof IdentifiedValue)
          {

            IdentifiedValue f = (IdentifiedValue) fields.elementAt(i);
            if (id == ((IdentifiedValue) f).getId())
            {
              if (f instanceof MultiSelectField)
              {
                // Form field of type multiselect
                String tmp = f.getDescription();
                // A multiselect value is split on commas and repeated under the same name; for
                // example, "a,b" with name "x" yields x=a&x=b.
                recordInvalidField(f);

                for (Iterator mit = StringUtil.splitByChar(tmp, ',').iterator(); mit.hasNext();)
                {
                  // For GET, this adds the "&" separator only once something follows the leading
                  // "?".
                  if (query.length() > 1)
                  {
                    query += "&";
                  }

                  query += (String) ml.get(0) + "=" + mit.next();
                }
              }
              else if (f instanceof JobStarter)
              {
                // Form field of type jobstarter
                String s = f.getDescription();
                if (query.length() > 1)
                {
                  query += "&";
                }

                // A jobstarter value of "1" becomes "yes"; any other value becomes "no".
                query += (String) ml.get(0) + "=" + ((s.compareTo("1") == 0) ? "yes" : "no");
              }
              else if (f instanceof TextInputField)
              {
                // Form field of type decimal
                String tmp = f.getDescription();
                // Pads to at least three digits and, when no point is present, inserts one before
                // the last two. For example, "5" becomes "005" and then "0.05", and "1234" becomes
                // "12.34"; the result is sent as name=$12.34.
                while (tmp.length() < 3)
                {
                  tmp = "0" + tmp;
                }

                if (tmp.indexOf('.') < 0)
                {
                  tmp = tmp.substring(0, tmp.length() - 2) + "." + tmp.substring(tmp.length() - 2);
                }

                if (query.length() > 1)
                {
                  query += "&";
                }

                query += (String) ml.get(0) + "=$" + tmp;
              }
              else if (f instanceof SignatureField || f instanceof UrlField || f instanceof ImageField)
              {
                if (query.length() > 1)
                {
                  query += "&";
                }

                // Signature, URL and image fields contribute only the name with an empty value.
                query += ((String) ml.get(0)) + "=";
              }
              else
              {
                // Others
                if (query.length() > 1)
                {
                  query += "&";
                }

                query += (((String) ml.get(0)) + "=") + f.getDescription();
                recordInvalidField(f);
              }

              found = true;
              break;
            }
          }

          i++;
        }

        // A name=id segment whose id matches no identified field is kept unchanged in the query.
        if (!found)
        {
          // Field not found
          if (query.length() > 1)
          {
            query += "&";
          }

          query += sq;
        }
      }
      else
      {
        // Not a name-value pair
        if (query.length() > 1)
        {
          query += "&";
        }

        query += sq;
      }
    }

    return query;
  }

  /**
   * Opens the url.
   */
  private void openUrl()
  {
    // The current content view with id 5000 is saved so that the back key in the POST WebView can
    // restore it.
    savedContent = NativeActivity.instance.findViewById(5000);

    if ("get".compareToIgnoreCase(method) == 0)
    {
      Intent i = new Intent("android.intent.action.VIEW");
      i.setData(Uri.parse(baseUrl + queryString));

      try
      {
        NativeActivity.instance.startActivity(i);
      }
      catch (ActivityNotFoundException e)
      {
        // Clearing the query makes getValue return null, because nothing was opened.
        queryString = null;
        showBrowserError(TextResources.getInstance().getText("android.no.browser.error"));
      }
    }
    else if ("post".compareToIgnoreCase(method) == 0)
    {
      WebView webView = new WebView(NativeActivity.instance)
        {
          public boolean onKeyDown(int keyCode, KeyEvent event)
          {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
              // Only the first back-key event restores the saved form; repeats and all other keys
              // go to the WebView's default handling.
              if (event.getRepeatCount() == 0)
              {
                NativeActivity.instance.setContentView(savedContent);
                return true;
              }
            }

            return super.onKeyDown(keyCode, event);
          }
        };

      NativeActivity.instance.setContentView(webView);
      webView.requestFocus();
      byte data[] = EncodingUtils.getBytes(queryString, "BASE64");
      webView.postUrl(baseUrl, data);

      // Hide the input keypad
      InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is hidden using the WebView's window token after the WebView has become the
      // content view.
      imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }
  }

  /**
   * Builds the query and opens the url, asking for confirmation first if some fields contain problematic
   * characters.
   */
  private void submit()
  {
    // Build query string
    queryString = buildQuery();

    if (invalidFields != null && invalidFields.size() > 0)
    {
      StringBuffer sb = new StringBuffer();

      // A single flagged field is named inline in the sentence; several flagged fields are listed
      // one per line, each prefixed with "- ".
      if (invalidFields.size() == 1)
      {
        sb.append(TextResources.getInstance().getText("forms.url.msg.single.field"));
        sb.append(" ");
        sb.append(invalidFields.get(0));
        sb.append(" ");
      }
      else
      {
        sb.append(TextResources.getInstance().getText("forms.url.msg.multi.field"));
        for (String fieldName : invalidFields)
        {
          sb.append('\n');
          sb.append("- ");
          sb.append(fieldName);
        }
        sb.append('\n');
      }

      StringBuffer message = sb.append(TextResources.getInstance().getText("forms.url.msg.part2"));

      // Show invalid fields
      DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            openUrl();
          }
        };
      DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            // Declining clears the query so getValue returns null, and then calls createView on
            // the first flagged field.
            queryString = null;

            if (specialField != null)
            {
              ((InputField) specialField).createView();
            }
          }
        };
      ConfirmDialog dialog = new //
          ConfirmDialog( //
              "acceptterms.title", // Title
              message.toString(), // Message
              "forms.url.validation.proceed", // Button 1
              "forms.url.validation.change", // Button 2
              yesAction, // Action 1
              noAction); // Action 2
      dialog.setScrollable(true);
      PageNavigator.getInstance().showDialog(dialog);

    }
    else
    {
      // Finally, open URL
      openUrl();
    }
  }

  /**
   * Shows the dialog displayed when no browser was found on the device.
   * 
   * @param msg
   *          String
   */
  private void showBrowserError(String msg)
  {
    // Show alert dialog
    DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      };
    ConfirmDialog dialog = new //
        ConfirmDialog( //
            "error.title.no.Browser", // Title
            msg, // Message
            "confirm.ok", // Button 1
            okAction); // Action 1
    dialog.setErrorIcon();
    dialog.setScrollable(true);
    PageNavigator.getInstance().showDialog(dialog);
  }

  /**
   * Records the field as invalid if its value contains '#' or '&'.
   */
  private void recordInvalidField(IdentifiedValue f)
  {

    if (f != null)
    {
      String tmp = f.getDescription();
      if (tmp != null && (tmp.contains("#") || tmp.contains("&")))
      {
        invalidFields.add(f.getTitle());

        if (specialField == null)
        {
          specialField = f;
        }
      }
    }
  }

  /**
   * Sets the fields which are available.
   * 
   * @param fields
   *          Vector
   */
  public void setFields(Vector fields)
  {
    this.fields = fields;
  }

  @Override
  public String getValue()
  {
    // Null until a submit has built a query, and again after a decline or a missing browser.
    if (queryString == null)
    {
      return null;
    }
    else
    {
      // For GET the full URL including the query is returned; for any other method the data
      // travels in the POST body, so only the base URL is returned.
      if ("get".compareToIgnoreCase(method) == 0)
      {
        return baseUrl + queryString;
      }
      else
      {
        return baseUrl;
      }
    }
  }

  @Override
  public void setValueText(String s)
  {
  }

  @Override
  public void setLabelText(String s)
  {
  }

  @Override
  public void createView()
  {
    // Only moves focus to the link view; the view itself was built in the constructor.
    urlView.requestFocus();
  }
}
