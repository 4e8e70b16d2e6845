/*
 * Mirrors a string-keyed map as one JSON string in private SharedPreferences: the constructor
 * loads it, and each change made here is written straight back through Gson. The map stays null
 * until an item is added or a saved value exists, so users of getMap must allow for null.
 */
package com.homework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class MapPrefs {

	private Context context; 
	private String prefsName;
	private String prefsNameVariable;
	private LinkedHashMap<String, Object> map;


	public MapPrefs(Context c, String name, String nameVariable) {
		context = c;
		prefsName = name;
		prefsNameVariable = nameVariable;
        map = loadMap();
	}
	
	
	/* Keep only the entries whose keys are in listKeys */
	public void clearMap(List<String> listKeys) {
		if (map != null) {      
			LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();

			// Surviving entries keep their existing order; keys in listKeys that are not in the
			// map add nothing.
			for (String key : map.keySet()) if (listKeys.indexOf(key) != -1) m.put(key, map.get(key));
			
			map = m;
			saveMap(m);        
		}
	}
	

	protected LinkedHashMap<String, Object> getMap() {
		return map;
	}

    private LinkedHashMap<String, Object> loadMap() {
        LinkedHashMap<String, Object> map = null;

        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (settings.contains(prefsNameVariable)) {
            String json = settings.getString(prefsNameVariable, null);
            Gson gson = new Gson();

            // Values come back as Gson builds untyped JSON, so stored numbers reload as Double.
            map = gson.fromJson(json, LinkedHashMap.class);
        }

        return map;
    }

	protected void saveMap(LinkedHashMap<String, Object> m) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String json = gson.toJson(m);

        editor.putString(prefsNameVariable, json);

        // commit writes synchronously, so the value is persisted before the method returns.
        editor.commit();
	}

	protected void addItem(String key, Object value) {
        if (map == null) map = new LinkedHashMap<String, Object>();
        		
        map.put(key, value);        
        saveMap(map);
	}


	protected void removeItem(String key) { 
		if (map != null) {
			map.remove(key);		
			saveMap(map);
		}
	}
	
}
