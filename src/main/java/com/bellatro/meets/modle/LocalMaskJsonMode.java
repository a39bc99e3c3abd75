/*
 * Public fields that mirror one entry of a JSON description whose keys are listed in the sample
 * comment below. Three more fields, root_dir, tag_index and file_path, are not among those keys.
 * Every field is public, so the getters and setters are just another way to reach the same values.
 */
package com.bellatro.meets.modle;

public class LocalMaskJsonMode
{

    /**
     * rotationNeeded : false
     * triggerStop : false
     * photoCount : 1
     * animationCenterType : 0
     * positionType : 2
     * position : {"pointId":0}
     * index : 0
     * imageScale : 0.0
     * triggerAction : 0
     * triggerDelay : 0
     * type : 1
     */
    public boolean rotationNeeded;
    public boolean triggerStop;
    public int photoCount;
    public int animationCenterType;
    public int positionType;
    public PositionBean position;
    public int index;
    public float imageScale;
    public int triggerAction;
    public int triggerDelay;
    public int type;
    /**
     * Not among the keys in the sample above.
     */
    public String root_dir;

    public int getTag_index()
    {
        return tag_index;
    }

    public void setTag_index(int tag_index)
    {
        this.tag_index = tag_index;
    }

    public int tag_index;

    public String getRoot_dir()
    {
        return root_dir;
    }

    public void setRoot_dir(String root_dir)
    {
        this.root_dir = root_dir;
    }

    /**
     * The sample shows only pointId; x and y keep the Java default of 0 unless they are set.
     */
    public static class PositionBean
    {
        /**
         * pointId : 0
         */
        public int pointId;
        public float x;
        public float y;
    }

    public void setFile_path(String file_path){this.file_path = file_path;}
    public String  getFile_path(){return file_path;}

    public String file_path;
}
