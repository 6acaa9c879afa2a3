package com.google.firebase.o;

import java.util.Collections;
import java.util.Set;

// The one registry of library versions; nothing in this app registers any, so its set is empty.
class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

    static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    Set<LibraryVersion> getRegisteredVersions() {
        return Collections.emptySet();
    }
}
