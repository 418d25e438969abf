/*
 * Describes one file entry as an XML root element: name, path with its protocol, numeric id, size,
 * type and creation time. Name, id, size and creation time marshal as attributes, while path and
 * type marshal as nested elements. The nested FileType enum pairs each type with a name and a
 * numeric code. Its name lookup returns null on no match, but its code lookup falls back to
 * UNKNOWN.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.file;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FileAttr extends PelvemexObject {
    private String name;
    /**
     * Marshals as a nested element holding its own path attribute and protocol element.
     */
    private FilePath path;
    private long fileId;
    private long fileSize;
    private FileType fileType;
    /**
     * An int, unlike the long id and size, so it is limited to the 32-bit signed range.
     */
    private int fileCreationTime;

    @XmlAttribute
    public String getName(){
        return name;
    }

    public void setName(String n){
        this.name = n;
    }

    @XmlElement
    public FilePath getPath(){
        return this.path;
    }

    public void setPath(FilePath p){
        this.path = p;
    }

    @XmlAttribute
    public long getFileId(){
        return fileId;
    }

    public void setFileId(long v){
        this.fileId = v;
    }

    @XmlAttribute
    public long getFileSize(){
        return fileSize;
    }

    public void setFileSize(long v){
        this.fileSize = v;
    }

    public enum FileType {
        FILE("FILE", 0),
        DIR("DIR", 1),
        SYMLINK("SYMLINK", 2),
        UNKNOWN("UNKNOWN", 99);

        private String name;
        private final int value;

        private FileType(String n, int value){
            name = n;
            this.value = value;
        }

        public String getName(){
            return name;
        }

        public int getValue(){
            return value;
        }

        public static FileType fromString(String s){
            for(FileType m : FileType.values()){
                // Compared case-insensitively, so "dir" gives DIR; a null s matches no constant,
                // so null is returned.
                if(m.name.equalsIgnoreCase(s)){
                    return m;
                }
            }
            return null;
        }

        /**
         * Any code but 0, 1 or 2 gives UNKNOWN; e.g. 7 gives UNKNOWN, and so does 99, which
         * reaches the default branch too.
         */
        public static FileType findByValue(int value){
            switch (value){
                case 0:
                    return FILE;
                case 1:
                    return DIR;
                case 2:
                    return SYMLINK;
                default:
                    return UNKNOWN;
            }
        }
    }

    @XmlElement
    public FileType getFileType(){
        return fileType;
    }

    public void setFileType(FileType t){
        this.fileType = t;
    }

    @XmlAttribute
    public int getFileCreationTime(){
        return fileCreationTime;
    }

    public void setFileCreationTime(int v){
        this.fileCreationTime = v;
    }

    @Override
    public String toString(){
        return Util.toString(this);
    }
}
