package com.minezo.iwss.core;

import com.minezo.util.MsgFmt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IWSSSessionInfo {
   /**
    * @return the tokens of a certificate notice: U the url, W the certificate lines, Y the date and
    *    time now
    */
   public static Map<Character, MsgFmt.TokenValue> getCertInfoTokenValueSet(String url, String certInfo) {
      Map<Character, MsgFmt.TokenValue> values = new HashMap<Character, MsgFmt.TokenValue>();
      values.put('U', new MsgFmt.TokenValue(url));
      values.put('W', new MsgFmt.TokenValue(certInfo));
      values.put('Y', new MsgFmt.TokenValue(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())));
      return values;
   }
}
