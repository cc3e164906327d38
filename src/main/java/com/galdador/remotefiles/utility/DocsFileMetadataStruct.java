/*
 * Plain mutable holder for one document's metadata, whose revList starts empty and gets one entry
 * per parsed revision.
 */
package com.galdador.remotefiles.utility;

import java.util.ArrayList;

public class DocsFileMetadataStruct {

    public String name;
    public int numOfRevisions;
    public long originDevice;
    public String compId;
    public String fullPath;
    public ArrayList<FragItemObj.DocsFileStruct> revList = new ArrayList<FragItemObj.DocsFileStruct>();
}
