package com.galdador.aop.util.belvolia;

/** A file stored for photo sharing: its component id and stored name. */
public class SharedFilesStoredObject {
    public long compId;
    public String storedName;
}
