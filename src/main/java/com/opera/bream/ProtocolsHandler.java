/*
 * Hands URLs with schemes the browser does not handle to other Android apps. handleProtocol
 * branches on the lowercased scheme. wtai phone actions become tel: requests or contact inserts,
 * and mailto becomes a SENDTO intent. sms, smsto, mms and mmsto are rebuilt into SENDTO intents
 * with recipients, body and subject, and anything else is parsed as an intent URI. Every launch
 * goes through startActivityIfPossible.
 */
package com.opera.bream;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Contacts;

import com.opera.common.Log;

import java.net.URI;
import java.net.URISyntaxException;

class ProtocolsHandler
{
  private static String TAG = "ProtocolsHandler";

  private static boolean startActivityIfPossible(Intent intent)
  {
    Context context = Bream.getView().getContext();
    PackageManager pm = context.getPackageManager();
    // Returns false when no activity matches, instead of launching and failing.
    if (pm.resolveActivity(intent, 0) == null)
      return false;

    try
    {
      context.startActivity(intent);
      return true;
    }
    catch (ActivityNotFoundException e)
    {
      Log.w(TAG, e.getMessage());
    }
    return false;
  }
  
  private static Uri makeHierarchicalUri(String url)
  {
    Uri res = Uri.parse(url);
    if (!res.isHierarchical())
    {
      final String fixedUrl = res.getScheme() + "://"
              + url.substring(res.getScheme().length() + 1);
      try {
        // validate url by java.net.URI
        new URI(Uri.encode(fixedUrl));
        res = Uri.parse(fixedUrl);
      }
      catch (URISyntaxException ex) {
        Log.d(TAG, "makeHierarchicalUri failed (" + fixedUrl + ")");
      }
    }
    return res;
  }

  /**
   * @param url Unknown protocol url.
   * @return true if the protocol was handled by Android, otherwise false.
   * @throws URISyntaxException 
   */
  public static boolean handleProtocol(String url) throws URISyntaxException
  {
    Log.d(TAG, "unknown protocol url:" + url);
    {
      url = url.trim();
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme().toLowerCase();

      if ("wtai".equals(scheme))
      {
        if (!uri.isHierarchical())
        {
          Log.d(TAG, "Error: wtai url should be hierarchical");
          return false;
        }
        // Only the wp authority is handled. Others reach the final return false.
        if (uri.getAuthority().equalsIgnoreCase("wp")) 
        {
          String query = uri.getPath();
          // A path shorter than 4 characters cannot hold the /mc; or /ap; prefix.
          if (query.length() < 4) 
            return false;
          if (query.substring(0, 4).equalsIgnoreCase("/mc;")) // place a call
          {
            String number = "";
            if (query.length() > 4)
              number = query.substring(4);
            return handleProtocol("tel:" + number);
          }
          else if (query.substring(0, 4).equalsIgnoreCase("/ap;")) 
          {
            // add a phone number to the address book
            Intent intent =
                    new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
            if (query.length() > 4) 
            {
              // For example, /ap;5551234;Ann gives the phone extra 5551234 and the name extra Ann.
              String[] param = query.substring(4).split(";");
              if (param.length > 0)
                intent.putExtra("phone", param[0]);
              if (param.length > 1)
                intent.putExtra("name", param[1]);
              if (param.length > 2)
                intent.putExtra("notes", param[2]);
            }
            return startActivityIfPossible(intent);
          }
        }
      }
      else if ("mailto".equals(scheme))
      {
        final Intent intent =
                  new Intent(Intent.ACTION_SENDTO,
                      Uri.parse(url));
        return startActivityIfPossible(intent);
      }
      else if ("sms".equals(scheme) || "smsto".equals(scheme) ||
               "mms".equals(scheme) || "mmsto".equals(scheme))
      {
        uri = makeHierarchicalUri(url);
        String phones = uri.getAuthority();
        if (phones != null)
        {
          // Comma-separated recipients become semicolon-separated, so sms:1,2 yields 1;2. mms to
          // and cc values are then appended with commas.
          phones = phones.replace(',', ';');
        }
        else
        {
          phones = "";
        }
        if (scheme.startsWith("mms"))
        {
          String to = uri.getQueryParameter("to");
          if (to != null)
          {
            phones += "," + to;
          }
          String cc = uri.getQueryParameter("cc");
          if (cc != null)
          {
            phones += "," + cc;
          }
        }
        Intent intent =
            new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.parse(scheme + ":" + phones));
        // The body parameter wins over sms_body, and either one is sent as the sms_body extra.
        String body = uri.getQueryParameter("body");
        if (body == null)
        {
          body = uri.getQueryParameter("sms_body");
        }
        if (body != null)
        {
          intent.putExtra("sms_body", body);
        }
        if (scheme.startsWith("mms"))
        {
          String subject = uri.getQueryParameter("subject");
          if (subject != null)
          {
            intent.putExtra("subject", subject);
          }
        }
        return startActivityIfPossible(intent);
      }
      else
      {
        // intent: URLs are parsed into full intents. Adding BROWSABLE and clearing the component
        // and selector leaves only activities that accept browsable intents able to receive the
        // URL. A parse failure is thrown to the caller.
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return startActivityIfPossible(intent);
      }
      // Reached for wtai URLs whose authority or path matched no branch.
      return false;
    }
  }
}
