/*
 * Turns a Unicode code point into the key events that type it, using one KeyCharacterMap loaded
 * once when the class initializes. Loading tries the virtual keyboard map first and falls back to
 * the built-in keyboard map. If both fail, the map stays null and toKeyEvents returns null for
 * every input.
 */
package com.ixnevan.incomingrcsharedlib.eventinjection;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ixnevan.corelib.logging.Logging;

public class KeyCodeMapper {
    static {
        loadKeyCharacterMap();
    }
    
    public static KeyEvent [] toKeyEvents(int codePoint)
    {
        // A supplementary code point becomes a surrogate pair of two chars, which getEvents
        // receives together. An invalid code point makes Character.toChars throw
        // IllegalArgumentException.
        char [] characters = Character.toChars(codePoint);
        
        if(characters != null && keyCharacterMap != null)
        {
            // getEvents returns null when these characters cannot be produced with this map, so
            // callers get null in that case too.
            return keyCharacterMap.getEvents(characters);
        }
        
        return null;
    }

    /**
     * Set only by the static initializer, and left null if neither keyboard map loads.
     */
    private static KeyCharacterMap keyCharacterMap;

    private static void loadKeyCharacterMap()
    {
        // initialize keyCharacterMap
        keyCharacterMap = null;
        // The single-pass do/while lets each break skip the remaining load attempts once one map
        // has loaded.
        do {
            try { 
                keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            } catch(Exception e) {
                keyCharacterMap = null;
                Logging.d("KeyCodeMapper", "unable to load KeyCharacterMap.VIRTUAL_KEYBOARD");
            }
            if(!(keyCharacterMap == null)) break;
            
            try {
                keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
            } catch(Exception e) {
                keyCharacterMap = null;
                Logging.d("KeyCodeMapper", "unable to load KeyCharacterMap.BUILT_IN_KEYBOARD");
            }
            if(!(keyCharacterMap == null)) break;     
            
        } while(false);  
        
        if(keyCharacterMap == null)
        {   
            Logging.d("KeyCodeMapper", "unable to load KeyCharacterMap - key injection not fully functional");
        }
    }
}
