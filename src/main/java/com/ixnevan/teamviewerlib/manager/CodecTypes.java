/*
 * Defines the codec enum, giving each audio or video codec constant a fixed integer code, 0
 * through 6 in declaration order, that getCode returns. The constants are also gathered into a
 * static list when the enum initializes.
 */
package com.ixnevan.teamviewerlib.manager;

import java.util.ArrayList;
import java.util.List;

public class CodecTypes {

    public CodecTypes(){}

    public static enum  Codec
    {
        CodNul(0),
        CodAudSpeex(1),
        CodAudRaw(2),
        CodAudVorbis(3),
        CodVidTheora(4),
        CodVidRaw(5),
        CodAudOpus1(6);

        private static List<Codec> allCodecs = new ArrayList<Codec>();
        static{
            for(Codec c : values()){
                allCodecs.add(c);
            }
        }
        int code;
        Codec(int singleCode){
            code = singleCode;
        }
        public final int getCode(){
            return code;
        }
    }//end enum

}//end class
