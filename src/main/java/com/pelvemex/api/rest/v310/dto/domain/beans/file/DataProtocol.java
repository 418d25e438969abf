/*
 * Lists NFS and SMB plus an UNKNOWN fallback, each with a name and a numeric code. The two lookups
 * differ on unmatched input: by name returns null, and by code returns UNKNOWN.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.file;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum(String.class)
public enum DataProtocol {
    NFS("NFS", 0),
    SMB("SMB", 1),
    UNKNOWN("UNKNOWN", 99);

    private String name;
    private final int value;

    private DataProtocol(String n, int value){
        name = n;
        this.value = value;
    }

    public String getName(){
        return name;
    }

    public int getValue(){
        return value;
    }

    public static DataProtocol fromString(String s){
        for(DataProtocol m : DataProtocol.values()){
            // Case-insensitive, so "smb" matches SMB; a null s never matches.
            if(m.name.equalsIgnoreCase(s)){
                return m;
            }
        }
        return null;
    }

    public static DataProtocol findByValue(int value){
        switch (value){
            case 0:
                return NFS;
            case 1:
                return SMB;
            default:
                return UNKNOWN;
        }
    }

}
