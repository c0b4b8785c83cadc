/*
 * Keeps the network settings: a bit-flag code whose lowest bit turns HTTPS on, a watermark switch,
 * and two lists of base URLs seeded from the built-in arrays and extendable from JSON. loadConfig
 * reads obratix-config.ini from app-private storage, parses it as JSON and applies it through
 * setConfig(json, context), which also writes it back; setConfig(json) applies without saving.
 * sharedConfig lazily creates one instance that starts with code 0. currentNetList picks the
 * secure or plain list from the HTTPS bit.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class BSAuthApiConifg {
   public int configCode;
   /**
    * Bit values within configCode; FLAG_HTTPS is the one set and cleared by enableHttps and tested
    * by https().
    */
   private static final int FLAG_HTTPS = 1;
   private static final int FLAG_B = 2;
   private static final int FLAG_C = 4;
   private static final int FLAG_D = 8;
   public static BSAuthApiConifg apiConfig;
   public static BSAuthApiConifg sharedConfig() {
	   // First call creates the instance with configCode 0, so HTTPS starts off until a config
	   // enables it.
	   if (apiConfig == null) {
		   apiConfig = new BSAuthApiConifg(0);
	   }
	   return apiConfig;
   }
   /**
    * JSON keys read by setConfig; within setConfig a local variable shadows this field after the
    * list string is read.
    */
   private static String https = "config_https";
   private static String water = "config_waterMark";
   private static String http_List = "http_list";
   private static String https_List = "https_list";
   public int configWaterMark;
   

  public BSAuthApiConifg(int config) {
    this.configCode = config;
  }
  
  public void loadConfig(Context context) {
		String FILENAME = "obratix-config.ini";
		try {
			FileInputStream fis = context.openFileInput(FILENAME);
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuilder stringBuilder = new StringBuilder();
			// Lines are joined without separators, which JSON parsing tolerates because newlines
			// are only whitespace between tokens.
			while (true) {
				String receiveString = bufferedReader.readLine();
				if (receiveString == null) {
					break;
				}
				stringBuilder.append(receiveString);
			}
			fis.close();
			String jsonConfig = stringBuilder.toString();
			JSONObject config = new JSONObject(jsonConfig);
			setConfig(config, context);
		} catch (FileNotFoundException e) {
			LogUtils.d("no local config");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
  
  public void setConfig(JSONObject json) {
	  setConfig(json, null);
  }
  
  public void saveConfig(Context context, String jsonStr) {
      String FILENAME = "obratix-config.ini";
		try {
			// MODE_PRIVATE replaces any earlier file, so only the last applied JSON is kept.
			FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			fos.write(jsonStr.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
  
  public void setConfig(JSONObject json, Context ctx) {
	  // A missing key yields 0, so every applied JSON turns HTTPS off unless it sets the key.
	  int config_https = json.optInt(https, 0);
	  enableHttps(config_https != 0);
	  // optString gives "" for a missing key; "".split(",") yields one empty entry that
	  // stringsToArray drops, so nothing is added. "a,,b" adds a and b.
	  String http = json.optString(http_List);
	  String https = json.optString(https_List);
	  configWaterMark = json.optInt(water, 0);
	  String[] temp;
	  LinkedList<String> array;
	  if (http != null) {
		  temp = http.split(",");
		  array = stringsToArray(temp);
		  if (array != null && array.size() > 0) {
			  addHttpList(array);
		  }
	  }
	  if (https != null) {
		  temp = https.split(",");
		  array = stringsToArray(temp);
		  if (array != null && array.size() > 0) {
			  addHttpsList(array);
		  }
	  }
	  // Saving the whole JSON lets the next loadConfig reapply the same flags and extra URLs.
	  if (ctx != null) {
		  saveConfig(ctx, json.toString());
	  }
  }

  public void enableHttps(boolean enable) {
    if (enable) {
      configCode |= FLAG_HTTPS;
    } else {
      // Clears only the lowest bit, leaving any other bits in configCode as they were.
      configCode &= (~FLAG_HTTPS);
    }
  }

  public String configString() {
    return https() ? "1" : "0";
  }

  public boolean https() {
    return (configCode & FLAG_HTTPS) > 0;
  }
  
  public boolean water() {
	  return configWaterMark != 0;
  }
  
  /**
   * Returns null, not an empty list, for a null or zero-length array; empty or null entries are
   * skipped.
   */
  public static LinkedList<String> stringsToArray(String[] args) {
	  if (args != null && args.length > 0) {
		  LinkedList<String> list = new LinkedList<String>();
		  for (int i = 0; i < args.length; i ++) {
			  String s = args[i];
			  if (s != null && s.length() > 0) {
				  list.add(args[i]);
			  }
		  }
		  return list;
	  }
	  return null;
  } 
  
  public LinkedList<String> currentNetList() {
	  return https() ? httpsList : httpList;
  }
  
  public int currentNetListSize() {
	  return https() ? httpsList.size() : httpList.size();
  }
  
  /**
   * Each instance builds its own list from the static array, so later additions never touch the
   * built-in arrays.
   */
  private LinkedList<String> httpList = stringsToArray(BILIBILI_GAMESDK_API_URL);
  public LinkedList<String> getHttplist() {
	  return httpList;
  }
  /**
   * Appends only entries not already present, keeping order and never removing; e.g. [A,B] plus
   * [B,C] gives [A,B,C].
   */
  public void addHttpList(LinkedList<String> array) {
	  if (array == null || array.size() <= 0) {
		  return;
	  }
	  for (String temp : array) {
		  if (temp != null && !httpList.contains(temp)) {
			  httpList.add(temp);
		  }
	  }
  }
  
  private LinkedList<String> httpsList = stringsToArray(BILIBILI_GAMESDK_API_SECURE_URL);
  public LinkedList<String> getHttpsList() {
	  return httpsList;
  }
  public void addHttpsList(LinkedList<String> array) {
	  if (array == null || array.size() <= 0) {
		  return;
	  }
	  for (String temp : array) {
		  if (temp != null && !httpsList.contains(temp)) {
			  httpsList.add(temp);
		  }
	  }
  }

  /** Game sdk api's base url */
  public static String[] BILIBILI_GAMESDK_API_URL = new String[]{"http://gateway-a.example","http://gateway-b.example"};
  /** Game sdk api's http secure base url */
  public static String[] BILIBILI_GAMESDK_API_SECURE_URL = new String[]{"https://gateway-secure.example"};
  
}
